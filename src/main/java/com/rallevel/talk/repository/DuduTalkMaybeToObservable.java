/*
 * Function for flatMapObservable that turns a value into a one-item Observable, or into a
 * NullPointerException error when the value is null.
 */
package com.rallevel.talk.repository;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;

public class DuduTalkMaybeToObservable<T> implements Function<T, ObservableSource<? extends T>> {

    @Override
    public ObservableSource<? extends T> apply(@NonNull T t) {
        if (t == null) {
            return Observable.error(NullPointerException::new);
        }

        return Observable.just(t);
    }
}
