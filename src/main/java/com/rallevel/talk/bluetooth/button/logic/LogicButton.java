/*
 * Enumerates five buttons, each with an integer code and a Chinese description, and turns a
 * received code byte back into a constant.
 */
package com.rallevel.talk.bluetooth.button.logic;

import com.rallevel.talk.bluetooth.button.base.IButton;

public enum LogicButton implements IButton {

    MAIN(4, "主按键"),
    SECOND(3, "次按键"),
    SLIDER_UP(2, "滑块键.上"),
    SLIDER_DOWN(1, "滑块键.下"),
    SLIDER_MIDDLE(5, "滑块键.中");

    private final int buttonType;

    private final String buttonDesc;

    LogicButton(int buttonType, String buttonDesc) {
        this.buttonType = buttonType;
        this.buttonDesc = buttonDesc;
    }

    /**
     * Maps raw byte codes 1 to 4 to their constants, so parse((byte) 0x04) yields MAIN; any other
     * byte throws IllegalArgumentException with no message, which callers must handle for
     * unexpected input.
     */
    public static LogicButton parse(byte buttonType) {
        switch (buttonType) {
            case 0x04:
                return MAIN;
            case 0x03:
                return SECOND;
            case 0x01:
                return SLIDER_DOWN;
            case 0x02:
                return SLIDER_UP;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public int getButtonType() {
        return buttonType;
    }

    @Override
    public String getButtonDesc() {
        return buttonDesc;
    }
}
