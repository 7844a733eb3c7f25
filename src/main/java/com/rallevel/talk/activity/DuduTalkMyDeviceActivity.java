/*
 * Shows the first stored bound device with its name, auto-connect preference, connection status
 * and battery level, and lets the user connect, disconnect or delete it. initView reads the device
 * from the bound-device store, derives the connected state from the static fields in
 * DuduTalkDeviceBindStatusUtil and passes it to connectStatus, which sets isConnectType. The
 * listeners then branch on isConnectType. A connect attempt goes through the inherited bleService
 * and starts a 30-second countdown whose finish shows a timeout dialog. getConnectStatus cancels
 * that countdown once status 1 arrives.
 */
package com.rallevel.talk.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.rallevel.talk.R;
import com.rallevel.talk.greendao.DuduTalkBindDeviceImpl;
import com.rallevel.talk.greendao.bean.LocalBindDevice;
import com.rallevel.talk.util.DuduTalkCommonUtils;
import com.rallevel.talk.util.DuduTalkDeviceBindStatusUtil;
import com.rallevel.talk.view.CommonDialog;
import com.rallevel.talk.view.ConnectTimeoutDialog;
import com.rallevel.talk.view.MyTitleBar;
import com.rallevel.talk.view.OpenBluetoothDialog;

import java.util.List;

public class DuduTalkMyDeviceActivity extends DuduTalkBaseActivity
{

