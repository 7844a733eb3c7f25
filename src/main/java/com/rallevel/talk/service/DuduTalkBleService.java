/*
 * Bound Bluetooth LE service. It scans and reports the growing result list, and keeps at most one
 * GATT connection, identified by mBluetoothGatt; callbacks from any other gatt are ignored. After
 * service discovery it picks a button parser from whichever button characteristic exists and
 * queues three GATT operations: notifications, revision read and battery read. A single-slot queue
 * runs these one after another, each started by the callback of the one before. Connection state
 * is mirrored into DuduTalkDeviceBindStatusUtil, and every event is sent as a package-scoped
 * broadcast whose extra key equals its action.
 */
package com.rallevel.talk.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.rallevel.talk.DuduTalkMyContact;
import com.rallevel.talk.bluetooth.BleScanDelegate;
import com.rallevel.talk.bluetooth.Common;
import com.rallevel.talk.bluetooth.button.base.IButtonEventParser;
import com.rallevel.talk.bluetooth.button.device.dudu.v0_2_0.ButtonEventParser020;
import com.rallevel.talk.bluetooth.button.device.yyun.yk2.YYunYk2ButtonEventParser;
import com.rallevel.talk.bluetooth.message.DeviceMessage;
import com.rallevel.talk.bluetooth.util.CharacteristicUtil;
import com.rallevel.talk.bluetooth.util.Function0;
import com.rallevel.talk.bluetooth.util.FunctionsUtil;
import com.rallevel.talk.greendao.DuduTalkBindDeviceImpl;
import com.rallevel.talk.greendao.bean.LocalBindDevice;
import com.rallevel.talk.greendao.db.DuduTalkDBManager;
import com.rallevel.talk.util.DuduTalkDeviceBindStatusUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

/**
 * Bluetooth service the screens bind: scans, keeps one GATT link, turns button frames into
 * DeviceMessages and reports everything as in-app broadcasts, each payload under its action.
 */
public class DuduTalkBleService extends Service {

    /**
     * Each action string is also the key of its one extra, so a receiver reads the payload with
     * the action it matched.
     */
    public static final String ACTION_DEVICE_SCANNED = "com.rallevel.talk.bluetooth.ACTION_DEVICE_SCANNED";
    public static final String ACTION_DEVICE_CONNECTED = "com.rallevel.talk.bluetooth.ACTION_DEVICE_CONNECTED";
    public static final String ACTION_DEVICE_DISCONNECTED = "com.rallevel.talk.bluetooth.ACTION_DEVICE_DISCONNECTED";
    public static final String ACTION_BUTTON = "com.rallevel.talk.bluetooth.ACTION_BUTTON";
    public static final String SOFTWARE_REVISION = "com.rallevel.talk.bluetooth.SOFTWARE_REVISION";
    public static final String BATTERY_INFORMATION = "com.rallevel.talk.bluetooth.BATTERY_INFORMATION";

    /**
     * Clients in the same process get the service object itself from getService, with no IPC.
     */
    private final IBinder mBinder = new LocalBinder();
    // 本次搜索的结果，每个地址只保留最新一条
    private final Map<String, ScanResult> mScanResults = new LinkedHashMap<>();
    // GATT 操作一次只进行一个，下一个等上一个的回调
    private final Queue<Function0<Boolean>> mGattOps = new LinkedList<>();
    /**
     * True while a started GATT operation is waiting for its callback; addGattOp only starts work
     * when this is false.
     */
    private boolean mGattBusy;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Created in onServices for the device type found, and released and replaced on the next
     * discovery or on disconnect.
     */
    private IButtonEventParser mParser;

    public class LocalBinder extends Binder {
        public DuduTalkBleService getService() {
            return DuduTalkBleService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 蓝牙已打开时，自动连接第一个开启了自动连接的已绑定设备
        BluetoothAdapter adapter = getAdapter();
        if (adapter != null && adapter.isEnabled()) {
            LocalBindDevice device = findAutoConnectDevice();
            if (device != null) {
                // connect drops any existing link first, so this startup connection replaces
                // whatever was there.
                connect(adapter.getRemoteDevice(device.getAddress()));
            }
        }
    }

