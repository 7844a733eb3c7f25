/*
 * Takes raw bytes and a timestamp in onEvent, reports to the set DeviceMessage listener, maps
 * buttons, and is released when done.
 */
package com.rallevel.talk.bluetooth.button.base;

import com.rallevel.talk.bluetooth.message.DeviceMessage;

import io.reactivex.functions.Consumer;

public interface IButtonEventParser extends IDeviceToLogicButtonMapper {

    void setOnDeviceMessageListener(Consumer<DeviceMessage> listener);

    void onEvent(byte[] data, long timestamp);

    void release();

}
