// Stand-in for RongCloud's IM client SDK entry point (io.rong.imlib.RongIMClient): connects this process's
// single client to the chat-room service stand-in (com.rallevel.talk.standin.ChatRoomStandIn) in the same JVM.
// Callbacks and status changes come on the Android main thread.
package io.rong.imlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.rallevel.talk.standin.ChatRoomStandIn;

public class RongIMClient {

    private static final RongIMClient sInstance = new RongIMClient();
    private static volatile ConnectionStatusListener sStatusListener;

    private RongIMClient() {
    }

    public static RongIMClient getInstance() {
        return sInstance;
    }

    /** Nothing to set up: the service stand-in is in this JVM and needs no app key. */
    public static void init(Context context, String appKey, boolean enablePush) {
    }

    /** The connection is made at once in this JVM, so timeLimit is never reached. */
    public static void connect(String token, int timeLimit, ConnectCallback callback) {
        String userId = ChatRoomStandIn.connect(RongCoreClient.getInstance(), token);
        if (userId == null) {
            // Every refused token gives RC_CONN_TOKEN_INCORRECT here; RongCloud can also report
            // other codes, such as RC_CONN_TOKEN_EXPIRE.
            onMain(() -> callback.onError(ConnectionErrorCode.RC_CONN_TOKEN_INCORRECT));
            return;
        }
        onMain(() -> {
            callback.onDatabaseOpened(DatabaseOpenStatus.DATABASE_OPEN_SUCCESS);
            callback.onSuccess(userId);
        });
        reportStatus(ConnectionStatusListener.ConnectionStatus.CONNECTED);
    }

    public static void setConnectionStatusListener(ConnectionStatusListener listener) {
        sStatusListener = listener;
    }

    public void disconnect() {
        ChatRoomStandIn.disconnect(RongCoreClient.getInstance());
        reportStatus(ConnectionStatusListener.ConnectionStatus.UNCONNECTED);
    }

    public void logout() {
        ChatRoomStandIn.disconnect(RongCoreClient.getInstance());
        reportStatus(ConnectionStatusListener.ConnectionStatus.SIGN_OUT);
    }

    static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static void reportStatus(ConnectionStatusListener.ConnectionStatus status) {
        ConnectionStatusListener listener = sStatusListener;
        if (listener != null) {
            onMain(() -> listener.onChanged(status));
        }
    }

    public interface ConnectionStatusListener {
        void onChanged(ConnectionStatus status);

        enum ConnectionStatus {
            CONNECTED, UNCONNECTED, SIGN_OUT
        }
    }

    public abstract static class ConnectCallback {
        public abstract void onSuccess(String userId);

        public abstract void onError(ConnectionErrorCode errorCode);

        public abstract void onDatabaseOpened(DatabaseOpenStatus status);
    }

    public enum ConnectionErrorCode {
        RC_CONN_TOKEN_INCORRECT, RC_CONN_TOKEN_EXPIRE, RC_CONNECT_TIMEOUT
    }

    public enum DatabaseOpenStatus {
        DATABASE_OPEN_SUCCESS
    }
}
