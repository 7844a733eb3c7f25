/*
 * Process-wide holder of the Retrofit client and of request signing. The client is built lazily on
 * the first getter call, with 30-second timeouts, header and logging interceptors, a Gson
 * converter tied to the failure listener, and an RxJava2 adapter on the io scheduler. An https
 * host matching APP_HOST gets a pinned certificate. The wrap methods add the common parameters to
 * a map and then a sign computed over it, in that order; the RequestBody variants convert the
 * result into text/plain parts.
 */
package com.rallevel.talk.repository;

import android.net.Uri;
import android.util.ArrayMap;
import android.util.Log;

import com.rallevel.talk.DuduTalkMyConfig;
import com.rallevel.talk.DuduTalkMyContact;
import com.rallevel.talk.util.DuduTalkParamsUtil;
import com.rallevel.talk.util.DuduTalkSignUtil;

import io.reactivex.schedulers.Schedulers;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.CertificatePinner;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public class DuduTalkNetworkRepository {

    private static final MediaType TEXT_TYPE = MediaType.parse("text/plain");

    /**
     * Public and not final; every repository reaches the client through this field.
     */
    public static DuduTalkNetworkRepository instance = new DuduTalkNetworkRepository();

    private Retrofit retrofit;
    private Retrofit stRetrofit;
    /**
     * A no-op default. The converter factory keeps the listener passed at init(), so reassigning
     * this field later does not reach converters that were already built.
     */
    private  DuduTalkOnResponseFailedListener  listener = (result, msg) -> {};

    private DuduTalkNetworkRepository() {
    }

    /**
     * Builds the client for APP_HOST; stRetrofit is the same client.
     */
    public void init() {
        // Not synchronized itself; the synchronized getters guard the lazy call. Each call builds
        // a fresh client and replaces both fields.
        String host = DuduTalkMyConfig.APP_HOST;
        OkHttpClient okHttpClient = buildOkHttpClient(host);
        retrofit = new Retrofit.Builder()
                .baseUrl(host)
                .addConverterFactory(DuduTalkGsonConveterFactory.create(listener))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .client(okHttpClient)
                .build();
        stRetrofit = retrofit;
    }

    private OkHttpClient buildOkHttpClient(String host) {
        try {
            // Application interceptors run in the order they are added, so the logger sees the
            // headers added by the header interceptor.
            OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder()
                    .readTimeout(30000, TimeUnit.MILLISECONDS)
                    .writeTimeout(30000, TimeUnit.MILLISECONDS)
                    .connectTimeout(30000, TimeUnit.MILLISECONDS)
                    .addInterceptor(new DuduTalkHeaderInterceptor())
                    .addInterceptor(new DuduTalkLoggerIntercept());

            if (host.toLowerCase().startsWith("https")) {
                Uri targetUri = Uri.parse(host);
                Uri uri = Uri.parse(DuduTalkMyConfig.APP_HOST);
                // Pin the certificate for the configured app host; other hosts use the platform's default trust managers
                if (uri.getHost() != null && uri.getHost().equals(targetUri.getHost())) {
                    Log.d(DuduTalkMyContact.LOG_TAG, "NetworkRepository add certificatePinner");
                    // Pins connections to that host name to the configured pin; the handshake
                    // fails if no certificate in the chain matches.
                    okHttpBuilder.certificatePinner(new CertificatePinner.Builder()
                            .add(targetUri.getHost(), DuduTalkMyConfig.PIN)
                            .build());
                } else {
                    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    // A null key store makes the factory use the platform's default trusted
                    // certificates.
                    trustManagerFactory.init((KeyStore) null);
                    TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                    SSLContext sslcontext = SSLContext.getInstance("TLS");
                    sslcontext.init(null, trustManagers, new SecureRandom());
                    // The first trust manager is cast to X509TrustManager, because OkHttp needs
                    // one alongside the socket factory.
                    okHttpBuilder.sslSocketFactory(sslcontext.getSocketFactory(), (X509TrustManager) trustManagers[0]);
                }
            }
            return okHttpBuilder.build();
        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
            // Security setup failures are rethrown unchecked, so init() and the getters fail with
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Mutates and returns the caller's map. Common parameters overwrite keys with the same name,
     * then the sign is computed over everything present and stored under sign. Call it once per
     * map; a second call would sign a map that already holds the previous sign.
     */
    public Map<String, String> wrapParams(Map<String, String> params) {
        Map<String, String> generalParams = DuduTalkParamsUtil.getGeneralParams();
        for (Map.Entry<String, String> entry : generalParams.entrySet()) {
            params.put(entry.getKey(), entry.getValue());
        }
        String sign = DuduTalkSignUtil.calSign(params, DuduTalkMyConfig.SECRET_KEY);
        params.put("sign", sign);
        return params;
    }

    public Map<String, RequestBody> wrapParams() {
        // Starting from an empty map yields only the common parameters plus the sign, each sent as
        // a text/plain body.
        Map<String, String> generalParams = wrapParams(new ArrayMap<>());
        ArrayMap<String, RequestBody> map = new ArrayMap<>();
        for (Map.Entry<String, String> item : generalParams.entrySet()) {
            map.put(item.getKey(), RequestBody.create(TEXT_TYPE, item.getValue()));
        }
        return map;
    }

    public Map<String, RequestBody> generateRequestBodyMap(Map<String, Object> params) {
        Map<String, Object> map = wrapParamAll(params);
        ArrayMap<String, RequestBody> arrayMap = new ArrayMap<>();
        for (Map.Entry<String, Object> item : map.entrySet()) {
            // Every value must be a String, or this cast throws ClassCastException. The common
            // parameters and the sign are Strings; caller-supplied values must be too.
            String value = (String) item.getValue();
            arrayMap.put(item.getKey(), RequestBody.create(TEXT_TYPE, value));
        }
        return arrayMap;
    }

    public synchronized Retrofit getStRetrofit() {
        // Synchronized on the instance, so concurrent first calls build the client once; init()
        // sets both fields, so either getter initializes both.
        if (stRetrofit == null) {
            init();
        }
        return stRetrofit;
    }

    public synchronized Retrofit getRetrofit() {
        if (retrofit == null) {
            init();
        }
        return retrofit;
    }

    public Map<String, Object> wrapParamAll(Map<String, Object> params) {
        Map<String, String> generalParams = DuduTalkParamsUtil.getGeneralParams();
        for (Map.Entry<String, String> entry : generalParams.entrySet()) {
            params.put(entry.getKey(), entry.getValue());
        }
        // Same order as wrapParams, but signed with calSignIM over Object values.
        String sign = DuduTalkSignUtil.calSignIM(params, DuduTalkMyConfig.SECRET_KEY);
        params.put("sign", sign);
        return params;
    }

}
