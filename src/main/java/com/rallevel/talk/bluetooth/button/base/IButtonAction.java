/*
 * Action contract: an integer action type code and a readable description.
 */
package com.rallevel.talk.bluetooth.button.base;

public interface IButtonAction {

    int getButtonActionType();

    String getButtonActionDesc();

}
