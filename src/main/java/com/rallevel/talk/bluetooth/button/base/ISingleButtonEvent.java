/*
 * One button event: its button, its action and a text form.
 */
package com.rallevel.talk.bluetooth.button.base;

public interface ISingleButtonEvent<B extends IButton, A extends IButtonAction> {

    B getButton();

    A getButtonAction();

    String getEventString();
}
