/*
 * Holds one button paired with the action performed on it, renders the pair as a readable line,
 * and tests it against an expected pair.
 */
package com.rallevel.talk.bluetooth.message;

import com.rallevel.talk.bluetooth.button.logic.LogicButton;

import java.io.Serializable;

public class DeviceMessage implements Serializable {

    private LogicButton deviceButton;
    private DeviceAction deviceAction;

    public DeviceMessage(LogicButton deviceButton, DeviceAction deviceAction) {
        this.deviceButton = deviceButton;
        this.deviceAction = deviceAction;
    }

    public void setDeviceAction(DeviceAction deviceAction) {
        this.deviceAction = deviceAction;
    }

    public void setDeviceButton(LogicButton deviceButton) {
        this.deviceButton = deviceButton;
    }

    public DeviceAction getDeviceAction() {
        return deviceAction;
    }

    public LogicButton getDeviceButton() {
        return deviceButton;
    }

    @Override
    public String toString() {
        // Joins the button's Chinese description and the action message with a space; both fields
        // must be non-null when this runs.
        return deviceButton.getButtonDesc() + " " + deviceAction.getMsg();
    }

    /**
     * Compares both fields by reference, which is exact for the LogicButton enum; true only when
     * button and action both match the arguments.
     */
    public boolean check(LogicButton logicButton, DeviceAction deviceAction) {
        return deviceButton == logicButton && this.deviceAction == deviceAction;
    }
}
