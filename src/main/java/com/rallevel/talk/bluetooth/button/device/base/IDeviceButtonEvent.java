/*
 * Narrows IButtonEvent so that the button, action and single-event types are all device-side.
 */
package com.rallevel.talk.bluetooth.button.device.base;

import com.rallevel.talk.bluetooth.button.base.IButtonEvent;

public interface IDeviceButtonEvent<B extends IDeviceButton, A extends IDeviceButtonAction,E extends ISingleDeviceButtonEvent<B,A>> extends IButtonEvent<B,A,E> {
}
