/*
 * Parses one HTTP response body with a Gson adapter and requires that the whole document was
 * consumed. It tells the listener about results whose success() is false. Any failure while
 * reading is logged and turned into a null result instead of an exception.
 */
package com.rallevel.talk.repository;

import android.util.Log;

import com.rallevel.talk.DuduTalkMyContact;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Converter;

final class DuduTalkGsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {

    private final Gson gson;
    private final TypeAdapter<T> adapter;
    /**
     * Not final: the two-argument constructor leaves it null, and setOnResponseFailedListener may
     * set it later.
     */
    private DuduTalkOnResponseFailedListener listener;

    DuduTalkGsonResponseBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    DuduTalkGsonResponseBodyConverter(Gson gson, TypeAdapter<T> adapter, DuduTalkOnResponseFailedListener listener) {
        this.gson = gson;
        this.adapter = adapter;
        this.listener = listener;
    }

    @Override
    public T convert(ResponseBody value) throws IOException {
        JsonReader jsonReader = gson.newJsonReader(value.charStream());
        T result = null;
        try {
            result = adapter.read(jsonReader);
            // Rejects trailing content, for example a second JSON object after the first.
            if (jsonReader.peek() != JsonToken.END_DOCUMENT) {
                throw new JsonIOException("JSON document was not fully consumed.");
            }
            // Only DuduTalkBaseApiResponse instances are checked; the parsed value is still
            // returned after the listener runs.
            if (listener != null && result instanceof DuduTalkBaseApiResponse) {
                if (!((DuduTalkBaseApiResponse) result).success()) {
                    listener.onFailed(((DuduTalkBaseApiResponse) result).result, ((DuduTalkBaseApiResponse) result).msg);
                }
            }

        } catch (Exception e) {
            // Every exception ends here and yields null, including the trailing-content check
            // above and anything thrown by the listener.
            Log.d(DuduTalkMyContact.LOG_TAG, "GsonResponse " + e.toString());
            return null;
        } finally {
            // The body is closed on every path, including the null return.
            value.close();
        }
        return result;
    }

    public void setOnResponseFailedListener(DuduTalkOnResponseFailedListener listener) {
        this.listener = listener;
    }
}
