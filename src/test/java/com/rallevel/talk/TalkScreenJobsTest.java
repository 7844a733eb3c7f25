package com.rallevel.talk;

import static com.rallevel.talk.start.TalkStart.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioRecord;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.omwchat.talk.OpusUtils;
import com.rallevel.talk.activity.DuduTalkMainActivity;
import com.rallevel.talk.activity.DuduTestLoginActivity;
import com.rallevel.talk.bean.DuduTalkRoomMemberInfo;
import com.rallevel.talk.standin.ChatRoomStandIn;
import com.rallevel.talk.standin.TalkServerStandIn;
import com.rallevel.talk.start.TalkHost;
import com.rallevel.talk.util.DuduTalkSignUtil;

import io.rong.imlib.RongCoreClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The talk screen as it joins itself, against the server stand-in, with a second member played here. */
@RunWith(RobolectricTestRunner.class)
public class TalkScreenJobsTest {

    private static final String NAME = "成员0000";
    private static final String PEER_NAME = "成员0001";
    /**
     * The relay the app sends voice to: loopback at the port the app is configured with.
     */
    private static final InetSocketAddress RELAY = new InetSocketAddress("127.0.0.1", DuduTalkMyConfig.PORT);

    private TalkServerStandIn server;
    private ActivityController<DuduTalkMainActivity> controller;
    private String channel, userId, peerId, peerToken;
    private DatagramSocket peer;

    @Before
    public void setUp() throws IOException {
        server = TalkHost.prepare();
    }

