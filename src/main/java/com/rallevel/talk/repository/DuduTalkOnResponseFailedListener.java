/*
 * Receives the result code and message of each unsuccessful parsed response.
 */
package com.rallevel.talk.repository;

public interface DuduTalkOnResponseFailedListener {
    // code 返回码
    void onFailed(int code, String message);
}
