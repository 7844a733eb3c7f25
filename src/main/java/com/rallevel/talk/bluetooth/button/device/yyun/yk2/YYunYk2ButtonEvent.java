/*
 * Decodes a 5-byte YK2 frame into a list of button events. The constructor rejects any array that
 * is not exactly 5 bytes. It then scans bytes 0 to 3, where the byte's index chooses the action
 * and each set bit chooses a button through the mask in YYunYk2DeviceButton. The result can hold
 * several events or none.
 */
package com.rallevel.talk.bluetooth.button.device.yyun.yk2;

import com.rallevel.talk.bluetooth.button.device.base.IDeviceButtonEvent;

import java.util.ArrayList;
import java.util.List;

public class YYunYk2ButtonEvent
        implements IDeviceButtonEvent<YYunYk2DeviceButton, YYunYk2DeviceButtonAction, YYunYk2SingleDeviceButtonEvent> {


    private final List<YYunYk2SingleDeviceButtonEvent> eventList;

    public YYunYk2ButtonEvent(byte[] data,long timeStamp) {
        // A null or wrongly sized frame throws IllegalArgumentException to whoever constructs the
        // event, which is YYunYk2ButtonEventParser.onEvent.
        if (!checkData(data)) {
            throw new IllegalArgumentException();
        }
        eventList = parseDeviceButtonEvent(data);
    }

    /**
     * check data
     *
     * @param data raw data.
     * @return true if data is non-null and 5 bytes long.
     */
    protected boolean checkData(byte[] data) {
        return data != null && data.length == 5;
    }

    @Override
    public List<YYunYk2SingleDeviceButtonEvent> getEvents() {
        return eventList;
    }


    /**
     * parse data to DeviceButtonEvent
     *
     * @param data 5byte data.
     * @return device button event.
     */
    protected List<YYunYk2SingleDeviceButtonEvent> parseDeviceButtonEvent(byte[] data) {
        List<YYunYk2SingleDeviceButtonEvent> result = new ArrayList<>();

        /**
         * parse byte 0-3's value.
         * for each bit's value(0:false,1:true),if true,parse button event.
         * for each button event,set event type by byte index.
         */


        // parse event by sequence.
        YYunYk2DeviceButton[] deviceButtons = new YYunYk2DeviceButton[]{YYunYk2DeviceButton.MAIN,
                YYunYk2DeviceButton.UP,
                YYunYk2DeviceButton.DOWN,
                YYunYk2DeviceButton.VOLUME_UP,
                YYunYk2DeviceButton.VOLUME_DOWN};

        // Position matches byte index: byte 0 means click, byte 1 double click, byte 2 the
        // 1-second long press, and byte 3 the 3-second long press.
        YYunYk2DeviceButtonAction[] deviceButtonActions = new YYunYk2DeviceButtonAction[]{
                YYunYk2DeviceButtonAction.CLICK,
                YYunYk2DeviceButtonAction.DOUBLE_CLICK,
                YYunYk2DeviceButtonAction.LONG_PRESS_1S,
                YYunYk2DeviceButtonAction.LONG_PRESS_3S
        };


        // The bound i < 4 keeps i inside deviceButtonActions, and byte 4 is never scanned.
        for (int i = 0; i < data.length && i < 4; i++) {
            byte dataByte = data[i];

            // Results are ordered by byte first, then by button in the order MAIN, UP, DOWN,
            // VOLUME_UP, VOLUME_DOWN. For example, byte 0 = 0x03 sets masks 0b10 and 0b01, giving
            // CLICK for MAIN and then CLICK for UP. The parser forwards only the first of these.
            for (int j = 0; j < deviceButtons.length; j++) {
                YYunYk2DeviceButton deviceButton = deviceButtons[j];
                YYunYk2SingleDeviceButtonEvent singleEvent = parseEvent(dataByte, deviceButton, deviceButtonActions[i]);
                if (singleEvent != null) {
                    result.add(singleEvent);
                }
            }
        }


        return result;
    }


    private YYunYk2SingleDeviceButtonEvent parseEvent(byte dataByte, YYunYk2DeviceButton deviceButton, YYunYk2DeviceButtonAction deviceButtonAction) {
        // The byte is sign-extended to int, but every mask is at most 0b10000, so only the low
        // five bits decide.
        if ((dataByte & deviceButton.getButtonType()) == 0) {
            return null;
        }

        return new YYunYk2SingleDeviceButtonEvent(deviceButton, deviceButtonAction);
    }


}
