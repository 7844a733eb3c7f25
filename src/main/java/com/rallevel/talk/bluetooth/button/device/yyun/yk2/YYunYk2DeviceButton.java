/*
 * Names the five YK2 buttons, each with a one-bit mask and a Chinese label. YYunYk2ButtonEvent
 * tests the mask against each frame byte.
 */
package com.rallevel.talk.bluetooth.button.device.yyun.yk2;

import com.rallevel.talk.bluetooth.button.device.base.IDeviceButton;

public enum YYunYk2DeviceButton implements IDeviceButton {
	/**
	 * Each mask is a distinct single bit: UP 0x01, MAIN 0x02, DOWN 0x04, VOLUME_UP 0x08,
	 * VOLUME_DOWN 0x10. Because the bits do not overlap, several buttons can be set in one byte.
	 */
	MAIN(0b10,"主按键"),//按键
    UP(0b01,"上"),//上 
    DOWN(0b100,"下"),//下 
    VOLUME_UP(0b1000,"音量.上"),//音量+ 
    VOLUME_DOWN(0b10000,"音量.下");//音量-

    private final int buttonType;
    private final String buttonDesc;

    YYunYk2DeviceButton(int buttonType, String buttonDesc) {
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
}
