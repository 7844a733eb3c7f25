/*
 * Opens DuduTalkMainActivity from any context, copying the extras of a non-null bundle onto the
 * intent.
 */
package com.rallevel.talk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.rallevel.talk.activity.DuduTalkMainActivity;

public class LaunchDuduTalkHelper {

    public static void launchTalk(Context context, Bundle bundle) {
        Intent intent = new Intent(context, DuduTalkMainActivity.class);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        context.startActivity(intent);
    }
}
