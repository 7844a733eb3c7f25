/*
 * Runs callbacks so that neither a null callback nor a thrown exception reaches the caller. Each
 * helper skips a null target, catches the failure, and either logs it or hands it to an error
 * consumer. The action runners forward errors to tryConsume, which only logs if the error consumer
 * itself throws, so failures never propagate. The value-returning variants give null both for a
 * null function and for a failure.
 */
package com.rallevel.talk.bluetooth.util;

import android.util.Log;

import io.reactivex.functions.Action;
import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import kotlin.Unit;

/**
 * 安全运行代码块/变量
 */
public class FunctionsUtil {

    private static String TAG = "FunctionsUtil";

    /**
     * Catches Throwable, so Errors raised by the Kotlin lambda also go to errorConsumer, whereas
     * the Action overloads catch only Exception.
     */
    public static void tryRun(kotlin.jvm.functions.Function0<Unit> action, Consumer<Throwable> errorConsumer) {
        try {
            if (action != null) {
                action.invoke();
            }
        } catch (Throwable e) {
            tryConsume(errorConsumer, e);
        }
    }

    /**
     * With no error consumer, a failure is dropped without even being logged.
     */
    public static void tryRun(Action action) {
        tryRun(action, null);
    }

    public static void tryRun(Action action, Consumer<Throwable> consumer) {
        try {
            if (action != null) {
                action.run();
            }
        } catch (Exception e) {
            tryConsume(consumer, e);
        }
    }

    /**
     * A null consumer does nothing; an exception from the consumer itself is logged by its
     * toString only, without a stack trace.
     */
    public static <T> void tryConsume(Consumer<T> consumer, T t) {
        try {
            if (consumer != null) {
                consumer.accept(t);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    public static <N, M> void tryBiConsume(BiConsumer<N, M> biConsumer, N n, M m) {
        try {
            if (biConsumer != null) {
                biConsumer.accept(n, m);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }


    public static <T1, T2, T3> void tryTriConsume(TriConsumer<T1, T2, T3> triConsumer, T1 t1, T2 t2, T3 t3) {
        try {
            if (triConsumer != null) {
                triConsumer.accept(t1, t2, t3);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Returns null for a null function, a thrown exception, or a function that itself returns
     * null, so callers cannot tell these cases apart.
     */
    public static <T, R> R tryFunction(Function<T, R> function, T t) {
        try {
            if (function != null) {
                return function.apply(t);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return null;
    }

    /**
     * Same null-on-failure contract as the Function overload, for a supplier that takes no input.
     */
    public static <R> R tryFunction(Function0<R> function) {
        try {
            if (function != null) {
                return function.apply();
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return null;
    }
}
