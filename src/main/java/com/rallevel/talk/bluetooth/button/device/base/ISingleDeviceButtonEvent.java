/*
 * Narrows ISingleButtonEvent to a device button and a device action.
 */
package com.rallevel.talk.bluetooth.button.device.base;

import com.rallevel.talk.bluetooth.button.base.ISingleButtonEvent;

public interface ISingleDeviceButtonEvent<B extends IDeviceButton, A extends IDeviceButtonAction> extends ISingleButtonEvent<B,A> {
}
