/*
 * Runs the screen that pairs a Bluetooth LE device. Once the base activity's service connects, it
 * scans and lists found devices whose address is not already stored locally. It connects to the
 * device the user taps, then waits for a SECOND button press on that device to store it as bound.
 * Three CountDownTimers limit each stage: scan (30 s, then a "not found" footer), connect (30 s,
 * then the selection is cleared) and bind (16 s shown on screen, then a reset and rescan).
 * Results, connection status, button messages and the device revision arrive through overridden
 * base-activity callbacks; the stored revision decides whether an update dialog opens or the
 * screen closes after binding.
 */
package com.rallevel.talk.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.rallevel.talk.DuduTalkMyContact;
import com.rallevel.talk.R;
import com.rallevel.talk.adapter.DuduTalkScanDevicesListAdapter;
import com.rallevel.talk.bean.DuduTalkCommonEvent;
import com.rallevel.talk.bluetooth.BleScanDelegate;
import com.rallevel.talk.bluetooth.button.logic.LogicButton;
import com.rallevel.talk.bluetooth.message.DeviceMessage;
import com.rallevel.talk.greendao.DuduTalkBindDeviceImpl;
import com.rallevel.talk.greendao.bean.LocalBindDevice;
import com.rallevel.talk.util.DuduTalkCommonUtils;
import com.rallevel.talk.util.DuduTalkDeviceBindStatusUtil;
import com.rallevel.talk.view.ConfigItemDecoration;
import com.rallevel.talk.view.DeviceUpdateDialog;
import com.rallevel.talk.view.MyTitleBar;
import com.rallevel.talk.view.recycler.SwipeRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

public class DuduTalkBindDeviceActivity extends DuduTalkBaseActivity {


    private CountDownTimer scanCountDownTimer;
    private CountDownTimer connectCountDownTimer;

    private DuduTalkScanDevicesListAdapter mAdapter;

    private MyTitleBar mTalkTitleBar;
    private TextView mTalkTopTips;
    private SwipeRecyclerView mTalkRecyclerView;
    private ConstraintLayout mTalkSelectDeviceLayout;
    private ImageView mTalkBindGuide;
    private TextView mTalkBindGuideTipsSecond;
    private Group mTalkGroup;
    private TextView mTalkRightText;
    private TextView mTalkContentText;
    private TextView footerTips;

    /**
     * Filtered scan results that the adapter shows, so a clicked position indexes straight into
     * it; it is rebuilt on every scan callback and cleared when the bind times out.
     */
    private final List<ScanResult> mScanResultList = new ArrayList<>();
    /**
     * The scan result the user tapped; the SECOND button message only binds a device while this is
     * non-null.
     */
    private ScanResult activeBindDevice;

