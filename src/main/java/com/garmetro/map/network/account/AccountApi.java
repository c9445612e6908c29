/*
 * Static wrappers for account requests: each builds its query parameters, if any, and passes the
 * URL and the caller's callback to BaseRequest.get, which performs the request and reports back
 * through that callback.
 */
package com.garmetro.map.network.account;

import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.network.BaseRequest;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;

import java.util.HashMap;

public final class AccountApi {

    public static void loginWithWechatCode(String code, String purpose, ResultCallback resultCallback) {
        // Capacity 2 matches the two entries put below.
        HashMap<String, String> hashMap = new HashMap<>(2);
        hashMap.put("code", code);
        hashMap.put("purpose", purpose);
        BaseRequest.get(AppConstants.WECHAT_LOGIN_URL, hashMap, resultCallback);
    }

    public static void refreshToken(ResultCallback resultCallback) {
        BaseRequest.get(null, AppConstants.REFRESH_TOKEN_URL, null, resultCallback);
    }

    public static void logout(ResultCallback resultCallback) {
        BaseRequest.get(null, AppConstants.LOGOUT_URL, null, resultCallback);
    }
}
