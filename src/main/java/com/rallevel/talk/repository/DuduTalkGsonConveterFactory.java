/*
 * Retrofit converter factory that hands every type to Gson-backed converters. Response converters
 * also receive the optional failure listener, so failed API results can be reported while they are
 * parsed.
 */
package com.rallevel.talk.repository;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Objects;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Gson data conversion factory
 */
public class DuduTalkGsonConveterFactory extends Converter.Factory {

    private final Gson gson;
    /**
     * Null when built through either create overload without a listener; in that case response
     * converters report nothing.
     */
    private DuduTalkOnResponseFailedListener listener;

    public static DuduTalkGsonConveterFactory create() {
        return create(new Gson());
    }

    public static DuduTalkGsonConveterFactory create(Gson gson) {
        Objects.requireNonNull(gson, "gson == null");
        return new DuduTalkGsonConveterFactory(gson, null);
    }

    /**
     * Uses a default-configured Gson; the listener is shared by every response converter this
     * factory makes.
     */
    public static DuduTalkGsonConveterFactory create(DuduTalkOnResponseFailedListener listener) {
        Gson gson = new GsonBuilder().create();
        return new DuduTalkGsonConveterFactory(gson, listener);
    }

    private DuduTalkGsonConveterFactory(Gson gson, DuduTalkOnResponseFailedListener listener) {
        this.gson = gson;
        this.listener = listener;
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // A converter is returned for every type, so Retrofit never falls through to a later
        // converter factory for response bodies.
        TypeAdapter adapter = gson.getAdapter(TypeToken.get(type));
        return new DuduTalkGsonResponseBodyConverter<>(gson, adapter, listener);
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        TypeAdapter adapter = gson.getAdapter(TypeToken.get(type));
        return new DuduTalkGsonRequestBodyConverter<>(gson, adapter);
    }
}
