/*
 * An image network fetcher for Fresco's OkHttp backend that rewrites every request before handing
 * it to the stock fetcher.
 */
package com.garmetro.map.network;

import com.facebook.imagepipeline.backends.okhttp3.OkHttpNetworkFetcher;
import com.facebook.imagepipeline.producers.NetworkFetcher;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class NoCacheImageFetcher extends OkHttpNetworkFetcher {
    public NoCacheImageFetcher(OkHttpClient okHttpClient) {
        super(okHttpClient);
    }

    @Override
    public final void fetchWithRequest(OkHttpNetworkFetcher.OkHttpNetworkFetchState fetchState, NetworkFetcher.Callback callback, Request request) {
        // An empty CacheControl makes OkHttp remove any Cache-Control headers from the request;
        // the rest of the request is kept.
        super.fetchWithRequest(fetchState, callback, request.newBuilder().cacheControl(new CacheControl.Builder().build()).build());
    }
}