    private CountDownTimer bindCountDownTimer;
    /**
     * True from onResume until onDestroy; it stops the delayed reset after a bind timeout from
     * touching a destroyed screen.
     */
    private boolean isShow;
    /**
     * Last revision from onDeviceRevision; it stays null until one is reported, and null fails the
     * version check at bind time, so the update dialog opens.
     */
    private String mDeviceVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk_bind_device);
        // 动态注册监听蓝牙的广播
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered here and unregistered in onDestroy, so the two calls must stay paired.
        registerReceiver(statusReceiver, filter);
        initView();
        initListener();
    }

    private void initView() {
        mTalkTitleBar = findViewById(R.id.talk_title_bar);
        mTalkTopTips = findViewById(R.id.talk_top_tips);
        mTalkRecyclerView = findViewById(R.id.talk_recycler_view);
        mTalkGroup = findViewById(R.id.talk_group);
        mTalkRightText = findViewById(R.id.talk_right_text);
        mTalkContentText = findViewById(R.id.talk_content_text);
        mTalkBindGuideTipsSecond = findViewById(R.id.talk_bind_guide_tips_second);
        mTalkBindGuide = findViewById(R.id.talk_bind_guide);
        mTalkSelectDeviceLayout = findViewById(R.id.talk_select_device_layout);

        mTalkTitleBar.setTitleText(getString(R.string.my_device));
        mTalkTopTips.setText(getString(R.string.start_find_device_tips));
        mTalkGroup.setVisibility(View.GONE);

        mAdapter = new DuduTalkScanDevicesListAdapter(this);
        mTalkRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mTalkRecyclerView.addItemDecoration(new ConfigItemDecoration(DuduTalkCommonUtils.dp2px(12), DuduTalkCommonUtils.dp2px(1), Color.TRANSPARENT, DuduTalkCommonUtils.dp2px(16)));
        // The timers must exist before the click listener and serviceConnected start them.
        initCountDownTimer();
        // The returned view is not attached here; the call only gives footerTips a value before
        // any footer is added.
        initFooterView();
    }

    private void initListener() {
        mTalkTitleBar.setOnLeftIconClick(view -> finish());
        mTalkRecyclerView.setOnItemClickListener((view, position) -> {
            // A position equal to the list size is past the last scan result, where the footer row
            // sits, so it is ignored.
            if (position != mScanResultList.size()) {
                mTalkRightText.setText(getString(R.string.to_be_confirmed));
                mTalkRightText.setTextColor(getResources().getColor(R.color.c999999));
                // Order matters: the connect timeout starts, scan timing and scanning stop, and
                // any earlier link is dropped before the new device is connected.
                connectCountDownTimer.start();
                scanCountDownTimer.cancel();
                bleService.disconnect();
                bleService.stopScan();
                activeBindDevice = mScanResultList.get(position);
                mTalkContentText.setText(activeBindDevice.getDevice().getName());
                bleService.connect(activeBindDevice.getDevice());
                mAdapter.setSelectDevice(position, activeBindDevice);
            }
        });
        mTalkRecyclerView.setAdapter(mAdapter);
    }

    private void initCountDownTimer() {
        // With 1000 ms ticks the guide counts down whole seconds by integer division, e.g. 15999 /
        // 1000 shows 15.
        bindCountDownTimer = new CountDownTimer(16000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mTalkBindGuideTipsSecond.setText(String.valueOf(millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                DuduTalkCommonUtils.showToastWithDrawable(mContext, getString(R.string.device_bind_timeout));
                // Two seconds after the timeout toast, if the screen is still shown, it drops the
                // link, clears the list and selection, swaps the guide back to the list, and
                // restarts the scan and its timer.
                new Handler().postDelayed(() -> {
                    if (isShow) {
                        bleService.disconnect();
                        mScanResultList.clear();
                        mAdapter.setData(mScanResultList);
                        mAdapter.setSelectDevice(-1, null);
                        mTalkBindGuide.setVisibility(View.GONE);
                        mTalkGroup.setVisibility(View.GONE);
                        mTalkSelectDeviceLayout.setVisibility(View.GONE);
                        mTalkRecyclerView.setVisibility(View.VISIBLE);
                        bleService.startScan();
                        scanCountDownTimer.start();
                    }
                }, 2000L);
            }
        };

        // Only onFinish does anything: if no unbound device was listed within 30 s, a "not found"
        // footer is attached; getScanResult removes it when results arrive later.
        scanCountDownTimer = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (mScanResultList.size() == 0) {
                    // initFooterView builds a new view and stores it in footerTips, so the later
                    // removeFooterView targets this footer.
                    mTalkRecyclerView.addFooterView(initFooterView());
                }
            }
        };

        // If getConnectStatus(1) does not cancel this within 30 s, it shows an error toast and
        // clears the selection; scanning is not restarted here.
        connectCountDownTimer = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                DuduTalkCommonUtils.showToastWithDrawable(mContext, getString(R.string.find_device_error));
                mAdapter.setSelectDevice(-1, null);
            }
        };
    }

    /**
     * A new TextView is built on every call and kept in footerTips, so footerTips is the footer
     * last attached.
     */
    private TextView initFooterView() {
        footerTips = new TextView(this);
        footerTips.setText(R.string.device_not_find_tips);
        footerTips.setTextSize(14F);
        footerTips.setTextColor(getResources().getColor(R.color.c999999));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(DuduTalkCommonUtils.dp2px(10), DuduTalkCommonUtils.dp2px(5), 0, 0);
        footerTips.setLayoutParams(params);

        return footerTips;
    }

    @Override
    protected void getScanResult(List<ScanResult> scanResults) {
        super.getScanResult(scanResults);
        Log.d(DuduTalkMyContact.LOG_TAG, "搜索到设备" + scanResults.size());
        mScanResultList.clear();
        for (ScanResult s : scanResults) {
            LocalBindDevice localBindDevice = DuduTalkBindDeviceImpl.getGroupInfoImpl().findDeviceByAddress(s.getDevice().getAddress());
            if (localBindDevice == null) {
                mScanResultList.add(s);
            }
        }
        if (mScanResultList.size() != 0) {
            mTalkTopTips.setText(getString(R.string.select_bing_device));
        }
        // The footer is removed only if one is attached and there are now results to show.
        if (mScanResultList.size() != 0 && mTalkRecyclerView.getFooterCount() != 0) {
            mTalkRecyclerView.removeFooterView(footerTips);
        }
        mAdapter.setData(mScanResultList);
    }

    @Override
    protected void getConnectStatus(int type) {
        // Only type 1 is handled: it swaps the list for the bind guide, starts the 16 s bind
        // countdown and cancels the connect timeout.
        if (type == 1) {
            mTalkTopTips.setText(getString(R.string.confirm_bind_device));
            mTalkBindGuide.setVisibility(View.VISIBLE);
            mTalkGroup.setVisibility(View.VISIBLE);
            bindCountDownTimer.start();
            connectCountDownTimer.cancel();
            mTalkRecyclerView.setVisibility(View.GONE);
            mTalkSelectDeviceLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onReceiveDeviceMessage(DeviceMessage deviceMessage) {
        // Other buttons, and presses with no tapped device, are ignored.
        if (deviceMessage.getDeviceButton() == LogicButton.SECOND && activeBindDevice != null) {
            bindCountDownTimer.cancel();
            mTalkBindGuide.setVisibility(View.GONE);
            mTalkGroup.setVisibility(View.GONE);
            mTalkRightText.setText(getString(R.string.device_connected));
            mTalkRightText.setTextColor(getResources().getColor(R.color.c11DDAA));
            DuduTalkCommonUtils.showToastWithDrawable(this, getString(R.string.bind_device_success), R.mipmap.talk_ic_device_connect_success_toast);
            String name = activeBindDevice.getDevice().getName();
            // Once stored with this address, the device is filtered out of later scan results by
            // getScanResult.
            LocalBindDevice localBindDevice = new LocalBindDevice();
            localBindDevice.setAutoConnect(true);
            localBindDevice.setName(name);
            localBindDevice.setAddress(activeBindDevice.getDevice().getAddress());
            DuduTalkBindDeviceImpl.getGroupInfoImpl().putLocalBindDevice(localBindDevice);

            // Only an exact match with this revision string closes the screen; any other value,
            // null included, opens the update dialog instead.
            if (!"UBTLDD_00_0.1.4".equals(mDeviceVersion)) {
                // The update click drops the link. On completion it reconnects to the address held
                // in DuduTalkDeviceBindStatusUtil, not to activeBindDevice, and only while the
                // adapter is enabled.
                new DeviceUpdateDialog(this, "").setUpdateClick(v -> {
                    bleService.disconnect();
                }).setUpdateCompleteListener(() -> {
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (bluetoothAdapter.isEnabled()) {
                        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(DuduTalkDeviceBindStatusUtil.address);
                        bleService.connect(device);
                    }
                }).show();
            } else {
                finish();
                // finish() only schedules closing, so the event is still posted after it.
                EventBus.getDefault().post(new DuduTalkCommonEvent("finish"));
            }
        }
    }

    @Override
    protected void onDeviceRevision(String revision) {
        super.onDeviceRevision(revision);
        // Only stored here; it is read when the SECOND button press binds the device, so a
        // revision that arrives after the press is not used.
        mDeviceVersion = revision;
    }

    @Override
    protected void serviceConnected() {
        super.serviceConnected();
        Log.d(DuduTalkMyContact.LOG_TAG, "BindDeviceActivity serviceConnected");
        // Scanning and its 30 s timer start once the service is connected, not in onCreate.
        bleService.startScan();
        scanCountDownTimer.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        isShow = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing isShow makes any pending post-timeout reset do nothing; each timer is cancelled
        // before it is nulled.
        isShow = false;

        if (bindCountDownTimer != null) {
            bindCountDownTimer.cancel();
            bindCountDownTimer = null;
        }
        if (scanCountDownTimer != null) {
            scanCountDownTimer.cancel();
            scanCountDownTimer = null;
        }
        if (connectCountDownTimer != null) {
            connectCountDownTimer.cancel();
            connectCountDownTimer = null;
        }
        unregisterReceiver(statusReceiver);
        // stopScan is called only while the adapter is enabled.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter.isEnabled()) {
            bleService.stopScan();
        }
    }

    /**
     * Only STATE_OFF acts: it shows a toast and marks BleScanDelegate as not scanning. The other
     * states are only logged, and the default 0 for EXTRA_STATE matches no case.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast with a null action throws here rather than being skipped.
            switch (Objects.requireNonNull(intent.getAction())) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            Log.d(DuduTalkMyContact.LOG_TAG, "OFF");
                            DuduTalkCommonUtils.showToast("蓝牙已断开");
                            BleScanDelegate.INSTANCE.setScanning(false);
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Log.d(DuduTalkMyContact.LOG_TAG, "TURNING OFF");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            Log.d(DuduTalkMyContact.LOG_TAG, "Bluetooth: ON");
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            Log.d(DuduTalkMyContact.LOG_TAG, "Bluetooth: TURNING ON");
                            break;
                    }
                    break;
            }
        }
    };
}
