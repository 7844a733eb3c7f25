/*
 * Package-private contract that turns a device-specific button into a LogicButton.
 */
package com.rallevel.talk.bluetooth.button.base;

import com.rallevel.talk.bluetooth.button.device.base.IDeviceButton;
import com.rallevel.talk.bluetooth.button.logic.LogicButton;

interface IDeviceToLogicButtonMapper {

    LogicButton map(IDeviceButton button);

}
