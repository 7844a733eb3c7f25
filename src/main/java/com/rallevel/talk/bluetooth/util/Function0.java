/*
 * Declares a no-argument supplier whose apply may throw checked exceptions, run through
 * FunctionsUtil.tryFunction.
 */
package com.rallevel.talk.bluetooth.util;

/**
 * 简单函数接口，无参返回
 */
public interface Function0<R> {

    R apply() throws Exception;
}
