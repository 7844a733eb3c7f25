/*
 * Wraps the Rong IM client for the talk module as a lazily created singleton. initIM must run
 * first: it initialises the client with the configured app key, logs connection-status changes and
 * adds the chat-room message listener. connect then connects with the static imToken; on success
 * it joins the room named by the static channel_id, and a successful join calls
 * DuduTalkMainActivity.join. Join, speak, speakEnd and quit events parsed from incoming text
 * messages are reposted on the default EventBus, and quitChatRoom leaves the room and removes that
 * listener.
 */
package com.rallevel.talk;

import android.content.Context;
import android.util.Log;

import com.rallevel.talk.activity.DuduTalkMainActivity;
import com.rallevel.talk.bean.DuduTalkOnlineUserInfo;
import com.rallevel.talk.bean.DuduTalkRongUserInfo;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import io.rong.imlib.IRongCoreCallback;
import io.rong.imlib.IRongCoreEnum;
import io.rong.imlib.RongCoreClient;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.chatroom.base.RongChatRoomClient;
import io.rong.imlib.listener.OnReceiveMessageWrapperListener;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.ReceivedProfile;
import io.rong.message.TextMessage;

import org.greenrobot.eventbus.EventBus;

import static com.rallevel.talk.DuduTalkMyContact.LOG_TAG;
import static com.rallevel.talk.DuduTalkMyContact.MSG_JOIN;
import static com.rallevel.talk.DuduTalkMyContact.MSG_QUIT;
import static com.rallevel.talk.DuduTalkMyContact.MSG_SPEAK;
import static com.rallevel.talk.DuduTalkMyContact.MSG_SPEAK_END;
import static com.rallevel.talk.DuduTalkMyContact.channel_id;
import static com.rallevel.talk.util.DuduTalkCommonUtils.showToast;

public class DuduTalkInitManager {

    /**
     * Picks the connect timeout in connectIM: true passes 0, false passes 5. Nothing in this class
     * assigns it, so it stays false unless code in the same package sets it.
     */
    boolean isCachedLogin;

    private static DuduTalkInitManager initManager;

    /**
     * The null check is repeated inside the class lock so that two threads passing the outer check
     * together still create only one instance.
     */
    public static DuduTalkInitManager getInstance() {
        if (initManager == null) {
            synchronized (DuduTalkInitManager.class) {
                if (initManager == null) {
                    initManager = new DuduTalkInitManager();
                }
            }
        }
        return initManager;
    }


    /**
     * Call before connect: setRoomListener is reached only from here, so a room joined without
     * initIM delivers no events.
     */
    public void initIM(Context context) {
        initRongIM(context);
        setIMStatusListener();
        setRoomListener();
    }

    /**
     * 初始化 IM
     */
    private void initRongIM(Context context) {
        // Reads the key at call time, so DuduTalkMyConfig.RONGIM_APPKEY must be set before initIM.
        RongIMClient.init(context, DuduTalkMyConfig.RONGIM_APPKEY, false);
    }

    private void connectIM() {
        int timeout;
        // With the field false, as it is unless set elsewhere, the client is given 5 as its
        // timeout.
        if (isCachedLogin)
            timeout = 0;
        else
            timeout = 5;
        Log.d(LOG_TAG, "imToken " + DuduTalkMyContact.imToken);
        RongIMClient.connect(DuduTalkMyContact.imToken, timeout, new RongIMClient.ConnectCallback() {
            @Override
            public void onSuccess(String userId) {
                Log.d(LOG_TAG, "IM onSuccess " + userId);
                // Reads channel_id when the connection succeeds, not when connect was called.
                joinChatRoom(channel_id);
            }

            @Override
            public void onError(RongIMClient.ConnectionErrorCode errorCode) {
                Log.d(LOG_TAG, "IM onError " + errorCode);
                showToast("IM 连接 onError ：", "" + errorCode);
                // 原因是 token 过期，不重连
                if (errorCode.equals(RongIMClient.ConnectionErrorCode.RC_CONN_TOKEN_EXPIRE)) {
                }
                // 连接超时后重新连接
                else if (errorCode.equals(RongIMClient.ConnectionErrorCode.RC_CONNECT_TIMEOUT)) {
                    // A timeout starts a fresh attempt with the same token and timeout, and each
                    // further timeout repeats this.
                    DuduTalkInitManager.getInstance().connect();
                }

            }

            @Override
            public void onDatabaseOpened(RongIMClient.DatabaseOpenStatus status) {
            }
        });
    }

