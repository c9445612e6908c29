package com.garmetro.map.network;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;

/**
 * Callback of the older API calls (FeedbackApi): success(data) on a "0" answer, then
 * complete(isOk, data) on every answer, failed requests included (data null).
 */
public abstract class RichCallback {

    public void success(@Nullable JSONObject response) {
    }

    public void complete(boolean isOk, @Nullable JSONObject response) {
    }
}
