/*
 * Immutable pairing of one YK2 button with one action. YYunYk2ButtonEvent creates it, and
 * YYunYk2ButtonEventParser reads it.
 */
package com.rallevel.talk.bluetooth.button.device.yyun.yk2;

import com.rallevel.talk.bluetooth.button.device.base.ISingleDeviceButtonEvent;

public class YYunYk2SingleDeviceButtonEvent implements ISingleDeviceButtonEvent<YYunYk2DeviceButton, YYunYk2DeviceButtonAction> {
    private final YYunYk2DeviceButton button;
    private final YYunYk2DeviceButtonAction action;

    public YYunYk2SingleDeviceButtonEvent(YYunYk2DeviceButton button, YYunYk2DeviceButtonAction action) {
        this.button = button;
        this.action = action;
    }

    @Override
    public YYunYk2DeviceButton getButton() {
        return button;
    }

    @Override
    public YYunYk2DeviceButtonAction getButtonAction() {
        return action;
    }


    @Override
    public String getEventString() {
        // Joins both labels in brackets, for example MAIN with LONG_PRESS_3S gives "[主按键 长按]",
        // which is the same text as for LONG_PRESS_1S.
        return "[" + button.getButtonDesc() + " " + action.getButtonActionDesc() + "]";
    }
}
