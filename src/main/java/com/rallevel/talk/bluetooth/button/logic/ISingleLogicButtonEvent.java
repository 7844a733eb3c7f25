/*
 * Narrows the single button event type for this package without adding any members.
 */
package com.rallevel.talk.bluetooth.button.logic;

import com.rallevel.talk.bluetooth.button.base.ISingleButtonEvent;

public interface ISingleLogicButtonEvent extends ISingleButtonEvent {
}