    @Override
    public void onDestroy() {
        BluetoothAdapter adapter = getAdapter();
        if (adapter != null && adapter.isEnabled()) {
            // Scanning is stopped only while the adapter is on. The disconnect that follows runs
            // either way and closes the gatt and sends the disconnected broadcast before the
            // service goes away.
            stopScan();
        }
        disconnect();
        super.onDestroy();
    }

    /**
     * With the database closed there is no session, so there is no auto-connect device either.
     */
    private LocalBindDevice findAutoConnectDevice() {
        // The device lookup needs an open session, and it is opened per user elsewhere.
        if (DuduTalkDBManager.getInstance().getDaoSession() == null) {
            return null;
        }
        List<LocalBindDevice> devices = DuduTalkBindDeviceImpl.getGroupInfoImpl().findDeviceAutoConnect(true);
        // Only the first device from the list is used, so with several auto-connect devices the
        // list order decides.
        return devices == null ? null : devices.get(0);
    }

    private BluetoothAdapter getAdapter() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public void startScan() {
        // Cleared under the same lock the scan callback writes under, so a new scan never reports
        // devices left over from the previous one.
        synchronized (mScanResults) {
            mScanResults.clear();
        }
        BleScanDelegate.INSTANCE.startScan(this, mScanCallback);
    }

    public void stopScan() {
        BleScanDelegate.INSTANCE.stopScan(this, mScanCallback);
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ArrayList<ScanResult> results;
            synchronized (mScanResults) {
                // put on an address already seen replaces the result but keeps its first-seen
                // position: A, B, then A again gives [A (new), B].
                mScanResults.put(result.getDevice().getAddress(), result);
                // The copy is taken inside the lock, so the broadcast carries a snapshot that
                // later scan results cannot change.
                results = new ArrayList<>(mScanResults.values());
            }
            Intent intent = new Intent(ACTION_DEVICE_SCANNED);
            intent.putExtra(ACTION_DEVICE_SCANNED, results);
            send(intent);
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failed scan is only logged; screens get no broadcast for it.
            Log.e(DuduTalkMyContact.LOG_TAG, "scan failed " + errorCode);
        }
    };

