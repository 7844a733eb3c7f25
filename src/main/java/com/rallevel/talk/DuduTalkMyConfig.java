package com.rallevel.talk;

/**
 * Server and IM settings read by the talk module; all fields except PORT are non-final and can be
 * changed at runtime, so a host can point the module at its own server and voice relay.
 */
public class DuduTalkMyConfig {

    public static String SECRET_KEY = "YOUR_SECRET_KEY";

    public static String APP_HOST = "https://talk-api.example/";

    public static String PIN = "sha256/rhT8atRK++nA95RypRmkwOeeMQ1YKfTP/yh0GVfc0hE=";

    public static String RONGIM_APPKEY = "YOUR_RONGIM_APPKEY";

    public static final int PORT = 7777;

    public static String SEND_IP = "203.0.113.2";




}
