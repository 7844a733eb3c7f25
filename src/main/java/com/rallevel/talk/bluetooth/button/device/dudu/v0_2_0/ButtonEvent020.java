/*
 * Decodes one raw v0.2.0 frame into a one-element list that pairs the button with its action. The
 * base class receives the bytes and timestamp, and this subclass supplies only the byte decoding.
 */
package com.rallevel.talk.bluetooth.button.device.dudu.v0_2_0;

import com.rallevel.talk.bluetooth.button.device.dudu.BaseDuduButtonEvent;
import com.rallevel.talk.bluetooth.button.device.dudu.DuduDeviceButton;

import java.util.ArrayList;
import java.util.List;

public class ButtonEvent020 extends BaseDuduButtonEvent<V020DeviceButtonAction,V020SingleDeviceButtonEvent> {

    public ButtonEvent020(byte[] data,long timeStamp) {
        super(data,timeStamp);
    }



    @Override
    protected List<V020SingleDeviceButtonEvent> parseEvents(byte[] data) {
        List<V020SingleDeviceButtonEvent> result = new ArrayList<>();
        // Byte 5 names the button, and byte 6 holds a 1-based action code. A frame shorter than 7
        // bytes throws ArrayIndexOutOfBoundsException here.
        DuduDeviceButton duduDeviceButton = DuduDeviceButton.parse(data[5]);
        // Picks the constant by position, so code 1 gives CLICK (index 0) and code 4 gives
        // LONG_PRESS_END. Any code outside 1..4 throws ArrayIndexOutOfBoundsException.
        V020DeviceButtonAction action = V020DeviceButtonAction.values()[data[6]-1];
        result.add(new V020SingleDeviceButtonEvent(duduDeviceButton, action));

        return result;
    }


}