    @After
    public void tearDown() {
        if (controller != null && !controller.get().isDestroyed()) {
            // Only destroys a screen a test has not already destroyed, then idles the main looper
            // so the cleanup work it posts runs before the next test.
            controller.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (peer != null) {
            peer.close();
        }
    }

    private Intent login(String groupId, String groupName) {
        DuduTestLoginActivity login = Robolectric.setupActivity(DuduTestLoginActivity.class);
        ((EditText) login.findViewById(R.id.talk_et_id)).setText(groupId);
        ((EditText) login.findViewById(R.id.talk_et_name)).setText(groupName);
        login.findViewById(R.id.talk_bt_login).performClick();
        // The login screen starts the talk screen with an intent; the tests read that intent
        // rather than follow it.
        return shadowOf(login).getNextStartedActivity();
    }

    /** Opens the talk screen from login and waits until it has joined: member shown, join row, relay registration. */
    private DuduTalkMainActivity join(String groupId) throws Exception {
        // setup() takes the activity through create, start and resume with the login intent as its
        // extras.
        controller = Robolectric.buildActivity(DuduTalkMainActivity.class, login(groupId, "房间" + groupId)).setup();
        ListView members = controller.get().findViewById(R.id.memberListView);
        ListView messages = controller.get().findViewById(R.id.talk_listView);
        // All three must hold: a member in the list, a row in the message list, and a relay
        // registration for that member in the current channel.
        assertTrue("joined", idleUntil(() -> members.getCount() > 0 && messages.getCount() > 0
                && server.registered(DuduTalkMyContact.channel_id, ((DuduTalkRoomMemberInfo) members.getItemAtPosition(0)).id) != null, 15000));
        channel = DuduTalkMyContact.channel_id;
        userId = ((DuduTalkRoomMemberInfo) members.getItemAtPosition(0)).id;
        return controller.get();
    }

    /** The second member: beforeJoin over HTTP into the same group, and its relay registration over UDP. */
    private void peerJoin(String groupId) throws Exception {
        // Same groupId as the screen, so the server puts the peer in the same channel, which the
        // assert below checks.
        JsonObject data = peerPost("sdk/beforeJoin", "openId", "94", "mobile", "13800000001", "name", PEER_NAME,
                "avatar", "https://files.example/peer.jpg", "groupId", groupId, "groupName", "房间" + groupId, "appId", "your_app_id")
                .getAsJsonObject("data");
        peerToken = data.get("token").getAsString();
        peerId = data.getAsJsonObject("data").get("id").getAsString();
        assertEquals(channel, data.get("channel_id").getAsString());
        peer = new DatagramSocket();
        // The registration datagram is "00," then the channel and member id, comma-separated.
        peer.send(packet(("00," + channel + "," + peerId).getBytes(StandardCharsets.UTF_8)));
        assertTrue(idleUntil(() -> server.registered(channel, peerId) != null, 5000));
    }

    /** A form POST signed as the app signs it; returns the JSON reply. */
    private JsonObject peerPost(String path, String... keyValues) throws IOException {
        Map<String, String> fields = new HashMap<>();
        // keyValues alternate key and value, so an odd count would throw on the last index.
        for (int i = 0; i < keyValues.length; i += 2) {
            fields.put(keyValues[i], keyValues[i + 1]);
        }
        if (peerToken != null) {
            // The token is added only after beforeJoin has returned one, and before the sign, so
            // the sign covers it.
            fields.put("token", peerToken);
        }
        fields.put("timestamp", String.valueOf(System.currentTimeMillis()));
        // The sign is computed over every field except itself, because it is put in after the
        // call.
        fields.put("sign", DuduTalkSignUtil.calSign(fields, TalkHost.SECRET));
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            // Values are URL-encoded, so Chinese names and URLs survive the form body; HashMap
            // order is fine because the sign is independent of field order.
            body.append(body.length() == 0 ? "" : "&").append(field.getKey()).append('=')
                    .append(URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8));
        }
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/" + path).openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        JsonObject reply = JsonParser.parseString(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        // The reply text is the assert message, so a failing call shows what the server said.
        assertEquals(reply.toString(), 0, reply.get("result").getAsInt());
        return reply;
    }

    private DatagramPacket packet(byte[] bytes) {
        return new DatagramPacket(bytes, bytes.length, RELAY);
    }

    /** The next datagram the relay forwards to the second member, or null after the timeout. */
    private byte[] peerReceive(int timeoutMillis) throws IOException {
        // 2048 bytes is the largest datagram read; the copy below trims it to the real length.
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        peer.setSoTimeout(timeoutMillis);
        try {
            peer.receive(packet);
            return Arrays.copyOf(packet.getData(), packet.getLength());
        } catch (SocketTimeoutException e) {
            // A timeout gives null, which the tests use both for "nothing sent" and to stop
            // draining.
            return null;
        }
    }

    private static void touch(View view, int action) {
        // The coordinates do not matter; only the action does.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    @Test
    public void loginGivesDefaultGroupForEmptyFieldsAndPassesTypedOnes() {
        Intent empty = login("", "");
        assertEquals(DuduTalkMainActivity.class.getName(), empty.getComponent().getClassName());
        // With both fields empty, the intent carries the default group id and name the test
        // expects.
        assertEquals("111111111", empty.getExtras().getString("groupId"));
        assertEquals("测试房间", empty.getExtras().getString("groupName"));
        Bundle typed = login("2024", "骑行群").getExtras();
        assertEquals("2024", typed.getString("groupId"));
        assertEquals("骑行群", typed.getString("groupName"));
        // The member name is not typed on the login screen; the test expects NAME.
        assertEquals(NAME, typed.getString("name"));
    }

    @Test
    public void joinShowsMemberAndJoinRowAndRegistersWithRelay() throws Exception {
        DuduTalkMainActivity talk = join("join");
        assertEquals("房间join", ((TextView) talk.findViewById(R.id.talk_tv_room_id)).getText().toString());
        ListView members = talk.findViewById(R.id.memberListView);
        assertEquals(NAME, ((DuduTalkRoomMemberInfo) members.getItemAtPosition(0)).nickName);
        ListView messages = talk.findViewById(R.id.talk_listView);
        View row = messages.getAdapter().getView(0, null, messages);
        assertEquals(NAME + " 来了", ((TextView) row.findViewById(R.id.talk_tv_num)).getText().toString());
        assertEquals(List.of(userId), server.online(channel));
        assertNotNull(server.registered(channel, userId));
        // A member's plain chat text is not an event.
        ChatRoomStandIn.post(channel, "大家好");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, messages.getCount());
    }

    @Test
    public void holdingSpeakTakesTheFloorAndSendsOpusUnlessAnotherMemberSpeaks() throws Exception {
        DuduTalkMainActivity talk = join("speak");
        View speak = talk.findViewById(R.id.talk_tv_speak);
        peerJoin("speak");
        // Read by reflection to check that the recorder held before speaking is released when a
        // new one replaces it.
        Field recorder = DuduTalkMainActivity.class.getDeclaredField("mAudioRecord");
        recorder.setAccessible(true);
        AudioRecord first = (AudioRecord) recorder.get(talk);
        OpusUtils opus = OpusUtils.Companion.getInstant();
        // The decoder is made before speaking, so its handle is the baseline for the handle count
        // below.
        long decoder = opus.createDecoder(48000, 1);

        touch(speak, MotionEvent.ACTION_DOWN);
        assertTrue(idleUntil(() -> {
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            // Pressing must both give this member the floor on the server and show the speaking
            // popup.
            return userId.equals(server.floorHolder(channel)) && popup != null && popup.isShowing();
        }, 5000));
        assertEquals("the recorder replaced is released", AudioRecord.STATE_UNINITIALIZED, first.getState());
        for (int i = 0; i < 3; i++) {
            byte[] audio = peerReceive(3000);
            assertNotNull("audio forwarded", audio);
            // 1920 samples is 40 ms at 48000 Hz mono; a positive return means the frame decoded as
            // Opus.
            assertTrue(opus.decode(decoder, audio, new short[1920]) > 0);
        }
        touch(speak, MotionEvent.ACTION_UP);
        // Codec handles count up: fewer codecs were made while talking than frames were sent.
        assertTrue(opus.createDecoder(48000, 1) - decoder - 1 < 3);
        assertTrue(idleUntil(() -> server.floorHolder(channel) == null, 5000));
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        // Audio sent before the release would otherwise be mistaken for a send in the second part.
        while (peerReceive(200) != null) {
            // drains what was sent before the release
        }

        // The peer takes the floor over HTTP, so the next press must be refused.
        peerPost("channel-user/speak", "channelId", channel);
        touch(speak, MotionEvent.ACTION_DOWN);
        assertTrue(idleUntil(() -> {
            Toast toast = ShadowToast.getLatestToast();
            return toast != null && (PEER_NAME + " 正在说话").equals(
                    ((TextView) toast.getView().findViewById(R.id.talk_itwit_text)).getText().toString());
        }, 5000));
        // While the peer holds the floor, the press must not send anything over the relay.
        assertNull("nothing sent", peerReceive(500));
        assertEquals(peerId, server.floorHolder(channel));
        touch(speak, MotionEvent.ACTION_UP);
    }

    @Test
    public void audioFromAnotherMemberIsDecodedAndItsSpeakShowsTheSpeaker() throws Exception {
        DuduTalkMainActivity talk = join("hear");
        peerJoin("hear");
        // The speaker's avatar beside the default one (member rows reuse the id talk_img_avatar).
        View avatar = ((View) talk.findViewById(R.id.talk_img_default).getParent()).findViewById(R.id.talk_img_avatar);
        TextView name = talk.findViewById(R.id.talk_tv_user_name);
        assertEquals(View.GONE, avatar.getVisibility());

        peerPost("channel-user/speak", "channelId", channel);
        // The speak event arrives through the server, so the test polls until both the avatar and
        // the peer's name are showing.
        assertTrue(idleUntil(() -> avatar.getVisibility() == View.VISIBLE && name.getVisibility() == View.VISIBLE
                && PEER_NAME.equals(name.getText().toString()), 5000));
        OpusUtils opus = OpusUtils.Companion.getInstant();
        short[] tone = new short[1920];
        for (int i = 0; i < tone.length; i++) {
            // A 440 Hz sine at amplitude 8000 over 1920 samples, which is 40 ms at 48000 Hz.
            tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 48000));
        }
        byte[] frame = new byte[512];
        long encoder = opus.createEncoder(48000, 1, 10);
        int size = opus.encode(encoder, tone, 0, frame);
        byte[] tag = ("01," + channel + "," + peerId).getBytes(StandardCharsets.UTF_8);
        // The datagram is the "01," tag with channel and peer id, followed directly by the Opus
        // bytes with no separator.
        byte[] datagram = Arrays.copyOf(tag, tag.length + size);
        System.arraycopy(frame, 0, datagram, tag.length, size);
        for (int i = 0; i < 3; i++) {
            peer.send(packet(datagram));
        }
        assertTrue("decoded", idleUntil(() -> ShadowLog.getLogsForTag(DuduTalkMyContact.LOG_TAG).stream()
                .filter(log -> log.msg.equals("放入track 还原后大小 ： 1920")).count() == 3, 5000));
        // Codec handles count up: fewer decoders were made than packets came.
        assertTrue(opus.createDecoder(48000, 1) - encoder - 1 < 3);

        peerPost("channel-user/speakEnd", "channelId", channel);
        // speakEnd must hide both the avatar and the name again.
        assertTrue(idleUntil(() -> avatar.getVisibility() == View.GONE && name.getVisibility() == View.GONE, 5000));
        controller.pause().stop().destroy();
        // After destroy, no thread whose class is named queueThread may still run.
        assertTrue("playback thread ended", idleUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getClass().getSimpleName().equals("queueThread")), 3000));
    }

    @Test
    public void destroyingTheScreenLeavesTheChannelAndDisconnectsTheIm() throws Exception {
        join("leave");
        controller.pause().stop().destroy();
        // The IM stand-in lets only a connected client join a room.
        assertTrue(idleUntil(() -> !server.online(channel).contains(userId)
                && !ChatRoomStandIn.join("probe-leave", RongCoreClient.getInstance()), 5000));
    }
}
