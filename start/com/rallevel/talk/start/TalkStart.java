/*
 * Runs the talk screen end to end from a plain main: JUnit runs the single method start under
 * RobolectricTestRunner, which sets up the Android sandbox the app code needs. start prepares the
 * host through TalkHost, fills the login screen from the system properties, clicks login and
 * launches the main activity with the intent the login started. It then idles the main looper
 * until both the member list and the message list have rows, prints the room, the member nicknames
 * and the message texts, and tears the activity down.
 */
package com.rallevel.talk.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rallevel.talk.R;
import com.rallevel.talk.activity.DuduTalkMainActivity;
import com.rallevel.talk.activity.DuduTestLoginActivity;
import com.rallevel.talk.bean.DuduTalkRoomMemberInfo;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/**
 * The start: runs the module's own test entry (DuduTestLoginActivity) under Robolectric against the talk server
 * stand-in, with the group id and name given as -Dtalk.groupId / -Dtalk.groupName (empty allowed), and prints what
 * the talk screen shows once it has joined.
 */
@RunWith(RobolectricTestRunner.class)
public class TalkStart {

    public static void main(String[] args) {
        // Request.method picks out start alone, and JUnitCore runs it through the runner named in
        // @RunWith; calling start directly would run it without the Robolectric sandbox.
        org.junit.runner.Result result = new JUnitCore().run(Request.method(TalkStart.class, "start"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // System.exit ends the JVM with 0 or 1 even while threads started during the run are still
        // alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Idles the paused main looper until the condition holds or the time is up. */
    public static boolean idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        // The condition is checked after each idle, before the deadline test, so it is checked at
        // least once even for millis 0.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Runs everything posted to the main looper so far, so that work handed over from
            // other threads reaches the views before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // The pause gives other threads time to post more work before the next idle.
            Thread.sleep(20);
        }
    }

    @Test
    public void start() throws Exception {
        TalkHost.prepare();
        DuduTestLoginActivity login = Robolectric.setupActivity(DuduTestLoginActivity.class);
        ((EditText) login.findViewById(R.id.talk_et_id)).setText(System.getProperty("talk.groupId", ""));
        ((EditText) login.findViewById(R.id.talk_et_name)).setText(System.getProperty("talk.groupName", ""));
        login.findViewById(R.id.talk_bt_login).performClick();
        // Robolectric records activities that are started but does not launch them, so the login's
        // intent is taken here and launched by hand below.
        Intent intent = shadowOf(login).getNextStartedActivity();

        ActivityController<DuduTalkMainActivity> controller =
                Robolectric.buildActivity(DuduTalkMainActivity.class, intent).setup();
        DuduTalkMainActivity talk = controller.get();
        ListView members = talk.findViewById(R.id.memberListView);
        ListView messages = talk.findViewById(R.id.talk_listView);
        // Rows in both lists are taken as the sign that the join has finished.
        if (!idleUntil(() -> members.getCount() > 0 && messages.getCount() > 0, 15000)) {
            throw new AssertionError("the talk screen did not join within 15 s");
        }

        System.out.println("room: " + ((TextView) talk.findViewById(R.id.talk_tv_room_id)).getText());
        ListAdapter memberRows = members.getAdapter();
        for (int i = 0; i < memberRows.getCount(); i++) {
            System.out.println("member: " + ((DuduTalkRoomMemberInfo) memberRows.getItem(i)).nickName);
        }
        ListAdapter messageRows = messages.getAdapter();
        for (int i = 0; i < messageRows.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row, from which the message text
            // is read.
            TextView row = (TextView) messageRows.getView(i, null, messages).findViewById(R.id.talk_tv_num);
            System.out.println("message: " + row.getText());
        }

        // Idling after destroy runs the tasks posted during teardown before start returns.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
