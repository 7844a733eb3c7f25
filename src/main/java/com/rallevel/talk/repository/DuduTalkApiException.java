/*
 * Checked exception that carries a server result code and message; the message is kept in msg, so
 * getMessage() stays null.
 */
package com.rallevel.talk.repository;

public final class DuduTalkApiException extends Exception {

    private final String msg;
    private final int result;

    public DuduTalkApiException(String msg, int result) {
        this.msg = msg;
        this.result = result;
    }

    public String getMsg() {
        return msg;
    }

    public int getResult() {
        return result;
    }
}
