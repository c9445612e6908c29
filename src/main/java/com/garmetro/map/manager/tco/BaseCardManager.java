/*
 * Base for the card tasks. It gives them the application context, a check for the main thread, a
 * handler bound to the main looper, and helpers that turn a network exception or a non-OK response
 * into the code and message pair passed to listeners.
 */
package com.garmetro.map.manager.tco;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.thirdPart.okhttp.exception.CustomNetworkException;

public class BaseCardManager {

    private static final String CN_ERROR_CODE = "CN00";
    private static final String NO_NETWORK_MESSAGE = "网络异常，请保证顺畅的网络环境并重试";
    private static final String GENERIC_ERROR_CODE = "SERR";
    private static final String GENERIC_ERROR_MESSAGE = "发生了错误，请重试或联系客服人员";

    String sourceTag = "CKMAP";
    String defaultCode = "0000";
    /**
     * Subclasses post results through this handler so that listeners run on the main thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    BaseCardManager() {
    }

    protected static Context getContext() {
        return CKMapApplication.getContext();
    }

    static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Only a no-network exception gets its own code. Every other exception, and null as well,
     * since instanceof fails on null, maps to the generic code.
     */
    static String getErrorCode(Exception e) {
        if (e instanceof CustomNetworkException.NoNetworkException) {
            return CN_ERROR_CODE;
        }

        return GENERIC_ERROR_CODE;
    }

    static String getErrorMessage(Exception e) {
        if (e instanceof CustomNetworkException.NoNetworkException) {
            return NO_NETWORK_MESSAGE;
        }

        return GENERIC_ERROR_MESSAGE;
    }

    static String getResponseCode(CKHTTPJsonResponse resp) {
        // The code inside the response data wins. If it is null or empty, the envelope's code is
        // used; for example, data without a "code" key yields resp.code.
        String code = resp.data.getString("code");
        if (TextUtils.isEmpty(code)) {
            return resp.code;
        }

        return code;
    }

    static String getResponseMessage(CKHTTPJsonResponse resp) {
        // The same fallback applies here: an empty or missing "msg" in the data falls back to
        // resp.msg.
        String message = resp.data.getString("msg");
        if (TextUtils.isEmpty(message)) {
            return resp.msg;
        }

        return message;
    }

}
