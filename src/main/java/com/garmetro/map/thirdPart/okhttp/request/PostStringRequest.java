package com.garmetro.map.thirdPart.okhttp.request;

import android.text.TextUtils;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * POSTs the content string as a JSON body (an empty body when there is none) to the URL, which
 * already carries its query.
 */
public class PostStringRequest extends OkHttpRequest {

    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    private String content;

    public PostStringRequest(String url, Object tag, Map<String, String> params, Map<String, String> headers, String content) {
        super(url, tag, params, headers);
        this.content = content;
    }

    @Override
    protected RequestBody buildRequestBody() {
        return RequestBody.create(MEDIA_TYPE_JSON, content == null ? "" : content);
    }

    @Override
    protected final Request createRequest() {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("url can not be empty!");
        }
        Request.Builder builder = new Request.Builder();
        appendHeaders(builder, headers);
        builder.url(url).tag(tag).post(buildRequestBody());
        return builder.build();
    }
}
