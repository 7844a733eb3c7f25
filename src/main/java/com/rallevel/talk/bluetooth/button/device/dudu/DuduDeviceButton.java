/*
 * Enumerates five device buttons with their numeric type codes and Chinese descriptions, and maps
 * a received byte to a button.
 */
package com.rallevel.talk.bluetooth.button.device.dudu;

import com.rallevel.talk.bluetooth.button.device.base.IDeviceButton;

public enum DuduDeviceButton implements IDeviceButton {

    MAIN(4, "主按键"),
    SECOND(3, "次按键"),
    SLIDER_UP(2, "滑块键.上"),
    SLIDER_DOWN(1, "滑块键.下"),
    SLIDER_MIDDLE(5, "滑块键.中"),
    ;

    private final int buttonType;
    private final String buttonDesc;

    private DuduDeviceButton(int buttonType, String buttonDesc) {
        this.buttonType = buttonType;
        this.buttonDesc = buttonDesc;
    }

    @Override
    public int getButtonType() {
        return buttonType;
    }

    @Override
    public String getButtonDesc() {
        return buttonDesc;
    }

    /**
     * Only the values 1 to 4 are accepted; any other value, 5 among them, throws
     * IllegalArgumentException.
     */
    public static DuduDeviceButton parse(byte value) {
        switch (value) {
            case 1:
                return SLIDER_DOWN;
            case 2:
                return SLIDER_UP;
            case 3:
                return SECOND;
            case 4:
                return MAIN;
        }
        throw new IllegalArgumentException();//input parameter error
    }

}
