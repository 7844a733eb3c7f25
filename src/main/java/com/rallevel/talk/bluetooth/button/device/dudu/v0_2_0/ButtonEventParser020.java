/*
 * Turns raw v0.2.0 frames into DeviceMessage values for a listener. onEvent parses a frame on the
 * caller's thread and posts only its first event to a handler on a private HandlerThread.
 * handleMessage then runs on that thread and dispatches by action to a helper. The helper maps the
 * device button to a logic button and passes a DeviceMessage to the consumer set by
 * setOnDeviceMessageListener. release clears the handler and quits the thread, after which frames
 * are dropped.
 */
package com.rallevel.talk.bluetooth.button.device.dudu.v0_2_0;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.rallevel.talk.bluetooth.button.base.IButtonEventParser;
import com.rallevel.talk.bluetooth.button.device.base.IDeviceButton;
import com.rallevel.talk.bluetooth.button.device.dudu.DuduDeviceButton;
import com.rallevel.talk.bluetooth.button.logic.LogicButton;
import com.rallevel.talk.bluetooth.message.DeviceAction;
import com.rallevel.talk.bluetooth.message.DeviceMessage;
import com.rallevel.talk.bluetooth.util.FunctionsUtil;

import io.reactivex.functions.Consumer;

/**
 * Implements Handler.Callback so that this instance handles the messages it posts to its own
 * handler.
 */
public class ButtonEventParser020 implements IButtonEventParser, Handler.Callback {

    private String TAG = "ButtonEventParser020";
    private HandlerThread handlerThread;
    private Handler handler;
    private Consumer<DeviceMessage> onDeviceMessage;

    /**
     * The worker thread starts at construction, so each instance owns one running thread until
     * release is called.
     */
    public ButtonEventParser020() {
        handlerThread = new HandlerThread("DBParser020");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), this);
    }

    /**
     * Accepts only DuduDeviceButton. The five listed constants map to the LogicButton of the same
     * name, and any other button throws IllegalArgumentException.
     */
    @Override
    public LogicButton map(IDeviceButton button) {
        if (!(button instanceof DuduDeviceButton)) {
            throw new IllegalArgumentException();
        }

        DuduDeviceButton b = (DuduDeviceButton) button;
        switch (b) {
            case MAIN:
                return LogicButton.MAIN;
            case SECOND:
                return LogicButton.SECOND;
            case SLIDER_UP:
                return LogicButton.SLIDER_UP;
            case SLIDER_DOWN:
                return LogicButton.SLIDER_DOWN;
            case SLIDER_MIDDLE:
                return LogicButton.SLIDER_MIDDLE;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void setOnDeviceMessageListener(Consumer<DeviceMessage> consumer) {
        this.onDeviceMessage = consumer;
    }

    /**
     * Returning true marks every message as handled. A message whose obj is not a
     * V020SingleDeviceButtonEvent is consumed without effect.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.obj instanceof V020SingleDeviceButtonEvent) {
            processEvent((V020SingleDeviceButtonEvent) msg.obj);
        }
        return true;
    }


    @Override
    public void onEvent(byte[] data,long timeStamp) {
        // After release the handler is null and incoming frames are ignored.
        // Read once, so a release on another thread between the check and the send is harmless.
        Handler handler = this.handler;
        if (handler != null) {
            // Parsing happens here on the caller's thread, so only the decoded event crosses to
            // the worker thread, and any parsing exception reaches the caller.
            ButtonEvent020 event = new ButtonEvent020(data,timeStamp);
            if (!event.getEvents().isEmpty()) {
                // Only the first event is forwarded. The what value 0 is not read by
                // handleMessage.
                Message.obtain(handler, 0, event.getEvents().get(0)).sendToTarget();
            }
        }
    }

    /**
     * 处理事件
     *
     * @param event button event.
     */
    private synchronized void processEvent(V020SingleDeviceButtonEvent event) {
        // Covers all four V020DeviceButtonAction constants, so every decoded event produces
        // exactly one DeviceMessage.
        switch (event.getButtonAction()) {
            case CLICK:
                onClick(event.getButton());
                break;
            case DOUBLE_CLICK:
                onDoubleClick(event.getButton());
                break;
            case LONG_PRESS:
                onLongPress(event.getButton());
                break;
            case LONG_PRESS_END:
                onLongPressComplete(event.getButton());
                break;
        }
    }

    private synchronized void onLongPress(DuduDeviceButton b) {
        Log.d(TAG, "onLongPress");
        // map throws IllegalArgumentException for a button with no LogicButton. Because this runs
        // on the worker thread, that exception surfaces there and not in onEvent.
        FunctionsUtil.tryConsume(onDeviceMessage, new DeviceMessage(map(b), DeviceAction.LONG_PRESS));
    }

    private synchronized void onLongPressComplete(DuduDeviceButton b) {
        Log.d(TAG, "onLongPressComplete");
        FunctionsUtil.tryConsume(onDeviceMessage, new DeviceMessage(map(b), DeviceAction.LONG_PRESS_END));
    }

    private synchronized void onClick(DuduDeviceButton b) {
        Log.d(TAG, "onClick");
        FunctionsUtil.tryConsume(onDeviceMessage, new DeviceMessage(map(b), DeviceAction.CLICK));
    }

    private synchronized void onDoubleClick(DuduDeviceButton b) {
        Log.d(TAG, "onDoubleClick");
        FunctionsUtil.tryConsume(onDeviceMessage, new DeviceMessage(map(b), DeviceAction.DOUBLE_CLICK));
    }

    @Override
    public void release() {
        // Cleared before the thread quits so that onEvent stops posting first. Looper quit also
        // discards any messages still queued.
        handler = null;

        if (handlerThread != null) {
            handlerThread.quit();
            // Nulling the field makes a second call to release a no-op.
            handlerThread = null;
        }
    }
}
