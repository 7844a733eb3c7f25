/*
 * Builds an MD5 signature from parameter maps and an app secret.
 */
package com.rallevel.talk.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DuduTalkSignUtil {

    /**
     * Keys are sorted in String order, which is case-sensitive. Each pair is written as key=value&
     * and the secret is appended before hashing. For example {timestamp=5, appId=a} with secret s
     * hashes "appId=a&timestamp=5&s". A null value appears as "null", and an empty map hashes the
     * secret alone.
     */
    public static String calSign(Map<String, String> map, String appSecret) {
        List<String> list = new ArrayList<>();
        list.addAll(map.keySet());
        Collections.sort(list);
        StringBuilder sb = new StringBuilder();
        for (String key : list) {
            sb.append(key);
            sb.append("=");
            sb.append(map.get(key));
            sb.append("&");
        }
        sb.append(appSecret);
        return DuduTalkMD5Helper.getMD5(sb.toString());
    }
    /**
     * Works like calSign, but each value is turned into text by StringBuilder.append(Object).
     */
    public static String calSignIM(Map<String, Object> map, String appSecret) {
        List<String> list = new ArrayList<>();
        list.addAll(map.keySet());
        Collections.sort(list);
        StringBuilder sb = new StringBuilder();
        for (String key : list) {
            sb.append(key);
            sb.append("=");
            sb.append(map.get(key));
            sb.append("&");
        }
        sb.append(appSecret);
        return DuduTalkMD5Helper.getMD5(sb.toString());
    }

}
