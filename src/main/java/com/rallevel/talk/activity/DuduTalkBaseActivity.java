/*
 * Base activity that binds to DuduTalkBleService and turns its broadcasts into overridable hooks.
 * onCreate stores the instance as the static shared context, registers a non-exported receiver for
 * the service's scan, connect, disconnect, button, revision and battery actions, then binds the
 * service. Once bound, bleService holds the service and serviceConnected runs. Each broadcast goes
 * to an empty protected method that subclasses override, and onDestroy unregisters and unbinds.
 * The three ACL actions are in the filter but match no branch, so those broadcasts are ignored.
 */
package com.rallevel.talk.activity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.rallevel.talk.DuduTalkMyContact;
import com.rallevel.talk.bluetooth.message.DeviceMessage;
import com.rallevel.talk.service.DuduTalkBleService;
import com.rallevel.talk.util.DuduTalkCommonUtils;

import java.util.List;

public class DuduTalkBaseActivity extends AppCompatActivity {


    protected Context mContext;
    // 通用 context
    public static Context mDuduTalkBaseContext;
    private Intent mBleService;
    protected DuduTalkBleService bleService;
    private ServiceConnection mBleServiceConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mContext = this;
        // Each new subclass instance overwrites this, so it holds the most recently created
        // activity; onDestroy does not reset it.
        mDuduTalkBaseContext = this;

        initBle();

    }

    private void initBle() {
        // Register the BroadcastReceiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(DuduTalkBleService.ACTION_DEVICE_SCANNED);
        filter.addAction(DuduTalkBleService.ACTION_DEVICE_CONNECTED);
        filter.addAction(DuduTalkBleService.ACTION_DEVICE_DISCONNECTED);
        filter.addAction(DuduTalkBleService.ACTION_BUTTON);
        filter.addAction(DuduTalkBleService.SOFTWARE_REVISION);
        filter.addAction(DuduTalkBleService.BATTERY_INFORMATION);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Registered in every onCreate, so the unconditional unregister in onDestroy always has a
        // matching registration.
        ContextCompat.registerReceiver(this, bleReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        mBleService = new Intent(this, DuduTalkBleService.class);

        mBleServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder service) {
                Log.d(DuduTalkMyContact.LOG_TAG, "onServiceConnected");
                // The cast works only when the service returns its LocalBinder from the same
                // process.
                bleService = ((DuduTalkBleService.LocalBinder) service).getService();
                serviceConnected();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(DuduTalkMyContact.LOG_TAG, "onServiceDisconnected");
                // Subclasses must check bleService for null, since it is null before binding
                // completes and again after the service disconnects.
                bleService = null;
            }

            @Override
            public void onBindingDied(ComponentName name) {
                Log.d(DuduTalkMyContact.LOG_TAG, "onBindingDied");
            }

            @Override
            public void onNullBinding(ComponentName name) {
                Log.d(DuduTalkMyContact.LOG_TAG, "onNullBinding");
            }
        };

        // Binding is asynchronous: serviceConnected runs later, so bleService is still null for
        // the rest of a subclass's onCreate.
        this.bindService(mBleService, mBleServiceConnection, Context.BIND_AUTO_CREATE);
    }


    private BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an action are dropped before any cast is attempted.
            if (intent == null || intent.getAction() == null) {
                return;
            }
            if (intent.getAction().equals(DuduTalkBleService.ACTION_DEVICE_SCANNED)) {
                // 接收搜出来的设备数据
                List<ScanResult> mDevices = (List<ScanResult>) intent.getSerializableExtra(DuduTalkBleService.ACTION_DEVICE_SCANNED);
                getScanResult(mDevices);
            } else if (intent.getAction().equals(DuduTalkBleService.ACTION_DEVICE_CONNECTED)) {
                // 设备已连接
                getConnectStatus(1);
            } else if (intent.getAction().equals(DuduTalkBleService.ACTION_DEVICE_DISCONNECTED)) {
                // 设备已断开连接
                getConnectStatus(0);
            } else if (intent.getAction().equals(DuduTalkBleService.ACTION_BUTTON)) {
                // Button events are dropped while the app is not in the foreground; the other
                // actions are delivered regardless.
                if (DuduTalkCommonUtils.isAppForeground(mContext)) {
                    // 收到按键信息
                    DeviceMessage message = (DeviceMessage) intent.getSerializableExtra(DuduTalkBleService.ACTION_BUTTON);
                    onReceiveDeviceMessage(message);
                }
            } else if (intent.getAction().equals(DuduTalkBleService.SOFTWARE_REVISION)) {
                // 设备软件版本信息获取
                String rev = intent.getStringExtra(DuduTalkBleService.SOFTWARE_REVISION);
                // Revision and battery strings arrive as null if the service omitted the extra.
                onDeviceRevision(rev);
            } else if (intent.getAction().equals(DuduTalkBleService.BATTERY_INFORMATION)) {
                // 设备电池电量信息获取
                String battery = intent.getStringExtra(DuduTalkBleService.BATTERY_INFORMATION);
                onDeviceBattery(battery);
            }
        }
    };

    /**
     * 收到按键信息
     */
    protected void onReceiveDeviceMessage(DeviceMessage message) {
    }

    /**
     * BLE 服务连接成功
     */
    protected void serviceConnected() {

    }

    /**
     * 设备软件版本
     */
    protected void onDeviceRevision(String rev) {

    }

    /**
     * 设备电池电量
     */
    protected void onDeviceBattery(String battery) {

    }


    /**
     * Receives 1 after the service reports a connected device and 0 after a disconnect.
     */
    protected void getConnectStatus(int status) {

    }

    protected void getScanResult(List<ScanResult> result) {

    }


    @Override
    protected void onDestroy() {

        super.onDestroy();

        unregisterReceiver(bleReceiver);
        // Unbinds unconditionally, which relies on initBle having bound in onCreate.
        unbindService(mBleServiceConnection);

    }

    /**
     * 打开指定Activity
     */
    public void startActivity(Class<?> target) {
        Intent intent = new Intent(this, target);
        startActivity(intent);
    }

    /**
     * 打开指定Activity，并附带数据
     */
    public void startActivity(Class<?> target, Bundle bundle) {
        // Same target as the one-argument overload; a null bundle simply opens it with no extras.
        Intent intent = new Intent();
        intent.setClass(this, target);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }
}
