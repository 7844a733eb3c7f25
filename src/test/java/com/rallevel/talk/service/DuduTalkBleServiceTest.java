/*
 * Tests DuduTalkBleService as the screens use it, with Robolectric's shadow GATT playing the
 * device. bind registers a receiver for the service's six broadcast actions, registers the service
 * with the host and binds to it. connect then exposes button, revision and battery characteristics
 * before reporting the link up. Button frames reach the service through its GATT callback, and the
 * parsed DeviceMessage comes back as an ACTION_BUTTON broadcast. The two button parsers and
 * FirmwareVersion are also tested on their own, with parser output collected through a blocking
 * queue. tearDown stops scanning and disconnects so nothing carries into the next test.
 */
package com.rallevel.talk.service;

import static com.rallevel.talk.start.TalkStart.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.rallevel.talk.bluetooth.Common;
import com.rallevel.talk.bluetooth.FirmwareVersion;
import com.rallevel.talk.bluetooth.button.base.IButtonEventParser;
import com.rallevel.talk.bluetooth.button.device.dudu.v0_2_0.ButtonEventParser020;
import com.rallevel.talk.bluetooth.button.device.yyun.yk2.YYunYk2ButtonEventParser;
import com.rallevel.talk.bluetooth.button.logic.LogicButton;
import com.rallevel.talk.bluetooth.message.DeviceAction;
import com.rallevel.talk.bluetooth.message.DeviceMessage;
import com.rallevel.talk.start.TalkHost;
import com.rallevel.talk.util.DuduTalkDeviceBindStatusUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The service as the screens bind it, with Robolectric's Bluetooth shadows playing the device; the parsers; FirmwareVersion. */
@RunWith(RobolectricTestRunner.class)
public class DuduTalkBleServiceTest {

    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Only broadcasts with one of these actions are recorded.
     */
    private static final String[] ACTIONS = {DuduTalkBleService.ACTION_DEVICE_SCANNED, DuduTalkBleService.ACTION_DEVICE_CONNECTED,
            DuduTalkBleService.ACTION_DEVICE_DISCONNECTED, DuduTalkBleService.ACTION_BUTTON,
            DuduTalkBleService.SOFTWARE_REVISION, DuduTalkBleService.BATTERY_INFORMATION};

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    /**
     * Synchronized because broadcasts may be added while a test reads; received copies the list
     * before looping over it.
     */
    private final List<Intent> broadcasts = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set by the connection callback in bind; stays null in tests that never bind, which tearDown
     * checks.
     */
    private DuduTalkBleService service;
    /**
     * The GATT of the latest connect; characteristic and notify both work on it.
     */
    private BluetoothGatt gatt;

    @After
    public void tearDown() {
        if (service != null) {
            service.stopScan();
            service.disconnect();
        }
    }

