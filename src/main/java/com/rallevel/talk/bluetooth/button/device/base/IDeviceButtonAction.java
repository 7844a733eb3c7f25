/*
 * Marker for actions reported by a physical device.
 */
package com.rallevel.talk.bluetooth.button.device.base;

import com.rallevel.talk.bluetooth.button.base.IButtonAction;

public interface IDeviceButtonAction extends IButtonAction {
}
