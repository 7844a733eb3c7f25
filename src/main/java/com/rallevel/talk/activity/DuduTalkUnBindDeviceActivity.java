/*
 * Entry screen for when no device is bound. The bind row opens the bind-device screen if Bluetooth
 * is enabled, and otherwise shows a dialog that can launch the system enable request. The activity
 * registers with EventBus in onCreate and unregisters in onDestroy, so any poster of a
 * DuduTalkCommonEvent with the message "finish" can close it while it exists.
 */
package com.rallevel.talk.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallevel.talk.DuduTalkMyContact;
import com.rallevel.talk.R;
import com.rallevel.talk.bean.DuduTalkCommonEvent;
import com.rallevel.talk.view.MyTitleBar;
import com.rallevel.talk.view.OpenBluetoothDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DuduTalkUnBindDeviceActivity extends DuduTalkBaseActivity
{

    private MyTitleBar mTalkTitleBar;
    private LinearLayout mTalkBluetoothBind;
    private TextView mTalkTvCommonQuestion;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk_unbind_device);
        // EventBus rejects a registration when the class has no @Subscribe method, so onEvent must
        // stay.
        EventBus.getDefault().register(this);
        initView();
        initListener();
    }

    private void initView()
    {
        mTalkTitleBar = findViewById(R.id.talk_title_bar);
        mTalkBluetoothBind = findViewById(R.id.talk_bluetooth_bind);
        mTalkTvCommonQuestion = findViewById(R.id.talk_tv_common_question);

        mTalkTitleBar.setChangeShowColor(true);
    }

    private void initListener()
    {
        mTalkTitleBar.setOnLeftIconClick(v ->
        {
            finish();
        });

        mTalkBluetoothBind.setOnClickListener(view ->
        {
            jumpToBindDevice();
        });

        mTalkTvCommonQuestion.setOnClickListener(view ->
        {
            startActivity(DuduTalkCommonQuestionActivity.class);
        });
    }

    private void jumpToBindDevice()
    {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Logs the adapter state at error level under the shared tag before branching on it.
        Log.e(DuduTalkMyContact.LOG_TAG, "bluetoothAdapter " + bluetoothAdapter.isEnabled());
        if (bluetoothAdapter.isEnabled())
        {
            startActivity(DuduTalkBindDeviceActivity.class);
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
                        // Uses request code 200, distinct from the 100 used on the my-device
                        // screen.
                        startActivityForResult(intent, 200);
                    }).create().show();
        }
    }

    /**
     * Delivered on the main thread. Any message other than "finish" is ignored, and putting the
     * literal first means a null msg yields false instead of throwing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DuduTalkCommonEvent event)
    {
        String msg = event.msg;
        if ("finish".equals(msg))
        {
            finish();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Pairs with the registration in onCreate so that no event reaches a destroyed activity.
        EventBus.getDefault().unregister(this);
    }
}