    private void setIMStatusListener() {
        // Status changes are only logged; nothing here reconnects on them.
        RongIMClient.setConnectionStatusListener(status -> {
            Log.d(LOG_TAG, "IM onChanged " + status);
        });
    }

    // 🔥 加入聊天室
    public void joinChatRoom(String id) {
        RongChatRoomClient.getInstance().joinChatRoom(id, -1, new IRongCoreCallback.OperationCallback() {
            @Override
            public void onSuccess() {
                Log.d(LOG_TAG, "IM joinChatRoom onSuccess");
                // Reached only after both the IM connection and the room join have succeeded.
                DuduTalkMainActivity.join();
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode errorCode) {
                showToast("IM 加入聊天室 onError ：", "" + errorCode);
                Log.d(LOG_TAG, "IM joinChatRoom onError " + errorCode);
            }
        });
    }

    // 🔥 注册聊天室消息监听
    private OnReceiveMessageWrapperListener messageListener = new OnReceiveMessageWrapperListener() {
        @Override
        public void onReceivedMessage(Message message, ReceivedProfile receivedProfile) {
            // Only TextMessage content whose JSON carries a nested userInfo is handled; any other
            // message, plain text among them, is dropped.
            MessageContent content = message.getContent();
            if (content instanceof TextMessage) {
                Log.e(LOG_TAG, "IM TextMessage  " + ((TextMessage) content).getContent());
                String msgData = ((TextMessage) content).getContent();
                Gson gson = new Gson();
                DuduTalkRongUserInfo userInfo;
                try {
                    // Gson returns null for empty text, which the check below turns into a silent
                    // drop.
                    userInfo = gson.fromJson(msgData, DuduTalkRongUserInfo.class);
                } catch (JsonSyntaxException e) {
                    return;
                }
                if (userInfo == null || userInfo.userInfo == null)
                    return;
                Log.e(LOG_TAG, "IM TextMessage info " + userInfo.toString());
                String name = userInfo.name;
                // The constants are on the left, so a null name never throws. A name of MSG:speak
                // is stamped onto the nested object and posted. MSG:TotalCount is not in this list
                // and is dropped.
                if (MSG_JOIN.equals(name) || MSG_SPEAK.equals(name) || MSG_SPEAK_END.equals(name) || MSG_QUIT.equals(name)) {
                    userInfo.userInfo.MSG = name;
                    EventBus.getDefault().post(new DuduTalkOnlineUserInfo(userInfo.userInfo));
                }

            }
        }
    };

    private void setRoomListener() {
        // Adds the same listener object each time initIM runs.
        RongCoreClient.addOnReceiveMessageListener(messageListener);
    }

    // 🔥 退出聊天室
    public void quitChatRoom(IRongCoreCallback.OperationCallback callback) {

        // Leaves the room currently named by channel_id, which may differ from the one joined if
        // the field changed in between.
        RongChatRoomClient.getInstance().quitChatRoom(channel_id, new IRongCoreCallback.OperationCallback() {
            @Override
            public void onSuccess() {
                Log.d(LOG_TAG, "IM quitChatRoom  Success");
                // 删除消息监听器
                RongCoreClient.removeOnReceiveMessageListener(messageListener);

                // callback must be non-null; it is invoked only after the listener is removed.
                callback.onSuccess();
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode coreErrorCode) {
                Log.d(LOG_TAG, "IM quitChatRoom  onError " + coreErrorCode);
                callback.onError(coreErrorCode);
            }
        });
    }


    public void connect() {
        connectIM();
    }

    public void disconnect() {
        // Neither this nor logout leaves the chat room or removes the message listener.
        RongIMClient.getInstance().disconnect();
    }

    public void logout() {
        RongIMClient.getInstance().logout();
    }

}
