/*
 * Passes the result of the WeChat code login back to its handler. A response marked OK goes to
 * notifySuccess; a transport error and a non-OK response both end in the handler's default failure
 * tip.
 */
package com.garmetro.map.manager.account;

import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;

import okhttp3.Request;

final class WeChatLoginCallback extends ResultCallback<CKHTTPJsonResponse> {
    /**
     * The handler that started the login and receives its outcome.
     */
    final WeChatLoginHandler handler;

    WeChatLoginCallback(WeChatLoginHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void onError(Request request, Exception e) {
        this.handler.notifyFailureWithDefaultTip();
    }

    @Override
    public final void onResponse(CKHTTPJsonResponse obj) {
        if (obj.isRespOK()) {
            this.handler.notifySuccess(obj);
        } else {
            this.handler.notifyFailureWithDefaultTip();
        }
    }
}
