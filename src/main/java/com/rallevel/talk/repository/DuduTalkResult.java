package com.rallevel.talk.repository;

/**
 * A result envelope that also carries data; DuduTalkApiResponseUnwrapper hands data on.
 */
public class DuduTalkResult<K> extends DuduTalkBaseApiResponse {

    /**
     * Null when the reply has no data field, even if result is 0.
     */
    public K data;
}
