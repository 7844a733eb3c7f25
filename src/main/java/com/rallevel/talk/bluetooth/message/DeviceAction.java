package com.rallevel.talk.bluetooth.message;

/**
 * The action of a device button event; getMsg() is the text DeviceMessage.toString shows.
 */
public enum DeviceAction {
    /**
     * Reordering these constants changes their ordinal() values.
     */
    CLICK("单击"),
    DOUBLE_CLICK("双击"),
    LONG_PRESS("长按"),
    LONG_PRESS_END("长按结束");

    private final String msg;

    DeviceAction(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
