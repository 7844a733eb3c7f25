/*
 * OkHttp interceptor that logs each request (method, URL, headers, body text) before it is sent,
 * then logs the response code, message, elapsed milliseconds and body text. The response body is
 * fully buffered and read from a copy, so the returned response can still be read by the
 * converter.
 */
package com.rallevel.talk.repository;

import android.util.Log;

import com.rallevel.talk.DuduTalkMyContact;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

public class DuduTalkLoggerIntercept implements Interceptor {

    private final Charset UTF8 = StandardCharsets.UTF_8;

    @Override
    public Response intercept(Chain chain) throws IOException {
        // 获取请求
        Request request = chain.request();
        RequestBody requestBody = request.body();
        String content = null;
        if (requestBody != null) {
            // Writing the body into a separate buffer exposes its text without changing the
            // request that is sent on.
            Buffer requestBuffer = new Buffer();
            requestBody.writeTo(requestBuffer);
            Charset charset = UTF8;
            MediaType contentType = requestBody.contentType();
            if (contentType != null) {
                // The body's declared charset wins; without one, UTF-8 is used.
                charset = contentType.charset(charset);
            }
            content = requestBuffer.readString(charset);
        }
        String log = "==>> Request: \n" +
                "  method:" + request.method() + "\n" +
                "  url:" + request.url() + "\n" +
                "  headers:" + request.headers() +
                "  body:" + request.body() + "\n" +
                "  content:" + content + "\n";
        Log.d(DuduTalkMyContact.LOG_TAG, log);
        final long startNs = System.nanoTime();
        // 执行请求
        Response response = chain.proceed(request);
        // Measures the whole downstream call; for example, 1,500,000,000 elapsed nanoseconds is
        // logged as 1500.
        final long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);
        // 获取返回值
        String responseBodyString = null;
        if (response != null) {
            ResponseBody responseBody = response.body();
            BufferedSource source = responseBody.source();
            source.request(Long.MAX_VALUE); // Buffer the entire body.
            // This buffer belongs to the live source; only a clone is read below, so the bytes
            // stay available to the real consumer.
            Buffer buffer = source.buffer();
            Charset charset = UTF8;
            MediaType contentType = responseBody.contentType();
            if (contentType != null && contentType.type().equals("text")) {
                // If the declared charset is unsupported, the exception is printed and UTF-8 is
                // kept.
                try {
                    charset = contentType.charset(UTF8);
                } catch (final UnsupportedCharsetException e) {
                    e.printStackTrace();
                }
            }
            // 最终返回值
            responseBodyString = buffer.clone().readString(charset);
            String responseLog = "<<== Response:\n" +
                    "  code:" + response.code() + "\n" +
                    "  message:" + response.message() + "\n" +
                    "  duration:" + tookMs + "\n" +
                    "  url:" + request.url() + "\n" +
                    "  body:" + responseBodyString + "\n";
            Log.d(DuduTalkMyContact.LOG_TAG, responseLog);
        }
        return response;
    }

}
