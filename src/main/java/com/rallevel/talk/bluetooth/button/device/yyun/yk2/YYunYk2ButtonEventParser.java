/*
 * Turns raw YK2 frames into DeviceMessage values for a listener. onEvent decodes the frame on the
 * caller's thread and posts only the first decoded event to a handler on a private HandlerThread.
 * handleMessage then dispatches by action to a helper that maps the button and passes a
 * DeviceMessage to the consumer set by setOnDeviceMessageListener. release clears the handler and
 * quits the thread, after which frames are dropped.
 */
package com.rallevel.talk.bluetooth.button.device.yyun.yk2;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.rallevel.talk.bluetooth.button.base.IButtonEventParser;
import com.rallevel.talk.bluetooth.button.device.base.IDeviceButton;
import com.rallevel.talk.bluetooth.button.logic.LogicButton;
import com.rallevel.talk.bluetooth.message.DeviceAction;
import com.rallevel.talk.bluetooth.message.DeviceMessage;
import com.rallevel.talk.bluetooth.util.FunctionsUtil;

import io.reactivex.functions.Consumer;

public class YYunYk2ButtonEventParser implements IButtonEventParser, Handler.Callback {

    private Consumer<DeviceMessage> onDeviceMessage;
    private HandlerThread handlerThread;
    private Handler handler;

    public final String TAG = "YYunYk2ButtonEventParser";

    public YYunYk2ButtonEventParser() {
        handlerThread = new HandlerThread("YYunYk2Parser");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), this);
    }


    /**
     * Accepts only YYunYk2DeviceButton. UP and DOWN map to the slider buttons, and both volume
     * keys collapse to SECOND, so a listener cannot tell them apart.
     */
    @Override
    public LogicButton map(IDeviceButton deviceButton) {
        if (!(deviceButton instanceof YYunYk2DeviceButton)) {
            throw new IllegalArgumentException();
        }

        YYunYk2DeviceButton b = (YYunYk2DeviceButton) deviceButton;
        switch (b) {
            case MAIN:
                return LogicButton.MAIN;
            case UP:
                return LogicButton.SLIDER_UP;
            case DOWN:
                return LogicButton.SLIDER_DOWN;
            case VOLUME_UP:
                return LogicButton.SECOND;
            case VOLUME_DOWN:
                return LogicButton.SECOND;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void setOnDeviceMessageListener(Consumer<DeviceMessage> consumer) {
        this.onDeviceMessage = consumer;
    }

    /**
     * Returning true consumes every message, and messages carrying other object types are ignored.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.obj instanceof YYunYk2SingleDeviceButtonEvent) {
            processEvent((YYunYk2SingleDeviceButtonEvent)msg.obj);
        }
        return true;
    }



    @Override
    public void onEvent(byte[] data,long timeStamp) {
        // Read once, so a release on another thread between the check and the send is harmless.
        Handler handler = this.handler;
        if (handler != null) {
            // The constructor throws IllegalArgumentException for a frame that is not 5 bytes.
            // This happens on the caller's thread before anything is posted.
            YYunYk2ButtonEvent event = new YYunYk2ButtonEvent(data,timeStamp);
            if (!event.getEvents().isEmpty()) {
                // Only the first event in byte-then-button order is forwarded, and any other
                // buttons or actions in the same frame are dropped.
                Message.obtain(handler, 0, event.getEvents().get(0)).sendToTarget();
            }
        }
    }

    /**
     * 处理事件
     *
     * @param event button event.
     */
    private synchronized void processEvent(YYunYk2SingleDeviceButtonEvent event) {
        // Both long-press durations become a single LONG_PRESS message, and no long-press-end
        // message is ever produced for this device.
        switch (event.getButtonAction()) {
            case CLICK:
                onClick(event.getButton());
                break;
            case DOUBLE_CLICK:
                onDoubleClick(event.getButton());
                break;
            case LONG_PRESS_1S:
            case LONG_PRESS_3S:
                onLongPress(event.getButton());
                break;
        }
    }

    /**
     * 处理长按按键事件
     */
    private synchronized void onLongPress(YYunYk2DeviceButton b) {
        FunctionsUtil.tryConsume(onDeviceMessage, new DeviceMessage(map(b), DeviceAction.LONG_PRESS));
    }

    /**
     * 处理单击事件
     */
    private synchronized void onClick(YYunYk2DeviceButton b) {
        FunctionsUtil.tryConsume(onDeviceMessage, new DeviceMessage(map(b), DeviceAction.CLICK));
    }

    /**
     * 处理双击事件
     */
    private synchronized void onDoubleClick(YYunYk2DeviceButton b) {
        FunctionsUtil.tryConsume(onDeviceMessage,  new DeviceMessage(map(b), DeviceAction.DOUBLE_CLICK));
    }

    @Override
    public void release() {
        // Cleared before the thread quits so that onEvent stops posting. Looper quit discards
        // queued messages, and nulling the thread makes repeat calls no-ops.
        handler = null;

        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
    }
}
