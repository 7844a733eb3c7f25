/*
 * Shows the common-question screen: it inflates its layout, sets the title bar text and closes the
 * activity when the title bar's left icon is tapped.
 */
package com.rallevel.talk.activity;

import android.os.Bundle;

import com.rallevel.talk.R;
import com.rallevel.talk.view.MyTitleBar;

public class DuduTalkCommonQuestionActivity extends DuduTalkBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk_common_question);
        initView();
    }

    private void initView() {
        MyTitleBar mTitleBar = findViewById(R.id.talk_title_bar);
        mTitleBar.setTitleText(getResources().getString(R.string.my_device_common_question));
        mTitleBar.setOnLeftIconClick(view -> finish());
    }
}
