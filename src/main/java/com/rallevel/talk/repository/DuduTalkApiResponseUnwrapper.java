/*
 * Turns a Maybe of a DuduTalkResult into a Maybe of its data. Callers see either the payload or a
 * DuduTalkApiException built from the result's msg and code.
 */
package com.rallevel.talk.repository;

import android.util.Log;

import com.rallevel.talk.DuduTalkMyContact;

import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.MaybeTransformer;
import io.reactivex.annotations.NonNull;
import io.reactivex.internal.operators.maybe.MaybeError;

public class DuduTalkApiResponseUnwrapper<K> {

    public static final String NULL_DATA_RETURNED = Integer.toHexString(32769);

    @NonNull
    public MaybeTransformer<DuduTalkResult<K>, K> unwrapApiResponse() {
        return new MaybeTransformer<DuduTalkResult<K>,K>() {

            @Override
            public MaybeSource<K> apply(@NonNull Maybe<DuduTalkResult<K>> upstream) {
                // flatMap lets each response choose its own outcome: an error Maybe for a failed
                // result, or the data for a successful one. A successful result whose data is null
                // still ends in an error, because Maybe.just rejects null.
                return upstream.flatMap(duduTalkResult -> {
                    if (!duduTalkResult.success()) {
                        Log.e(DuduTalkMyContact.LOG_TAG, "response MaybeError " + duduTalkResult.result + "  " + duduTalkResult.msg);
                        return new MaybeError<>(new DuduTalkApiException(duduTalkResult.msg, duduTalkResult.result));
                    } else {
                        return Maybe.just(duduTalkResult.data);
                    }
                });
            }
        };
    }
}
