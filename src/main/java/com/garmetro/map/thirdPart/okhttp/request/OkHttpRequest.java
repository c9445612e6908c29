package com.garmetro.map.thirdPart.okhttp.request;

import com.garmetro.map.thirdPart.okhttp.OkHttpClientManager;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;

import java.io.IOException;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Base of the wrapper's requests: holds the URL, tag, params and headers, builds the OkHttp
 * request through createRequest and runs it on the shared client.
 */
public abstract class OkHttpRequest {

    protected OkHttpClientManager clientManager = OkHttpClientManager.getInstance();
    protected OkHttpClient client = clientManager.getOkHttpClient();

    protected String url;
    protected Object tag;
    protected Map<String, String> params;
    protected Map<String, String> headers;

    protected Request request;

    protected OkHttpRequest(String url, Object tag, Map<String, String> params, Map<String, String> headers) {
        this.url = url;
        this.tag = tag;
        this.params = params;
        this.headers = headers;
    }

    protected abstract RequestBody buildRequestBody();

    protected abstract Request createRequest();

    protected void appendHeaders(Request.Builder builder, Map<String, String> headers) {
        if (headers == null || headers.isEmpty()) return;
        for (String key : headers.keySet()) {
            builder.header(key, headers.get(key));
        }
    }

    /**
     * Builds the request; the callback, when given, sees it in onBefore.
     */
    protected void prepareRequest(ResultCallback callback) {
        request = createRequest();
        if (callback != null) {
            callback.onBefore(request);
        }
    }

    /**
     * Runs the request on the calling thread and parses the body into clazz.
     */
    public <T> T invoke(Class<T> clazz) throws IOException {
        request = createRequest();
        return clientManager.execute(request, clazz);
    }

    /**
     * Runs the request in the background; the result reaches the callback on the main thread.
     */
    public void invokeAsyn(ResultCallback callback) {
        request = createRequest();
        clientManager.execute(request, callback);
    }
}
