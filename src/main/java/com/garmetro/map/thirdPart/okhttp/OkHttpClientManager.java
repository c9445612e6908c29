/*
 * Owns the one shared OkHttpClient and a Handler on the main looper, both created once in the
 * private constructor behind getInstance. The client gets an in-memory cookie jar, a disk cache,
 * ServerHostnameVerifier, HostRewriteInterceptor and 15-second timeouts. The asynchronous execute
 * runs ResultCallback.onBefore, enqueues the call, and sorts each outcome into cancel, failure or
 * success. The send* helpers then post that outcome, followed by onAfter, to the main thread.
 * cancelTag cancels queued and running calls by request tag, and those calls come back through the
 * cancel path.
 */
package com.garmetro.map.thirdPart.okhttp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.thirdPart.okhttp.exception.CustomNetworkException;
import com.garmetro.map.utils.CKUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpClientManager {

    private static final String TAG = "OkHttpClientManager";
    private static final int TIMEOUT_SECONDS = 15;

    /**
     * Created lazily by getInstance; the client and Handler live as long as this instance.
     */
    private static OkHttpClientManager instance;
    private OkHttpClient client;
    private Handler delivery;

    private OkHttpClientManager() {

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .cookieJar(new CookieJar() {

                    // Keyed by the full HttpUrl, so cookies saved from one response come back only
                    // for a request with an equal URL, and a later response for that URL replaces
                    // the whole list; nothing is persisted.
                    final HashMap<HttpUrl, List<Cookie>> cookieStore = new HashMap<>();

                    @Override
                    public final void saveFromResponse(HttpUrl httpUrl, List<Cookie> list) {
                        cookieStore.put(httpUrl, list);
                    }

                    @Override
                    public final List<Cookie> loadForRequest(HttpUrl httpUrl) {
                        List<Cookie> cookies = cookieStore.get(httpUrl);
                        // OkHttp expects a list here, so an unknown URL yields an empty list
                        // rather than null.
                        return cookies != null ? cookies : new ArrayList<Cookie>();
                    }
                });

        // cache
        Context context = CKMapApplication.getContext();
        // Responses are cached in an "OKHttp" folder under the app cache directory, capped at
        // 20971520 bytes (20 MiB).
        Cache cache = new Cache(new File(context.getCacheDir(), "OKHttp"), 20971520L);
        builder.cache(cache);

        // https hostname check
        HostnameVerifier hostnameVerifier = new ServerHostnameVerifier();
        // This is needed when HostRewriteInterceptor points a request at the server IP, since the
        // verifier checks the certificate against the domain instead.
        builder.hostnameVerifier(hostnameVerifier);

        // add an interceptor
        builder.addInterceptor(new HostRewriteInterceptor());

        // timeouts
        builder.connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);

        client = builder.build();
        // Every send* helper posts through this Handler, so all ResultCallback outcome methods run
        // on the main thread.
        delivery = new Handler(Looper.getMainLooper());
    }

    public static OkHttpClientManager getInstance() {
        // Double-checked: the lock is taken only while no instance exists yet, and the second
        // check stops two threads from both constructing one.
        if (instance == null) {
            synchronized (OkHttpClientManager.class) {
                if (instance == null) {
                    instance = new OkHttpClientManager();
                }
            }
        }
        return instance;
    }

    public Handler getDelivery() {
        return delivery;
    }

    public OkHttpClient getOkHttpClient() {
        return client;
    }

    public void execute(final Request request, ResultCallback callback) {
        // With the no-op callback, later code needs no null checks, and its String type argument
        // makes the body pass through as raw text.
        if (callback == null)
            callback = ResultCallback.NO_OP_CALLBACK;

        final ResultCallback resultCallback = callback;
        // onBefore runs on the caller's thread before enqueueing, unlike the other callbacks.
        resultCallback.onBefore(request);

        client.newCall(request).enqueue(new Callback() {
            @Override
            public final void onFailure(Call call, final IOException e) {
                new StringBuilder("onFailure: requestUrl ").append(call.request().url());

                // A call canceled through cancelTag or Call.cancel also arrives here; isCanceled
                // routes it to onCancel instead of onError.
                if (call.isCanceled())
                    sendCancelResultCallback(request, e, resultCallback);
                else
                    sendFailResultCallback(request, e, resultCallback);
            }

            @Override
            public final void onResponse(Call call, final Response response) {

                new StringBuilder("onResponse: requestUrl ").append(call.request().url());
                // A status from 400 to 599 fails with FailedStatusException carrying the code, and
                // the body is closed to release the connection. Any other status, for example 204
                // or 304, goes on to body handling.
                if (response.code() >= 400 && response.code() <= 599) {
                    response.body().close();
                    sendFailResultCallback(request, new CustomNetworkException.FailedStatusException(response.code()), resultCallback);
                    return;
                }

                try {
                    String responseStr = response.body().string();
                    new StringBuilder("onResponse: body----------\n").append(responseStr);

                    // String.class hands over the raw text; any other type argument is parsed by
                    // fastjson into that type.
                    if (resultCallback.responseType == String.class) {
                        sendSuccessResultCallback(responseStr, resultCallback);
                    } else {
                        try {
                            Object o = JSON.parseObject(responseStr, resultCallback.responseType);
                            // A null parse result is thrown as a RuntimeException, which the outer
                            // catch turns into a failure callback.
                            if (o == null)
                                throw new RuntimeException("Failed to parse response string to specific type. Request: " + request.url() + " Resp string: " + responseStr);

                            sendSuccessResultCallback(o, resultCallback);

                        } catch (JSONException e) {
                            // Only JSONException is logged here; both this and the outer catch
                            // report response.request(), the request as it finally went out, not
                            // the one passed in.
                            sendFailResultCallback(response.request(), e, resultCallback);
                            CKUtil.logExceptionStacktrace(TAG, e);
                        }
                    }
                } catch (Exception e) {
                    sendFailResultCallback(response.request(), e, resultCallback);
                }
            }
        });
    }

    /**
     * This blocks the calling thread, so it must not run on the Android main thread; the body is
     * parsed whatever the status code.
     */
    public <T> T execute(Request request, Class<T> responseClass) throws IOException {
        Response response = client.newCall(request).execute();

        return JSON.parseObject(response.body().string(), responseClass);
    }

    public void sendCancelResultCallback(final Request request, final Exception e, final ResultCallback callback) {
        // All three send helpers ignore a null callback and post the outcome and then onAfter as
        // one Runnable, so onAfter always follows the outcome on the main thread.
        if (callback == null) return;

        delivery.post(new Runnable() {
            @Override
            public final void run() {
                callback.onCancelWithError(request, e);
                callback.onAfter();
            }
        });
    }

    public void sendFailResultCallback(final Request request, final Exception e, final ResultCallback callback) {
        if (callback == null) return;

        delivery.post(new Runnable() {
            @Override
            public final void run() {
                callback.onFailedWithError(request, e);
                callback.onAfter();
            }
        });
    }

    public void sendSuccessResultCallback(final Object object, final ResultCallback callback) {
        if (callback == null) return;

        delivery.post(new Runnable() {
            @Override
            public final void run() {
                callback.onSuccessWithResponse(object);
                callback.onAfter();
            }
        });
    }

    /**
     * A call matches when its request tag equals the given tag; both queued and running calls are
     * scanned, and each canceled call then reports through onFailure as canceled.
     */
    public void cancelTag(Object tag) {

        if (client != null && tag != null) {
            if (client.dispatcher() != null
                    && client.dispatcher().queuedCalls() != null
                    && client.dispatcher().runningCalls() != null) {
                synchronized (client.dispatcher().getClass()) {
                    for (Call call : client.dispatcher().queuedCalls()) {
                        if (call.request() != null
                                && tag.equals(call.request().tag())) {
                            call.cancel();
                        }
                    }

                    for (Call call : client.dispatcher().runningCalls()) {
                        if (call.request() != null
                                && tag.equals(call.request().tag())) {
                            call.cancel();
                        }
                    }
                }
            }
        }
    }
}
