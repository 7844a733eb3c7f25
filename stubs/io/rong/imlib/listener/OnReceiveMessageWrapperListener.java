// Stand-in for RongCloud's IM receive listener (io.rong.imlib.listener.OnReceiveMessageWrapperListener).
package io.rong.imlib.listener;

import io.rong.imlib.model.Message;
import io.rong.imlib.model.ReceivedProfile;

public abstract class OnReceiveMessageWrapperListener {

    public abstract void onReceivedMessage(Message message, ReceivedProfile profile);
}
