package com.rallevel.talk.repository;

import android.text.TextUtils;

import com.rallevel.talk.DuduTalkMyContact;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the session token as a header once beforeJoin has set it; requests before that go without it.
 */
public class DuduTalkHeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        // A null or empty token sends no header rather than an empty one.
        if (!TextUtils.isEmpty(DuduTalkMyContact.token)) {
            // header() replaces any token header already present instead of adding a second.
            builder.header("token", DuduTalkMyContact.token);
        }
        return chain.proceed(builder.build());
    }
}
