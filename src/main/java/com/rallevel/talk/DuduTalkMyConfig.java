package com.rallevel.talk;

/**
 * Server and IM settings read by the talk module; all fields except PORT and SEND_IP are non-final
 * and can be changed at runtime.
 */
public class DuduTalkMyConfig {

    public static String SECRET_KEY = "YOUR_SECRET_KEY";

    public static String APP_HOST = "https://talk-api.example/";

    public static String PIN = "sha256/rhT8atRK++nA95RypRmkwOeeMQ1YKfTP/yh0GVfc0hE=";

    public static String RONGIM_APPKEY = "YOUR_RONGIM_APPKEY";

    public static final int PORT = 7777;

    public static final String SEND_IP = "203.0.113.2";




}
