/*
 * Turns strings or resource ids into URIs that Fresco can load.
 */
package com.rallevel.talk.util;

import android.net.Uri;
import android.text.TextUtils;

import com.facebook.common.util.UriUtil;

import java.io.File;

public class DuduTalkUriUtil {

    public static Uri parse(String url) {
        Uri uri = null;
        if (!TextUtils.isEmpty(url)) {
            if (url.toLowerCase().startsWith("http")) {
                uri = Uri.parse(url);
            } else if (url.startsWith("/")) {
                uri = UriUtil.getUriForFile(new File(url));
            } else if (url.startsWith("res") || url.startsWith("file://")) {
                uri = Uri.parse(url);
            }
        }
        return uri;
    }

    /**
     * Builds a resource URI from a resource id.
     */
    public static Uri parse(int res) {
        return UriUtil.getUriForResourceId(res);
    }
}
