/*
 * Builds a request with no body: params are URL-encoded into the query string, headers are
 * appended, and the tag is set so that cancelTag can match the call.
 */
package com.garmetro.map.thirdPart.okhttp.request;

import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.Map;

import okhttp3.Request;
import okhttp3.RequestBody;

public class UrlRequest extends OkHttpRequest {

    public UrlRequest(String url, Object tag, Map<String, String> params, Map<String, String> headers) {
        super(url, tag, params, headers);
    }

    @Override
    protected RequestBody buildRequestBody() {
        return null;
    }

    @Override
    protected final Request createRequest() {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("url can not be empty!");
        }

        // The url field is replaced by the URL with the query appended.
        url = buildUrl(url, params);

        Request.Builder builder = new Request.Builder();
        appendHeaders(builder, headers);
        builder.url(url).tag(tag);
        return builder.build();
    }

    private static String buildUrl(String url, Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        sb.append(url);
        sb.append("?");

        if (params != null && !params.isEmpty()) {
            for (String key : params.keySet()) {

                String value = params.get(key);
                try {
                    // Only values are encoded, not keys. A null value makes encode throw, which is
                    // swallowed, so the text "null" is appended.
                    value = URLEncoder.encode(value, "UTF-8");
                } catch (Exception ignored) {
                }

                sb.append(key).append("=").append(value).append("&");
            }
        }
        // drop the trailing "?" or "&"
        sb.deleteCharAt(sb.length() - 1);

        String urlString = sb.toString();
        return urlString;
    }
}
