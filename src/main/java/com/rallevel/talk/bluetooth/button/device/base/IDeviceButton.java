/*
 * Marker for buttons of a physical device; it adds nothing to IButton.
 */
package com.rallevel.talk.bluetooth.button.device.base;

import com.rallevel.talk.bluetooth.button.base.IButton;

public interface IDeviceButton extends IButton {
}
