package com.rallevel.talk.repository;

import io.reactivex.Completable;

/**
 * The API's result envelope {"result":int,"msg":String}; result 0 means success.
 */
public class DuduTalkBaseApiResponse {

    /**
     * Gson leaves it 0 when the reply has no result field, and success() reads that as success.
     */
    public int result;
    public String msg;

    public boolean success() {
        return result == 0;
    }

    /**
     * Completes on success, else fails with a DuduTalkApiException carrying msg and result.
     */
    public Completable toCompletable() {
        if (success()) {
            return Completable.complete();
        }
        return Completable.error(new DuduTalkApiException(msg, result));
    }
}
