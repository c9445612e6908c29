/*
 * Rewrites each outgoing request whose host equals the server domain, and lets requests to any
 * other host pass through unchanged. When the user is logged in and has a non-empty token, it adds
 * that token as a "CK-Token" header. When useServerIP is set, it also sends the request to the
 * server IP while keeping the domain in a Host header.
 */
package com.garmetro.map.thirdPart.okhttp;

import android.text.TextUtils;

import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.manager.account.AccountManager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class HostRewriteInterceptor implements Interceptor {

    private static final String TAG = "CKRequestInterceptor";

    @Override
    public final Response intercept(Chain chain) throws IOException {

        Request originalRequest = chain.request();
        // 只对服务端的请求做处理
        if (originalRequest.url().host().equals(AppConstants.serverDomainName())) {

            Request.Builder builder = originalRequest.newBuilder();
            if (AccountManager.getInstance().isLoggedIn()) {
                String token = AccountManager.getInstance().getToken();
                if (!TextUtils.isEmpty(token)) {
                    builder.addHeader("CK-Token", token);
                }
            }

            if (AppConstants.useServerIP) {
                // The request now connects to the IP but still names the domain;
                // ServerHostnameVerifier maps the IP back to that domain for the TLS check.
                builder.addHeader("Host", AppConstants.serverDomainName());

                // domain host => server IP, path unchanged
                String newUrl = originalRequest.url().toString().replaceFirst(originalRequest.url().host(), AppConstants.serverIP());
                builder.url(newUrl);

                new StringBuilder("intercept: oldUrl=").append(originalRequest.url()).append("; newUrl=").append(newUrl);
            }

            // The rebuilt request is used only on this branch, so requests to other hosts keep
            // their original object.
            originalRequest = builder.build();
        }

        return chain.proceed(originalRequest);
    }
}
