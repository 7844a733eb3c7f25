/*
 * Immutable pairing of one Dudu button with one v0.2.0 action. ButtonEvent020 creates it, and
 * ButtonEventParser020 reads it to choose the DeviceMessage action.
 */
package com.rallevel.talk.bluetooth.button.device.dudu.v0_2_0;

import com.rallevel.talk.bluetooth.button.device.base.ISingleDeviceButtonEvent;
import com.rallevel.talk.bluetooth.button.device.dudu.DuduDeviceButton;

public class V020SingleDeviceButtonEvent implements ISingleDeviceButtonEvent<DuduDeviceButton,V020DeviceButtonAction> {

    private final DuduDeviceButton button;
    private final V020DeviceButtonAction action;

    public V020SingleDeviceButtonEvent(DuduDeviceButton button, V020DeviceButtonAction action) {
        this.button = button;
        this.action = action;
    }


    @Override
    public DuduDeviceButton getButton() {
        return button;
    }

    @Override
    public V020DeviceButtonAction getButtonAction() {
        return action;
    }

    @Override
    public String getEventString() {
        // Joins both labels in brackets, for example a button with CLICK gives "[<button label>
        // 单击]". Neither field is null-checked, so a null button or action throws
        // NullPointerException here.
        return  "[" + button.getButtonDesc() + " " + action.getButtonActionDesc() + "]";
    }
}
