/*
 * Completable observer that forwards completion and errors to optional callbacks given at
 * construction; as a DisposableCompletableObserver, it can be disposed to stop receiving them.
 */
package com.rallevel.talk.repository;

import com.rallevel.talk.bluetooth.util.FunctionsUtil;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableCompletableObserver;

public class DuduTalkSimpleDisposableCompletableObserver extends DisposableCompletableObserver {

    /**
     * Either callback may be null, since the shorter constructors pass null, and is handed as is
     * to FunctionsUtil.
     */
    private Action onComplete;
    private Consumer<Throwable> onError;

    public DuduTalkSimpleDisposableCompletableObserver() {
        this(null, null);
    }

    public DuduTalkSimpleDisposableCompletableObserver(Action onComplete) {
        this(onComplete, null);
    }

    public DuduTalkSimpleDisposableCompletableObserver(Action onComplete, Consumer<Throwable> onError) {
        this.onComplete = onComplete;
        this.onError = onError;
    }

    @Override
    public void onComplete() {
        FunctionsUtil.tryRun(onComplete);
    }

    @Override
    public void onError(@NonNull Throwable e) {
        FunctionsUtil.tryConsume(onError, e);
    }
}
