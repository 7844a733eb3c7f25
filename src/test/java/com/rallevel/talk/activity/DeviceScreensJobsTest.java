/*
 * Drives the talk app's device screens end to end under Robolectric, with shadow Bluetooth
 * supplying adverts and connections. Each test opens screens through open. answer makes the
 * device's newest GATT connection expose button, revision and battery services, then brings the
 * link up. Button presses are injected by calling the GATT callback with a seven-byte frame, so
 * the bound service parses them as it would real notifications. Screens that use bound devices
 * first open a per-user database with openDb; tearDown destroys the opened screens, newest first,
 * drains the main looper and closes that database. Timeouts are reached by advancing the main
 * looper's clock with idleFor rather than by waiting.
 */
package com.rallevel.talk.activity;

import static com.rallevel.talk.start.TalkStart.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.rallevel.talk.DuduTalkMyContact;
import com.rallevel.talk.R;
import com.rallevel.talk.bean.DuduTalkCommonEvent;
import com.rallevel.talk.bean.DuduTalkRoomMemberInfo;
import com.rallevel.talk.bluetooth.Common;
import com.rallevel.talk.greendao.DuduTalkBindDeviceImpl;
import com.rallevel.talk.greendao.bean.LocalBindDevice;
import com.rallevel.talk.greendao.db.DuduTalkDBManager;
import com.rallevel.talk.standin.TalkServerStandIn;
import com.rallevel.talk.start.TalkHost;
import com.rallevel.talk.view.CommonDialog;
import com.rallevel.talk.view.ConnectTimeoutDialog;
import com.rallevel.talk.view.DeviceUpdateDialog;
import com.rallevel.talk.view.OpenBluetoothDialog;
import com.rallevel.talk.view.recycler.SwipeRecyclerView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The device screens with the real Bluetooth service bound and Robolectric's Bluetooth shadows playing the button. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreensJobsTest {

    /**
     * Revision the device reports in most tests; with it, a second-key click finishes binding,
     * while otherRevisionUpdatesFirmwareAndReconnects shows that a different revision leads to a
     * firmware update instead.
     */
    private static final String REVISION = "UBTLDD_00_0.1.4";
    /**
     * Codes for bytes 5 and 6 of the dudu frame; per the parser test in DuduTalkBleServiceTest,
     * button 4 is MAIN and 3 is SECOND, and action 1 is a click, 3 a long press and 4 the end of
     * that long press.
     */
    private static final int MAIN = 4, SECOND = 3, CLICK = 1, LONG_PRESS = 3, LONG_PRESS_END = 4;

    /**
     * Newest first, because open inserts at index 0, so tearDown destroys a later screen before
     * the screen that started it.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private BluetoothAdapter adapter;
    private TalkServerStandIn server;

    @Before
    public void setUp() throws Exception {
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth starts enabled for every test;
        // unboundScreenOpensBindOrAsksForBluetoothAndClosesOnFinish turns it off partway through
        // to reach the dialog.
        shadowOf(adapter).setEnabled(true);
        // The server returned here is the one the talk screen joins;
        // mainKeyLongPressStartsAndItsEndStopsTalking reads the floor holder from it.
        server = TalkHost.prepare();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            // Only screens not yet destroyed are driven through pause, stop and destroy, in that
            // lifecycle order.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        // Runs whatever the destroy steps posted while the database is still open, and only then
        // closes it.
        idle();
        DuduTalkDBManager.getInstance().close();
    }

    private static void idle() {
        // Runs every task already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(int seconds) {
        // Moves the main looper's clock forward by the given seconds, running each task that falls
        // due; this is how the 30 s and 16 s timeouts are reached without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Opens a screen as the host shows it; the idle lets the service binding arrive. */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup takes the screen through create, start and resume and makes it visible, as the
        // host would show it.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(0, screen);
        idle();
        return screen.get();
    }

    /** The per-user database the talk screen opens, holding one bound device. */
    private static void openDb(String user, String address) {
        // A null address opens an empty database, so the bind screen has nothing already bound.
        DuduTalkDBManager.getInstance().open(RuntimeEnvironment.getApplication(), user);
        if (address != null) {
            LocalBindDevice device = new LocalBindDevice();
            device.setAddress(address);
            // The name comes from the last two characters of the address: for "00:11:22:33:44:80",
            // substring(15) is "80", giving "dudu-80", the same name device() gives the Bluetooth
            // device.
            device.setName("dudu-" + address.substring(15));
            device.setAutoConnect(true);
            DuduTalkBindDeviceImpl.getGroupInfoImpl().putLocalBindDevice(device);
        }
    }

    private static LocalBindDevice stored(String address) {
        // Returns null when no device with that address is stored, which the delete test and the
        // early-second-key test both check.
        return DuduTalkBindDeviceImpl.getGroupInfoImpl().findDeviceByAddress(address);
    }

    private BluetoothDevice device(String address) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // The name matters: result() advertises it, and connectFirst compares the first listed row
        // against it.
        shadowOf(device).setName("dudu-" + address.substring(15));
        return device;
    }

    /** A button in range: its advert (flags, complete local name, 16-bit service ff00) is found by the next scan. */
    private BluetoothDevice advertise(String address) {
        BluetoothDevice device = device(address);
        // The shadow scanner keeps the result and hands it to the next scan that starts, not to
        // one already running.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result(device));
        return device;
    }

    private static ScanResult result(BluetoothDevice device) {
        byte[] name = device.getName().getBytes(StandardCharsets.UTF_8);
        // Each AD structure's length byte counts its type byte plus its data. For "dudu-81" (7
        // bytes) the advert is 9 + 7 = 16 bytes: flags 02 01 06 at 0..2, name header 08 09 at
        // 3..4, the name at 5..11 and the service list 03 03 00 ff at 12..15.
        byte[] advert = new byte[9 + name.length];
        System.arraycopy(new byte[]{2, 0x01, 0x06, (byte) (name.length + 1), 0x09}, 0, advert, 0, 5);
        System.arraycopy(name, 0, advert, 5, name.length);
        // The 16-bit service UUID ff00 is written little-endian, low byte first, as the BLE advert
        // format requires.
        System.arraycopy(new byte[]{3, 0x03, 0x00, (byte) 0xff}, 0, advert, 5 + name.length, 4);
        // RSSI -50 and timestamp 0; neither is asserted on.
        return new ScanResult(device, ScanRecord.parseFromBytes(advert), -50, 0L);
    }

    /** The device answers the latest connect: dudu button, revision and battery services, then the link comes up. */
    private static BluetoothGatt answer(BluetoothDevice device, String revision, int battery) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Takes the newest GATT because a device may have been connected more than once, as after
        // a timed-out tap or a firmware update.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        // The notify characteristic needs its configuration descriptor so the service has
        // something to write the enable value to.
        BluetoothGattCharacteristic button = add(shadow, Common.BASE_SERVICE_UUID, Common.BUTTON_NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        button.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(Common.BUTTON_NOTIFY_DESCRIPTOR), 0));
        // Lets the shadow accept the service's request to turn on notifications for this
        // characteristic.
        shadow.allowCharacteristicNotification(button);
        add(shadow, Common.DEVICE_INFORMATION, Common.SOFTWARE_REVISION_STRING, BluetoothGattCharacteristic.PROPERTY_READ,
                revision.getBytes(StandardCharsets.UTF_8));
        // The battery level is a single byte, for example 80, or 60 in the my-device test.
        add(shadow, Common.BATTERY_UUID, Common.BATTERY_INFORMATION, BluetoothGattCharacteristic.PROPERTY_READ, new byte[]{(byte) battery});
        // The connection is reported only after all three services are added, so discovery finds
        // them all; the idle then lets discovery and the reads run.
        shadow.notifyConnection(device.getAddress());
        idle();
        return gatt;
    }

    private static BluetoothGattCharacteristic add(ShadowBluetoothGatt gatt, String service, String uuid, int property, byte[] value) {
        // Each characteristic gets its own primary service; value is null for the notify-only
        // button.
        BluetoothGattService s = new BluetoothGattService(UUID.fromString(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), property, 0);
        c.setValue(value);
        s.addCharacteristic(c);
        gatt.addDiscoverableService(s);
        return c;
    }

    /** The device notifies the button frame A5 42 04 91 00 button action. */
    private static void press(BluetoothGatt gatt, int button, int action) {
        // Finds the characteristic through the gatt's services, so answer must already have run on
        // this gatt, or getService returns null and this line throws.
        BluetoothGattCharacteristic c = gatt.getService(UUID.fromString(Common.BASE_SERVICE_UUID))
                .getCharacteristic(UUID.fromString(Common.BUTTON_NOTIFY));
        // The shadow never notifies by itself, so the frame goes straight to the service's
        // callback.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c,
                new byte[]{(byte) 0xA5, 0x42, 0x04, (byte) 0x91, 0x00, (byte) button, (byte) action});
    }

    private static String toast() {
        // Null while no toast has been shown; otherwise it reads the text from the app's own toast
        // layout rather than the toast's message.
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.talk_itwit_text)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void tap(SwipeRecyclerView list, int position) {
        // Throws if no view holder is laid out at that position; the idle lets the connect attempt
        // and any UI change started by the click run.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** Bind screen: waits for the listed devices (plus the "searching" row), taps the first, the device answers. */
    private BluetoothGatt connectFirst(DuduTalkBindDeviceActivity bind, BluetoothDevice device, int listed, String revision) throws Exception {
        SwipeRecyclerView list = bind.findViewById(R.id.talk_recycler_view);
        // listed + 1 counts the extra "searching" row; the wait is up to 3 s.
        assertTrue(idleUntil(() -> list.getOriginAdapter().getItemCount() == listed + 1, 3000));
        assertEquals(device.getName(), ((TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.talk_isdl_content_text)).getText().toString());
        // Row 0 has just been checked to show this device, so the tap connects to it.
        tap(list, 0);
        return answer(device, revision, 80);
    }

    @Test
    public void mainKeyLongPressStartsAndItsEndStopsTalking() throws Exception {
        // The extras carry the user's identity and the room to join, as the host passes them.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DuduTalkMainActivity.class)
                .putExtra("appId", "your_app_id").putExtra("openId", "95").putExtra("mobile", "13800000002")
                .putExtra("name", "成员0002").putExtra("avatar", "https://files.example/a.jpg")
                .putExtra("groupId", "dev-key").putExtra("groupName", "房间key");
        DuduTalkMainActivity talk = open(DuduTalkMainActivity.class, intent);
        ListView members = talk.findViewById(R.id.memberListView);
        // The member list fills only after the room is joined, which may take up to 15 s.
        assertTrue("joined", idleUntil(() -> members.getCount() > 0, 15000));
        // The channel id is read from a static field after joining, so it must be read after the
        // wait above.
        String channel = DuduTalkMyContact.channel_id;
        // The first member is taken as this user, the one expected to get the floor.
        String user = ((DuduTalkRoomMemberInfo) members.getItemAtPosition(0)).id;
        BluetoothDevice device = device("00:11:22:33:44:06");
        // Connects through the screen's bound service directly, skipping the bind screen.
        talk.bleService.connect(device);
        BluetoothGatt gatt = answer(device, REVISION, 80);

        press(gatt, MAIN, LONG_PRESS);
        // A long press on the main key should give this user the floor, and its end should release
        // it, leaving no holder.
        assertTrue("speak", idleUntil(() -> user.equals(server.floorHolder(channel)), 5000));
        press(gatt, MAIN, LONG_PRESS_END);
        assertTrue("speakEnd", idleUntil(() -> server.floorHolder(channel) == null, 5000));
    }

    @Test
    public void unboundScreenOpensBindOrAsksForBluetoothAndClosesOnFinish() {
        DuduTalkUnBindDeviceActivity screen = open(DuduTalkUnBindDeviceActivity.class, null);
        ShadowActivity shadow = shadowOf(screen);
        // With Bluetooth on, the bind button starts the bind screen straight away.
        screen.findViewById(R.id.talk_bluetooth_bind).performClick();
        assertEquals(DuduTalkBindDeviceActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.talk_tv_common_question).performClick();
        assertEquals(DuduTalkCommonQuestionActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // With Bluetooth off, the same button shows OpenBluetoothDialog instead; its open button
        // asks for enabling with request code 200 and dismisses the dialog.
        shadowOf(adapter).setEnabled(false);
        screen.findViewById(R.id.talk_bluetooth_bind).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof OpenBluetoothDialog && dialog.isShowing());
        dialog.findViewById(R.id.talk_dob_open).performClick();
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(200, request.requestCode);
        assertFalse(dialog.isShowing());

        // The "finish" event on the default EventBus closes the screen; the idle lets the event be
        // handled before the check.
        EventBus.getDefault().post(new DuduTalkCommonEvent("finish"));
        idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void bindListsNewDevicesConfirmsWithSecondKeyStoresAndFinishes() throws Exception {
        // Device 80 is already bound while both 80 and 81 advertise; only 81 is expected in the
        // list (listed = 1), so bound devices are left out.
        openDb("dev-bind", "00:11:22:33:44:80");
        advertise("00:11:22:33:44:80");
        BluetoothDevice found = advertise("00:11:22:33:44:81");
        DuduTalkUnBindDeviceActivity unbound = open(DuduTalkUnBindDeviceActivity.class, null);
        unbound.findViewById(R.id.talk_bluetooth_bind).performClick();
        // The bind screen is opened with the very intent the unbound screen started, as the host
        // would open it.
        DuduTalkBindDeviceActivity bind = open(DuduTalkBindDeviceActivity.class, shadowOf(unbound).getNextStartedActivity());

        BluetoothGatt gatt = connectFirst(bind, found, 1, REVISION);
        assertEquals(View.VISIBLE, bind.findViewById(R.id.talk_group).getVisibility());
        // One second after the connection, the countdown in the guide reads "15".
        idleFor(1);
        assertEquals("15", text(bind, R.id.talk_bind_guide_tips_second));
        // A second-key click confirms the binding: the bind screen finishes, the unbound screen
        // finishes too, and the device is stored with its advertised name and auto-connect on.
        press(gatt, SECOND, CLICK);
        assertTrue(idleUntil(bind::isFinishing, 5000));
        assertTrue("finish posted", unbound.isFinishing());
        assertEquals("dudu-81", stored("00:11:22:33:44:81").getName());
        assertTrue(stored("00:11:22:33:44:81").getAutoConnect());
    }

    @Test
    public void secondKeyBeforeAnyDeviceIsChosenBindsNothing() throws Exception {
        openDb("dev-bind-early", null);
        DuduTalkBindDeviceActivity bind = open(DuduTalkBindDeviceActivity.class, null);
        BluetoothDevice other = device("00:11:22:33:44:83");
        // The device was never listed or tapped, so the second key has no chosen device; the
        // screen stays open and nothing is stored.
        bind.bleService.connect(other);
        press(answer(other, REVISION, 80), SECOND, CLICK);
        idle();
        assertFalse(bind.isFinishing());
        assertNull(stored(other.getAddress()));
    }

    @Test
    public void bindTimeouts() throws Exception {
        openDb("dev-bind-timeout", null);
        DuduTalkBindDeviceActivity bind = open(DuduTalkBindDeviceActivity.class, null);
        SwipeRecyclerView list = bind.findViewById(R.id.talk_recycler_view);
        // Thirty seconds of scanning with no result adds the "not found" footer; a result
        // delivered through the running scan's callback removes it again.
        idleFor(30);
        assertEquals("not found", 1, list.getFooterCount());
        BluetoothDevice found = device("00:11:22:33:44:82");
        // The result goes to the registered callback directly because the scan is already running.
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next()
                .onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result(found));
        idle();
        assertEquals(0, list.getFooterCount());

        // This tap gets no answer, so after 30 s the screen shows find_device_error.
        tap(list, 0);
        idleFor(30);
        assertEquals(bind.getString(R.string.find_device_error), toast());

        // connectFirst taps again, and answer takes the newest GATT, not the one from the failed
        // tap.
        BluetoothGatt gatt = connectFirst(bind, found, 1, REVISION);
        // After 16 s without the second key, device_bind_timeout is shown and scanning stops; 2 s
        // later the GATT is closed, exactly one scan runs again and the list is visible.
        idleFor(16);
        assertEquals(bind.getString(R.string.device_bind_timeout), toast());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        idleFor(2);
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void myDeviceShowsStateConnectsStoresAutoConnectDisconnectsAndDeletes() throws Exception {
        String address = "00:11:22:33:44:90";
        openDb("dev-my-device", address);
        BluetoothDevice device = device(address);
        DuduTalkMyDeviceActivity screen = open(DuduTalkMyDeviceActivity.class, null);
        assertEquals("dudu-90", text(screen, R.id.talk_tv_device_name));
        assertEquals(screen.getString(R.string.device_not_connected), text(screen, R.id.talk_tv_status));
        View button = screen.findViewById(R.id.talk_btn_disconnect);

        // The first click connects with no answer; 30 s later the timeout dialog shows, and its
        // confirm button dismisses it.
        button.performClick();
        idleFor(30);
        Dialog timeout = ShadowDialog.getLatestDialog();
        assertTrue(timeout instanceof ConnectTimeoutDialog && timeout.isShowing());
        timeout.findViewById(R.id.talk_dct_confirm).performClick();

        // The second connect is answered with battery 60, which the screen shows with the power75
        // icon.
        button.performClick();
        BluetoothGatt gatt = answer(device, REVISION, 60);
        assertEquals(screen.getString(R.string.device_connected), text(screen, R.id.talk_tv_status));
        ImageView power = screen.findViewById(R.id.talk_img_power);
        assertEquals(View.VISIBLE, power.getVisibility());
        assertEquals(R.mipmap.talk_ic_dudu_device_power75, shadowOf(power.getDrawable()).getCreatedFromResId());

        ((Switch) screen.findViewById(R.id.talk_switch_auto_connect)).setChecked(false);
        assertFalse(stored(address).getAutoConnect());

        // While connected, the same button disconnects: the GATT is closed and the status returns
        // to not connected.
        button.performClick();
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(screen.getString(R.string.device_not_connected), text(screen, R.id.talk_tv_status));

        // Delete first asks through a CommonDialog; its delete button removes the stored device
        // and closes the screen.
        screen.findViewById(R.id.talk_btn_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof CommonDialog);
        confirm.findViewById(R.id.talk_ddd_delete).performClick();
        assertNull(stored(address));
        assertTrue(screen.isFinishing());

        // With no device stored any more, the button leaves the status at not connected.
        DuduTalkMyDeviceActivity none = open(DuduTalkMyDeviceActivity.class, null);
        none.findViewById(R.id.talk_btn_disconnect).performClick();
        assertEquals(none.getString(R.string.device_not_connected), text(none, R.id.talk_tv_status));
    }

    @Test
    public void commonQuestionsShowsTitleAndBackCloses() {
        DuduTalkCommonQuestionActivity screen = open(DuduTalkCommonQuestionActivity.class, null);
        assertEquals(screen.getString(R.string.my_device_common_question), text(screen, R.id.talk_center));
        // The left icon of the header acts as back and finishes the screen.
        screen.findViewById(R.id.talk_left_icon).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void otherRevisionUpdatesFirmwareAndReconnects() throws Exception {
        openDb("dev-update", null);
        BluetoothDevice found = advertise("00:11:22:33:44:11");
        DuduTalkBindDeviceActivity bind = open(DuduTalkBindDeviceActivity.class, null);
        // Revision 0.1.1 differs from the bundled firmware, so the second key opens the update
        // dialog instead of finishing the bind screen.
        press(connectFirst(bind, found, 1, "UBTLDD_00_0.1.1"), SECOND, CLICK);
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() instanceof DeviceUpdateDialog, 5000));
        Dialog update = ShadowDialog.getLatestDialog();
        assertFalse(bind.isFinishing());

        // The update button shows the download layout; the dialog then closes by itself within the
        // 5 s wait.
        update.findViewById(R.id.talk_device_update_button).performClick();
        assertEquals(View.VISIBLE, update.findViewById(R.id.talk_version_download_layout).getVisibility());
        assertTrue(idleUntil(() -> !update.isShowing(), 5000));
        byte[] hex;
        try (InputStream in = bind.getAssets().open("UBTLDD_00_0.1.4.hex")) {
            hex = in.readAllBytes();
        }
        // The firmware written to the cache must equal the asset byte for byte, with the progress
        // bar ending at 100.
        assertArrayEquals(hex, Files.readAllBytes(new File(bind.getCacheDir(), "UBTLDD_00_0.1.4.hex").toPath()));
        assertEquals(100, ((ProgressBar) update.findViewById(R.id.talk_new_version_download_progress_bar)).getProgress());
        List<BluetoothGatt> gatts = shadowOf(found).getBluetoothGatts();
        // After the update the first connection is closed and a second one is opened to the same
        // device.
        assertEquals("reconnected", 2, gatts.size());
        assertTrue(shadowOf(gatts.get(0)).isClosed());
        assertSame(found, gatts.get(1).getDevice());
    }
}