    @Test
    public void duduDeviceScanConnectButtonDisconnect() throws Exception {
        bind();
        // With Bluetooth off (and no BLE scanning kept on) there is no scanner: the scan cannot start, and a later one still does.
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        adapter.disable();
        service.startScan();
        adapter.enable();
        // This scan record holds only the 16-bit service list 00 ff, with no flags and no name.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice(ADDRESS),
                ScanRecord.parseFromBytes(new byte[]{3, 0x03, 0x00, (byte) 0xff}), -50, 0L));
        service.startScan();
        // Exactly one scanned broadcast is expected, although startScan was called twice, because
        // the first call had no scanner.
        assertTrue(idleUntil(() -> received(DuduTalkBleService.ACTION_DEVICE_SCANNED).size() == 1, 2000));
        // The extra is a serializable list of ScanResult.
        List<?> scanned = (List<?>) received(DuduTalkBleService.ACTION_DEVICE_SCANNED).get(0)
                .getSerializableExtra(DuduTalkBleService.ACTION_DEVICE_SCANNED);
        assertEquals(ADDRESS, ((ScanResult) scanned.get(0)).getDevice().getAddress());
        // Bluetooth turned off during the scan: nothing is left to stop.
        adapter.disable();
        service.stopScan();
        adapter.enable();

        BluetoothGattCharacteristic button = connect(Common.BASE_SERVICE_UUID, Common.BUTTON_NOTIFY);
        assertEquals(1, received(DuduTalkBleService.ACTION_DEVICE_CONNECTED).size());
        // The bind status flag is 1 while connected and 0 after the disconnect.
        assertEquals(1, DuduTalkDeviceBindStatusUtil.status);
        // The service's last write is the enable-notification value to the button's descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        // Revision and battery are each broadcast exactly once; the battery arrives as the decimal
        // string "80".
        assertEquals("UBTLDD_00_0.1.4", only(DuduTalkBleService.SOFTWARE_REVISION).getStringExtra(DuduTalkBleService.SOFTWARE_REVISION));
        assertEquals("80", only(DuduTalkBleService.BATTERY_INFORMATION).getStringExtra(DuduTalkBleService.BATTERY_INFORMATION));

        // A three-byte frame is sent first; buttonMessage requires exactly one button broadcast,
        // so this short frame must produce none.
        notify(button, new byte[]{(byte) 0xA5, 0x42, 0x04});
        // Button 4 with action 3 must come out as MAIN with LONG_PRESS.
        notify(button, new byte[]{(byte) 0xA5, 0x42, 0x04, (byte) 0x91, 0x00, 0x04, 0x03});
        assertTrue(buttonMessage().check(LogicButton.MAIN, DeviceAction.LONG_PRESS));

        service.disconnect();
        // The disconnect is reported later, so the test waits up to 2 s for the broadcast.
        assertTrue(idleUntil(() -> received(DuduTalkBleService.ACTION_DEVICE_DISCONNECTED).size() == 1, 2000));
        assertEquals(0, DuduTalkDeviceBindStatusUtil.status);
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void yk2DeviceButton() throws Exception {
        bind();
        // YK2 uses its own service and characteristic but the same descriptor.
        BluetoothGattCharacteristic button = connect(Common.YYUN_YK2_BASE_SERVICE_UUID, Common.YYUN_YK2_BUTTON_NOTIFY);
        // 0x10 in byte 0, the click byte, maps to SECOND.
        notify(button, new byte[]{0x10, 0, 0, 0, 0});
        assertTrue(buttonMessage().check(LogicButton.SECOND, DeviceAction.CLICK));
    }

    @Test
    public void parsersMapFramesAndRefuseBadOnes() throws Exception {
        // expect polls this queue with a timeout, so a parser that reports on another thread still
        // works.
        BlockingQueue<DeviceMessage> messages = new LinkedBlockingQueue<>();
        ButtonEventParser020 dudu = new ButtonEventParser020();
        YYunYk2ButtonEventParser yk2 = new YYunYk2ButtonEventParser();
        dudu.setOnDeviceMessageListener(messages::add);
        yk2.setOnDeviceMessageListener(messages::add);
        try {
            // dudu: byte 5 is the button, byte 6 the action (1 click .. 4 long-press end)
            expect(messages, dudu, dudu(4, 1), LogicButton.MAIN, DeviceAction.CLICK);
            expect(messages, dudu, dudu(3, 2), LogicButton.SECOND, DeviceAction.DOUBLE_CLICK);
            expect(messages, dudu, dudu(2, 3), LogicButton.SLIDER_UP, DeviceAction.LONG_PRESS);
            expect(messages, dudu, dudu(1, 4), LogicButton.SLIDER_DOWN, DeviceAction.LONG_PRESS_END);
            // YK2: the byte index is the action, the bit the button; of several bits the first of MAIN, UP, DOWN, VOL+, VOL- wins
            expect(messages, yk2, new byte[]{0x03, 0, 0, 0, 0}, LogicButton.MAIN, DeviceAction.CLICK);
            // 0x03 in the first YK2 frame sets two bits, yet only one message is polled, and it is
            // MAIN.
            expect(messages, yk2, new byte[]{0, 0x01, 0, 0, 0}, LogicButton.SLIDER_UP, DeviceAction.DOUBLE_CLICK);
            expect(messages, yk2, new byte[]{0, 0, 0x04, 0, 0}, LogicButton.SLIDER_DOWN, DeviceAction.LONG_PRESS);
            expect(messages, yk2, new byte[]{0, 0, 0, 0x08, 0}, LogicButton.SECOND, DeviceAction.LONG_PRESS);
            byte[] badHeader = dudu(4, 1);
            badHeader[0] = (byte) 0xA6;
            // Three bad dudu frames: a wrong first byte, a frame one byte short (6 bytes), and
            // button 5, outside 1..4; each throws straight from onEvent.
            for (byte[] bad : Arrays.asList(badHeader, Arrays.copyOf(dudu(4, 1), 6), dudu(5, 1))) {
                assertThrows(IllegalArgumentException.class, () -> dudu.onEvent(bad, 0));
            }
            // YK2 frames need five bytes; four bytes or null are refused.
            assertThrows(IllegalArgumentException.class, () -> yk2.onEvent(new byte[4], 0));
            assertThrows(IllegalArgumentException.class, () -> yk2.onEvent(null, 0));
        } finally {
            // Both parsers are released even when an assertion fails.
            dudu.release();
            yk2.release();
        }
    }

    @Test
    public void firmwareVersionReadsTheLastThreeNumbers() {
        // The three numbers are read from the end of the revision constant; an empty string and
        // one with only two numbers are rejected.
        FirmwareVersion version = new FirmwareVersion(Common.SOFTWARE_REVISION_0_1_5);
        assertEquals(Arrays.asList(0, 1, 5), Arrays.asList(version.getMajor(), version.getMinor(), version.getRevision()));
        assertThrows(IllegalArgumentException.class, () -> new FirmwareVersion(""));
        assertThrows(IllegalArgumentException.class, () -> new FirmwareVersion("V0.1"));
    }

    /** As on a phone: the service created, its binder registered, then bound the way DuduTalkBaseActivity binds it. */
    private void bind() throws InterruptedException {
        adapter.enable();
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction(action);
        }
        // The receiver is registered before the service exists, so no broadcast is missed; it is
        // not exported.
        ContextCompat.registerReceiver(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        TalkHost.registerBleService(app);
        // BIND_AUTO_CREATE creates the service if it is not running yet.
        app.bindService(new Intent(app, DuduTalkBleService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = ((DuduTalkBleService.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback runs on the main looper, so the test waits until service is set.
        assertTrue(idleUntil(() -> service != null, 2000));
    }

    /** Connects through the service to a device with the given button service, revision "UBTLDD_00_0.1.4" and battery 80. */
    private BluetoothGattCharacteristic connect(String buttonService, String buttonNotify) throws InterruptedException {
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        service.connect(device);
        // Index 0 is used because each test connects only once.
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattCharacteristic button = characteristic(buttonService, buttonNotify, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        button.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(Common.BUTTON_NOTIFY_DESCRIPTOR), 0));
        shadow.allowCharacteristicNotification(button);
        characteristic(Common.DEVICE_INFORMATION, Common.SOFTWARE_REVISION_STRING, BluetoothGattCharacteristic.PROPERTY_READ,
                "UBTLDD_00_0.1.4".getBytes());
        characteristic(Common.BATTERY_UUID, Common.BATTERY_INFORMATION, BluetoothGattCharacteristic.PROPERTY_READ, new byte[]{80});
        shadow.notifyConnection(ADDRESS);
        // Waits for the battery broadcast, which the tests take as the end of the connect
        // sequence.
        assertTrue(idleUntil(() -> received(DuduTalkBleService.BATTERY_INFORMATION).size() == 1, 2000));
        return button;
    }

    private BluetoothGattCharacteristic characteristic(String serviceUuid, String uuid, int properties, byte[] value) {
        BluetoothGattService gattService = new BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, 0);
        // A null value is skipped, so the notify characteristic starts with no value.
        if (value != null) {
            characteristic.setValue(value);
        }
        gattService.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(gattService);
        return characteristic;
    }

    /** The shadow never notifies by itself: the frame goes straight to the service's gatt callback. */
    private void notify(BluetoothGattCharacteristic characteristic, byte[] frame) {
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, frame);
    }

    /** The one ACTION_BUTTON broadcast, delivered from the parser's thread. */
    private DeviceMessage buttonMessage() throws InterruptedException {
        // Waits up to 3 s for any button broadcast, then only fails the test unless there is
        // exactly one.
        assertTrue(idleUntil(() -> !received(DuduTalkBleService.ACTION_BUTTON).isEmpty(), 3000));
        return (DeviceMessage) only(DuduTalkBleService.ACTION_BUTTON).getSerializableExtra(DuduTalkBleService.ACTION_BUTTON);
    }

    private List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        // Iterates over a copy so a broadcast arriving meanwhile cannot disturb the loop.
        for (Intent intent : new ArrayList<>(broadcasts)) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private Intent only(String action) {
        List<Intent> found = received(action);
        assertEquals(1, found.size());
        return found.get(0);
    }

    private static byte[] dudu(int button, int action) {
        // Five fixed bytes, then the button and the action; for example, dudu(3, 2) ends in 03 02,
        // which the parser test expects as SECOND with DOUBLE_CLICK.
        return new byte[]{(byte) 0xA5, 0x42, 0x04, (byte) 0x91, 0x00, (byte) button, (byte) action};
    }

    private static void expect(BlockingQueue<DeviceMessage> messages, IButtonEventParser parser, byte[] frame,
                               LogicButton button, DeviceAction action) throws InterruptedException {
        parser.onEvent(frame, 0);
        // poll returns null after 2 s with no message, which assertNotNull turns into a failure.
        DeviceMessage message = messages.poll(2, TimeUnit.SECONDS);
        assertNotNull(message);
        assertTrue(message + " for " + Arrays.toString(frame), message.check(button, action));
    }
}
