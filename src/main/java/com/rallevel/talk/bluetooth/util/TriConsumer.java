/*
 * Declares a three-argument consumer that may throw, run through FunctionsUtil.tryTriConsume.
 */
package com.rallevel.talk.bluetooth.util;

/**
 * 简单函数接口，接收三个参数
 */
public interface TriConsumer<T1, T2, T3> {

    void accept(T1 t1, T2 t2, T3 t3) throws Exception;
}
