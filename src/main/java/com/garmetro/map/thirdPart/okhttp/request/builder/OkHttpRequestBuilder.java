package com.garmetro.map.thirdPart.okhttp.request.builder;

import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.thirdPart.okhttp.request.FileDownloadRequest;
import com.garmetro.map.thirdPart.okhttp.request.PostStringRequest;
import com.garmetro.map.thirdPart.okhttp.request.UrlRequest;

import java.util.Map;

/**
 * Collects a request's parts fluently; get, post and download send it.
 */
public class OkHttpRequestBuilder {

    private String url;
    private Object tag;
    private Map<String, String> params;
    private Map<String, String> headers;
    private String content;
    private String destFileDir;
    private String destFileName;

    public OkHttpRequestBuilder url(String url) {
        this.url = url;
        return this;
    }

    public OkHttpRequestBuilder tag(Object tag) {
        this.tag = tag;
        return this;
    }

    public OkHttpRequestBuilder params(Map<String, String> params) {
        this.params = params;
        return this;
    }

    public OkHttpRequestBuilder content(String content) {
        this.content = content;
        return this;
    }

    public OkHttpRequestBuilder destFileDir(String destFileDir) {
        this.destFileDir = destFileDir;
        return this;
    }

    public OkHttpRequestBuilder destFileName(String destFileName) {
        this.destFileName = destFileName;
        return this;
    }

    /** GET with the params as the query. */
    public void get(ResultCallback callback) {
        new UrlRequest(url, tag, params, headers).invokeAsyn(callback);
    }

    /** POST of the content as a JSON body. */
    public void post(ResultCallback callback) {
        new PostStringRequest(url, tag, params, headers, content).invokeAsyn(callback);
    }

    /** GET whose body is saved as destFileDir/destFileName; the callback gets the file's path. */
    public void download(ResultCallback callback) {
        new FileDownloadRequest(url, tag, params, headers, destFileName, destFileDir).invokeAsyn(callback);
    }
}
