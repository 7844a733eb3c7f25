/*
 * Button contract: an integer type code and a readable description.
 */
package com.rallevel.talk.bluetooth.button.base;

public interface IButton {

    int getButtonType();

    String getButtonDesc();

}
