/*
 * Mutable static fields shared across the app. DeviceUpdateDialog reads address as the target of
 * its firmware update.
 */
package com.rallevel.talk.util;

public class DuduTalkDeviceBindStatusUtil {

    public static String address = "dudu";
    public static String name = "dudu";

    public static int status = 0;
    public static int power;

    public static long connectTime;

    public static long disconnectTime;

    public static boolean isOTA;

    public static boolean isAutoConnect;
}
