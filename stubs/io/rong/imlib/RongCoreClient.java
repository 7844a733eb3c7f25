// Stand-in for RongCloud's core IM client (io.rong.imlib.RongCoreClient): this process's one client as the
// chat-room service stand-in sees it; hands each delivered room text to the added receive listeners.
package io.rong.imlib;

import com.rallevel.talk.standin.ChatRoomStandIn;

import io.rong.imlib.listener.OnReceiveMessageWrapperListener;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.ReceivedProfile;
import io.rong.message.TextMessage;

import java.util.concurrent.CopyOnWriteArrayList;

public class RongCoreClient implements ChatRoomStandIn.Client {

    private static final RongCoreClient sInstance = new RongCoreClient();
    private static final CopyOnWriteArrayList<OnReceiveMessageWrapperListener> sListeners = new CopyOnWriteArrayList<>();

    private RongCoreClient() {
    }

    public static RongCoreClient getInstance() {
        return sInstance;
    }

    public static void addOnReceiveMessageListener(OnReceiveMessageWrapperListener listener) {
        sListeners.addIfAbsent(listener);
    }

    public static void removeOnReceiveMessageListener(OnReceiveMessageWrapperListener listener) {
        sListeners.remove(listener);
    }

    /** Called by the service stand-in on the posting thread. */
    @Override
    public void deliver(String roomId, String text) {
        for (OnReceiveMessageWrapperListener listener : sListeners) {
            // roomId is dropped; RongCloud's Message would also carry the room as its target id.
            listener.onReceivedMessage(new Message(TextMessage.obtain(text)), new ReceivedProfile());
        }
    }
}
