/*
 * Builds a fresh map of request parameters on every call.
 */
package com.rallevel.talk.util;

import android.text.TextUtils;
import android.util.ArrayMap;

import com.rallevel.talk.DuduTalkMyContact;

import java.util.Map;

public class DuduTalkParamsUtil {

    public static Map<String, String> getGeneralParams() {
        Map<String, String> map = new ArrayMap<>();
        // appId and token are added only when they are non-empty. timestamp, in epoch
        // milliseconds, is always present.
        if (!TextUtils.isEmpty(DuduTalkMyContact.appId)) {
            map.put("appId", DuduTalkMyContact.appId);
        }
        if (!TextUtils.isEmpty(DuduTalkMyContact.token)) {
            map.put("token", DuduTalkMyContact.token);
        }
        map.put("timestamp", String.valueOf(System.currentTimeMillis()));
        return map;
    }

}
