/*
 * Lists the four YK2 actions with a numeric type and a Chinese label. The decoder picks them by
 * byte position and not by type.
 */
package com.rallevel.talk.bluetooth.button.device.yyun.yk2;

import com.rallevel.talk.bluetooth.button.device.base.IDeviceButtonAction;

public enum YYunYk2DeviceButtonAction implements IDeviceButtonAction {
    CLICK(0,"单击"),
    DOUBLE_CLICK(1,"双击"),
    LONG_PRESS_1S(2,"长按"),
    /**
     * Shares type 2 and its label with LONG_PRESS_1S, so only the constant itself separates the
     * two durations.
     */
    LONG_PRESS_3S(2,"长按");

    private final int type;
    private final String desc;

    YYunYk2DeviceButtonAction(int type, String desc) {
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
