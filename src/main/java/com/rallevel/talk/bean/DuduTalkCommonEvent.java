/*
 * Carries one message string, set in the constructor and publicly writable afterwards.
 */
package com.rallevel.talk.bean;

public class DuduTalkCommonEvent {
    public DuduTalkCommonEvent(String msg) {
        this.msg = msg;
    }

    public String msg;
}
