/*
 * Test login screen that reads a group id and a group name from two text fields, fills each empty
 * one with a default, and adds fixed app and user values to a Bundle. It then hands the bundle to
 * LaunchDuduTalkHelper.launchTalk to start the talk flow.
 */
package com.rallevel.talk.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;

import com.rallevel.talk.LaunchDuduTalkHelper;
import com.rallevel.talk.R;

public class DuduTestLoginActivity extends DuduTalkBaseActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk_test_login);
        Button btLogin = findViewById(R.id.talk_bt_login);
        EditText etId = findViewById(R.id.talk_et_id);
        EditText etName = findViewById(R.id.talk_et_name);

        btLogin.setOnClickListener(view ->
        {
            String groupId = etId.getText().toString();
            String groupName = etName.getText().toString();

            // Empty fields fall back to defaults, so launchTalk always receives a non-empty
            // groupId and groupName.
            if (TextUtils.isEmpty(groupId)) {
                groupId = "111111111";
            }
            if (TextUtils.isEmpty(groupName)) {
                groupName = "测试房间";
            }


            // Only groupId and groupName come from the input; every other entry is a constant.
            Bundle bundle = new Bundle();
            bundle.putString("appId", "your_app_id");
            bundle.putString("openId", "93");
            bundle.putString("mobile", "13800000000");
            bundle.putString("name", "成员0000");
            bundle.putString("avatar", "https://files.example/home/img/avatar.jpg");
            bundle.putString("groupId", groupId);
            bundle.putString("groupName", groupName);
            LaunchDuduTalkHelper.launchTalk(DuduTestLoginActivity.this, bundle);
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
}