    private MyTitleBar mTalkTitleBar;
    private Switch mTalkSwitchAutoConnect;
    private TextView mTalkTvDeviceName;
    private String mDeviceName;
    private String address;
    /**
     * Last accepted switch value, used to revert a rejected toggle and to ignore callbacks that
     * carry no change.
     */
    private boolean autoConnect;
    private LinearLayout mTalkCommonQuestion;
    private TextView mTalkBtnDisconnect;
    private TextView mTalkBtnDelete;
    /**
     * Created in initView, started on each connect attempt, cancelled on connect or destroy, and
     * nulled in onDestroy.
     */
    private CountDownTimer countDownTimer;
    /**
     * First stored device; it stays null when the store is empty, and connectDevice then does
     * nothing.
     */
    private LocalBindDevice mLocalBindDevice;
    private TextView mTalkTvStatus;
    private ImageView mTalkImgStatus;
    /**
     * Mirrors the last value passed to connectStatus. It decides whether the button disconnects or
     * connects, and whether switch changes are saved.
     */
    private boolean isConnectType;
    private ImageView mTalkImgPower;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk_my_device);
        // initView must run first because the listeners are attached to the views it looks up.
        initView();
        initListener();
    }

    private void initView()
    {
        mTalkTitleBar = findViewById(R.id.talk_title_bar);
        mTalkSwitchAutoConnect = findViewById(R.id.talk_switch_auto_connect);
        mTalkTvDeviceName = findViewById(R.id.talk_tv_device_name);
        mTalkCommonQuestion = findViewById(R.id.talk_common_question);
        mTalkBtnDisconnect = findViewById(R.id.talk_btn_disconnect);
        mTalkBtnDelete = findViewById(R.id.talk_btn_delete);
        mTalkTvStatus = findViewById(R.id.talk_tv_status);
        mTalkImgStatus = findViewById(R.id.talk_img_status);
        mTalkImgPower = findViewById(R.id.talk_img_power);

        mTalkTitleBar.setTitleText(getResources().getString(R.string.my_device));

        List<LocalBindDevice> localBindDeviceList = DuduTalkBindDeviceImpl.getGroupInfoImpl().getDeviceInfoList();
        if (localBindDeviceList != null && localBindDeviceList.size() > 0)
        {
            // Only the first entry is used, even when the store holds several devices.
            mLocalBindDevice = localBindDeviceList.get(0);
            if (mLocalBindDevice == null)
            {
                // A null first entry returns before connectStatus runs and before the countdown is
                // created, so the status views keep their layout defaults.
                return;
            }
            mDeviceName = mLocalBindDevice.getName();
            address = mLocalBindDevice.getAddress();
            autoConnect = mLocalBindDevice.getAutoConnect();

            mTalkTvDeviceName.setText(mDeviceName);
            mTalkSwitchAutoConnect.setChecked(autoConnect);
        }
        // Connected only when the global status address equals this device's address and the
        // status is 1. With an empty store, address is null, equals(null) is false, and the screen
        // shows not connected.
        connectStatus(DuduTalkDeviceBindStatusUtil.address.equals(address) && DuduTalkDeviceBindStatusUtil.status == 1);
        // 30000 ms in total with 1000 ms ticks; the ticks do nothing, so only onFinish matters.
        countDownTimer = new CountDownTimer(30000, 1000)
        {
            @Override
            public void onTick(long l)
            {

            }

            @Override
            public void onFinish()
            {
                showTimeoutDialog();
            }
        };
    }

    private void initListener()
    {

        mTalkTitleBar.setOnLeftIconClick(v ->
        {
            finish();
        });

        mTalkSwitchAutoConnect.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            // When the double-click guard rejects a toggle, the switch is set back to autoConnect.
            if (DuduTalkCommonUtils.isFastDoubleClick())
            {
                buttonView.setChecked(autoConnect);
                return;
            }
            // Only a real change is recorded, so a callback that repeats the current value is
            // ignored.
            if (autoConnect != isChecked)
            {
                autoConnect = isChecked;
                // The preference is saved only while connected; otherwise the new value lives only
                // in autoConnect for this screen.
                if (isConnectType)
                {
                    // A fresh record carrying the current name, address and flag is handed to
                    // putLocalBindDevice.
                    LocalBindDevice localBindDevice = new LocalBindDevice();
                    localBindDevice.setAutoConnect(autoConnect);
                    localBindDevice.setName(mDeviceName);
                    localBindDevice.setAddress(address);
                    DuduTalkBindDeviceImpl.getGroupInfoImpl().putLocalBindDevice(localBindDevice);
                }
            }
        });

        mTalkCommonQuestion.setOnClickListener(view ->
        {
            startActivity(DuduTalkCommonQuestionActivity.class);
        });

        mTalkBtnDisconnect.setOnClickListener(view ->
        {
            // Disconnecting updates the view at once, without waiting for a status callback.
            if (isConnectType)
            {
                bleService.disconnect();
                DuduTalkCommonUtils.showToastWithDrawable(this, getString(R.string.my_device_disconnected));
                connectStatus(false);
            } else
            {
                connectDevice();
            }
        });

        mTalkBtnDelete.setOnClickListener(view ->
        {
            CommonDialog.Builder builder = new CommonDialog.Builder(this);
            // Deletion runs only from the dialog's listener, never directly from the button click.
            builder.setListener(view1 ->
            {
                deleteLocalDevice();
            });
            CommonDialog dialog = builder.create();
            dialog.show();
        });
    }

    private void connectDevice()
    {
        // With no stored device there is nothing to connect to.
        if (mLocalBindDevice == null)
        {
            return;
        }
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // When Bluetooth is off, the user is offered the system enable request (request code 100)
        // instead of a connection attempt.
        if (bluetoothAdapter.isEnabled())
        {
            DuduTalkDeviceBindStatusUtil.isAutoConnect = true;
            // Any existing link is dropped before connecting to the stored address.
            bleService.disconnect();
            BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(mLocalBindDevice.getAddress());
            bleService.connect(bluetoothDevice);
            // If status 1 does not arrive within 30 seconds, onFinish shows the timeout dialog.
            countDownTimer.start();
        } else
        {
            new OpenBluetoothDialog.Builder(this)
                    .setRightButtonText(getString(R.string.todo_open_bluetooth))
                    .setLeftButtonText(getString(R.string.cancel))
                    .setTitle(getString(R.string.open_bluetooth))
                    .setDesc(getString(R.string.open_bluetooth_tips))
                    .setOnRightClickListener(() ->
                    {
                        //打开蓝牙
                        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(intent, 100);
                    }).create().show();
        }
    }

    @Override
    protected void getConnectStatus(int status)
    {
        // Only status 1 is acted on; other values leave the view and the countdown unchanged.
        if (status == 1)
        {
            DuduTalkCommonUtils.showToastWithDrawable(this, getString(R.string.my_device_connected));
            connectStatus(true);
            countDownTimer.cancel();
        }
    }

    private void showTimeoutDialog()
    {
        ConnectTimeoutDialog.Builder builder = new ConnectTimeoutDialog.Builder(DuduTalkMyDeviceActivity.this);
        ConnectTimeoutDialog dialog = builder.create();
        dialog.show();
    }

    private void deleteLocalDevice()
    {
        // Disconnects, sets the global flag, deletes by the address read in initView, then closes
        // the screen.
        bleService.disconnect();
        DuduTalkDeviceBindStatusUtil.isAutoConnect = true;
        DuduTalkBindDeviceImpl.getGroupInfoImpl().deleteDeviceByAddress(address);
        DuduTalkCommonUtils.showToastWithDrawable(this, getString(R.string.my_device_delete));
        finish();
    }

    private void connectStatus(boolean isConnect)
    {
        if (isConnect)
        {
            isConnectType = true;
            mTalkTvStatus.setText(getString(R.string.device_connected));
            mTalkImgStatus.setBackgroundResource(R.drawable.talk_shape_pgsb);
            mTalkBtnDisconnect.setText(R.string.disconnect_device);
            mTalkImgPower.setVisibility(View.VISIBLE);

            int power = DuduTalkDeviceBindStatusUtil.power;
            // Maps power to icons: 100 gives full, 51 to 99 gives 75, 26 to 50 gives 50, and
            // anything else, including 0, gives 25. For example, 50 fails the check for more than
            // 50 and passes the check for more than 25, so it gets the 50 icon.
            if (power == 100)
            {
                mTalkImgPower.setImageResource(R.mipmap.talk_ic_dudu_device_power100);
            } else if (power > 50)
            {
                mTalkImgPower.setImageResource(R.mipmap.talk_ic_dudu_device_power75);
            } else if (power > 25)
            {
                mTalkImgPower.setImageResource(R.mipmap.talk_ic_dudu_device_power50);
            } else
            {
                mTalkImgPower.setImageResource(R.mipmap.talk_ic_dudu_device_power25);
            }
        } else
        {
            isConnectType = false;
            mTalkTvStatus.setText(getString(R.string.device_not_connected));
            mTalkImgStatus.setBackgroundResource(R.drawable.talk_bg_radius5_cbbbbbb);
            mTalkBtnDisconnect.setText(R.string.connect_device);
            mTalkImgPower.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (countDownTimer != null)
        {
            // Cancelling stops onFinish from showing a dialog after the screen is gone.
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
