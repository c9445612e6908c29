/*
 * Timer task that retries the token refresh with one fewer retry left, using the manager held by
 * the failed callback.
 */
package com.garmetro.map.manager;

import java.util.TimerTask;

public class RefreshRetryTask extends TimerTask {
    public final RefreshUserInfoCallback callback;

    public RefreshRetryTask(RefreshUserInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.accountManager.refreshUserInfoWithRetry(this.callback.retryCount - 1);
    }

}
