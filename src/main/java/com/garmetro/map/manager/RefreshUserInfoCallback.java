/*
 * Handles the token-refresh reply. On success it stores the returned user and reconnects chat by
 * account id. When the failure carries a true "logout" flag, it logs the user out. Other failures
 * retry through a Timer after 15 s until retryCount reaches 0, and then listeners are told. Each
 * retry sends a fresh request whose callback holds a count one lower, through RefreshRetryTask.
 */
package com.garmetro.map.manager;

import com.garmetro.map.manager.account.BaseLoginHandler;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.entity.AccountInfo;
import com.garmetro.map.network.CKHTTPJsonResponse;

import java.util.Timer;

import okhttp3.Request;

public class RefreshUserInfoCallback extends ResultCallback<CKHTTPJsonResponse> {
    public final int retryCount;
    public final CKAccountManager accountManager;

    public RefreshUserInfoCallback(CKAccountManager accountManager, int retryCount ) {
        this.accountManager = accountManager;
        this.retryCount = retryCount;
    }

    /**
     * A new Timer for each retry, firing once after 15000 ms.
     */
    private void scheduleRetry() {
        new Timer().schedule(
                new RefreshRetryTask(this),
                15000
        );
    }

    /**
     * A count of 0 or below ends the chain; for example, a count of 1 schedules exactly one more
     * attempt, made with a count of 0.
     */
    private void handleRefreshError(final String errorMsg) {
        if (retryCount <= 0) {
            this.notifyRefreshFailed(errorMsg);
        } else {
            this.scheduleRetry();
        }
    }

    @Override
    public void onError(Request request, Exception e) {
        this.handleRefreshError(e.getMessage());
    }

    private void notifyRefreshFailed(final String msg) {
        for (AccountListener listener : accountManager.listeners) {
            listener.onAccountFailedToRefreshInfo(msg);
        }
    }

    @Override
    public void onResponse(CKHTTPJsonResponse response) {
        if (response.isRespOK()) {
            JSONObject user = response.data.getJSONObject("user");
            this.accountManager.setAccountInfo(JSON.toJavaObject(user, AccountInfo.class));

            // 说明：将接口数据更新到RC的用户信息。
            ChatManager.getInstance().updateRcAccountEntityByJSONObject(response.data.getJSONObject("rcChats"));
            ChatManager.getInstance().connectByCkId();
        } else {
            // Boolean.TRUE.equals treats a missing or null flag as false. The TCO check runs
            // before logoutWechat because a successful logout clears the card. Listeners hear of
            // the failure at once, while the logout request is still pending.
            if (Boolean.TRUE.equals(response.data.getBoolean("logout"))) {
                this.accountManager.checkIfNeedLoginAgainForTcoCard();
                this.accountManager.logoutWechat();
                this.notifyRefreshFailed(response.msg);
            } else {
                this.handleRefreshError(response.msg);
            }
        }
    }
}