    /**
     * Drops any current link first, so the service holds one GATT at a time.
     */
    public synchronized void connect(BluetoothDevice device) {
        if (device == null) {
            return;
        }
        // Closing the old link first keeps the single-gatt rule and sends a disconnected broadcast
        // for it before the new connect.
        disconnect();
        Log.d(DuduTalkMyContact.LOG_TAG, "connect " + device.getAddress());
        // autoConnect false asks for a direct connection, over LE transport. The returned gatt
        // becomes current before any callback, so onConnected's identity check accepts it.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * Closes the link at once; the gatt's own disconnect callback, if any, is then ignored.
     */
    public synchronized void disconnect() {
        BluetoothGatt gatt = mBluetoothGatt;
        if (gatt != null) {
            gatt.disconnect();
            // Running the teardown here clears mBluetoothGatt at once, so the platform's later
            // STATE_DISCONNECTED for this gatt fails the identity check and does nothing.
            onDisconnected(gatt);
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(DuduTalkMyContact.LOG_TAG, "onConnectionStateChange " + status + " " + newState);
            // Connected counts only with GATT_SUCCESS. Any disconnected state, whatever its
            // status, tears down, while intermediate states such as connecting are only logged.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                onConnected(gatt);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                onDisconnected(gatt);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // If discovery fails, nothing is queued and no button events will arrive on this link.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onServices(gatt);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The descriptor write ends the notification operation, so the queue moves on whatever
            // its status.
            nextGattOp(gatt);
        }

        // API 33 起回调直接带 value，旧回调从特征取值；平台只调其中一个，两条路径都交给 onValue
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            onRead(gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The value comes from the characteristic and may be null; onValue drops a null value.
            onRead(gatt, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            onValue(gatt, characteristic, value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onValue(gatt, characteristic, characteristic.getValue());
        }
    };

    private synchronized void onConnected(BluetoothGatt gatt) {
        // A callback from a gatt replaced by a later connect or already torn down is ignored.
        if (gatt != mBluetoothGatt) {
            return;
        }
        BluetoothDevice device = gatt.getDevice();
        DuduTalkDeviceBindStatusUtil.address = device.getAddress();
        DuduTalkDeviceBindStatusUtil.name = device.getName();
        // status 1 here and 0 in onDisconnected; the connect and disconnect times let other code
        // tell which came last.
        DuduTalkDeviceBindStatusUtil.status = 1;
        DuduTalkDeviceBindStatusUtil.connectTime = System.currentTimeMillis();
        CharacteristicUtil.setBluetoothGatt(gatt);
        send(new Intent(ACTION_DEVICE_CONNECTED));
        // The result comes back in onServicesDiscovered, which leads to onServices.
        gatt.discoverServices();
    }

    /**
     * The button characteristic found picks the parser; then notifications are turned on and the
     * revision and battery are read, one operation after another.
     */
    private synchronized void onServices(BluetoothGatt gatt) {
        if (gatt != mBluetoothGatt) {
            return;
        }
        if (mParser != null) {
            // The old parser is released before a new discovery replaces it.
            mParser.release();
        }
        // The base-service button comes first; only when it is missing is the YK2 service tried,
        // each with its own notify descriptor.
        BluetoothGattCharacteristic button = CharacteristicUtil.getCharacteristic(gatt, Common.BASE_SERVICE_UUID, Common.BUTTON_NOTIFY);
        UUID cccd = UUID.fromString(Common.BUTTON_NOTIFY_DESCRIPTOR);
        if (button != null) {
            mParser = new ButtonEventParser020();
        } else {
            button = CharacteristicUtil.getCharacteristic(gatt, Common.YYUN_YK2_BASE_SERVICE_UUID, Common.YYUN_YK2_BUTTON_NOTIFY);
            cccd = UUID.fromString(Common.YYUN_YK2_BUTTON_NOTIFY_DESCRIPTOR);
            // With neither characteristic found, the parser stays null, no notification is queued,
            // and button frames are later ignored.
            mParser = button != null ? new YYunYk2ButtonEventParser() : null;
        }
        if (mParser != null) {
            mParser.setOnDeviceMessageListener(this::onDeviceMessage);
            // Copies that the lambda can capture, since button and cccd are reassigned above.
            final BluetoothGattCharacteristic notify = button;
            final UUID descriptor = cccd;
            // The operation's boolean decides whether the queue waits for onDescriptorWrite or
            // starts the next operation at once.
            addGattOp(() -> CharacteristicUtil.setCharacteristicNotification(gatt, notify, descriptor));
        } else {
            Log.e(DuduTalkMyContact.LOG_TAG, "no button characteristic");
        }
        // Queued in order: notification, then revision, then battery. The queue runs them one at a
        // time, since only one GATT request can be outstanding.
        BluetoothGattCharacteristic revision = CharacteristicUtil.getSoftwareRevisionStringCharacteristic(gatt);
        if (revision != null) {
            addGattOp(() -> gatt.readCharacteristic(revision));
        }
        BluetoothGattCharacteristic battery = CharacteristicUtil.getBatteryCharacteristic(gatt);
        // Stored even when null, so CharacteristicUtil never keeps a battery characteristic from
        // an earlier link.
        CharacteristicUtil.setBatteryCharacteristic(battery);
        if (battery != null) {
            addGattOp(() -> gatt.readCharacteristic(battery));
        }
    }

    private void onRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        // A failed read drops its value but still advances the queue; otherwise the queue would
        // stall waiting.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            onValue(gatt, characteristic, value);
        }
        nextGattOp(gatt);
    }

    private synchronized void onValue(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        // Stale links and null values are dropped before the UUID is looked at.
        if (gatt != mBluetoothGatt || value == null) {
            return;
        }
        String uuid = characteristic.getUuid().toString();
        if (Common.SOFTWARE_REVISION_STRING.equals(uuid)) {
            Intent intent = new Intent(SOFTWARE_REVISION);
            // Decoded as UTF-8 and trimmed, so padding spaces or line breaks around the revision
            // text are removed.
            intent.putExtra(SOFTWARE_REVISION, new String(value, StandardCharsets.UTF_8).trim());
            send(intent);
        } else if (Common.BATTERY_INFORMATION.equals(uuid) && value.length > 0) {
            // The first byte is read unsigned: 0x64 gives 100, and 0xFF gives 255 rather than -1.
            DuduTalkDeviceBindStatusUtil.power = value[0] & 0xFF;
            Intent intent = new Intent(BATTERY_INFORMATION);
            intent.putExtra(BATTERY_INFORMATION, String.valueOf(DuduTalkDeviceBindStatusUtil.power));
            send(intent);
        } else if ((Common.BUTTON_NOTIFY.equals(uuid) || Common.YYUN_YK2_BUTTON_NOTIFY.equals(uuid)) && mParser != null) {
            try {
                // The parser gets the arrival time with each frame; messages it recognises come
                // back through onDeviceMessage.
                mParser.onEvent(value, System.currentTimeMillis());
            } catch (Exception e) {
                // 格式错误的帧只记录并丢弃
                Log.e(DuduTalkMyContact.LOG_TAG, "drop frame " + Arrays.toString(value) + " " + e);
            }
        }
    }

    private void onDeviceMessage(DeviceMessage message) {
        Intent intent = new Intent(ACTION_BUTTON);
        // The DeviceMessage object itself is the extra, under ACTION_BUTTON.
        intent.putExtra(ACTION_BUTTON, message);
        send(intent);
    }

    private synchronized void addGattOp(Function0<Boolean> op) {
        mGattOps.add(op);
        if (!mGattBusy) {
            // Only an idle queue is kicked here; while busy, the next callback's nextGattOp picks
            // this operation up.
            nextGattOp(mBluetoothGatt);
        }
    }

    /**
     * Runs after the previous operation's callback. An operation that cannot start gets no
     * callback, so the next one starts at once. The busy flag is set before starting, since a
     * callback may arrive before the start call returns.
     */
    private synchronized void nextGattOp(BluetoothGatt gatt) {
        // Callbacks from an old gatt must not start operations queued for the current one.
        if (gatt != mBluetoothGatt) {
            return;
        }
        // The callback that led here ends the previous operation, so the slot is freed before the
        // next is taken.
        mGattBusy = false;
        while (!mGattBusy && !mGattOps.isEmpty()) {
            mGattBusy = true;
            // Anything but TRUE, including null, means no callback is coming, so busy is reset and
            // the loop tries the next one. Example: a failed notify start followed by a revision
            // read that starts leaves busy true and the battery read queued.
            if (!Boolean.TRUE.equals(FunctionsUtil.tryFunction(mGattOps.poll()))) {
                mGattBusy = false;
            }
        }
    }

    /**
     * Link lost or disconnect(): address and name keep the last device for the firmware update.
     */
    private synchronized void onDisconnected(BluetoothGatt gatt) {
        if (gatt == null || gatt != mBluetoothGatt) {
            return;
        }
        // Clearing the current gatt first makes every later callback from this gatt fail its
        // identity check.
        mBluetoothGatt = null;
        // Queued operations belong to the closed link and must not run on a later connection.
        mGattOps.clear();
        mGattBusy = false;
        if (mParser != null) {
            mParser.release();
            mParser = null;
        }
        CharacteristicUtil.setBluetoothGatt(null);
        CharacteristicUtil.setBatteryCharacteristic(null);
        // close releases the client; this gatt object is not used again.
        gatt.close();
        // Only status and disconnectTime change; address and name stay as they were.
        DuduTalkDeviceBindStatusUtil.status = 0;
        DuduTalkDeviceBindStatusUtil.disconnectTime = System.currentTimeMillis();
        send(new Intent(ACTION_DEVICE_DISCONNECTED));
    }

    /**
     * Broadcasts stay inside the app: the screens' receiver is not exported.
     */
    private void send(Intent intent) {
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
