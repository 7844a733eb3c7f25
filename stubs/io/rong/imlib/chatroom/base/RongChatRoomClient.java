// Stand-in for RongCloud's chat-room client (io.rong.imlib.chatroom.base.RongChatRoomClient): joins and quits
// rooms on the chat-room service stand-in in this JVM; callbacks come on the Android main thread.
package io.rong.imlib.chatroom.base;

import android.os.Handler;
import android.os.Looper;

import com.rallevel.talk.standin.ChatRoomStandIn;

import io.rong.imlib.IRongCoreCallback;
import io.rong.imlib.IRongCoreEnum;
import io.rong.imlib.RongCoreClient;

import java.util.function.BiPredicate;

public class RongChatRoomClient {

    private static final RongChatRoomClient sInstance = new RongChatRoomClient();

    private RongChatRoomClient() {
    }

    public static RongChatRoomClient getInstance() {
        return sInstance;
    }

    /** No earlier room messages are kept here, so defMessageCount asks for nothing. */
    public void joinChatRoom(String chatRoomId, int defMessageCount, IRongCoreCallback.OperationCallback callback) {
        run(chatRoomId, ChatRoomStandIn::join, callback);
    }

    public void quitChatRoom(String chatRoomId, IRongCoreCallback.OperationCallback callback) {
        run(chatRoomId, ChatRoomStandIn::quit, callback);
    }

    private static void run(String chatRoomId, BiPredicate<String, ChatRoomStandIn.Client> operation,
                            IRongCoreCallback.OperationCallback callback) {
        IRongCoreEnum.CoreErrorCode error = null;
        if (chatRoomId == null || chatRoomId.isEmpty()) {
            error = IRongCoreEnum.CoreErrorCode.RC_INVALID_PARAMETER;
        } else if (!operation.test(chatRoomId, RongCoreClient.getInstance())) {
            // Every refused join or quit becomes RC_NOT_CONNECTED here; RongCloud reports a code
            // for the actual cause.
            error = IRongCoreEnum.CoreErrorCode.RC_NOT_CONNECTED;
        }
        IRongCoreEnum.CoreErrorCode result = error;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (result == null) {
                callback.onSuccess();
            } else {
                callback.onError(result);
            }
        });
    }
}
