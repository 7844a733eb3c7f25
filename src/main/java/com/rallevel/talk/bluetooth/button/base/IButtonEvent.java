/*
 * Event holding a list of single events, each typed by button and action.
 */
package com.rallevel.talk.bluetooth.button.base;

import java.util.List;

public interface IButtonEvent<B extends IButton, A extends IButtonAction, E extends ISingleButtonEvent<B,A>> {

    List<E> getEvents();

}
