/*
 * Lists the four actions a v0.2.0 frame can report, each with a numeric type and a Chinese label.
 */
package com.rallevel.talk.bluetooth.button.device.dudu.v0_2_0;

import com.rallevel.talk.bluetooth.button.device.base.IDeviceButtonAction;

/**
 * ButtonEvent020 selects a constant by ordinal as code minus one, so the declaration order must
 * keep type equal to ordinal plus one.
 */
public enum V020DeviceButtonAction implements IDeviceButtonAction {
    CLICK(1, "单击"),
    DOUBLE_CLICK(2, "双击"),
    LONG_PRESS(3, "长按"),
    LONG_PRESS_END(4, "长按抬起");

    private final int type;
    private final String desc;

    V020DeviceButtonAction(int type,String desc){
        this.type = type;
        this.desc = desc;
    }


    @Override
    public int getButtonActionType() {
        return type;
    }

    @Override
    public String getButtonActionDesc() {
        return desc;
    }
}
