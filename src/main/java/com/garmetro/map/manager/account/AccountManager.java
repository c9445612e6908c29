/*
 * Keeps the signed-in user's account record in memory and mirrored to a private app file, and runs
 * login, logout and server refresh of that record. A lazily created singleton loads the stored
 * record in its constructor, and being logged in means only that this record is non-null, so every
 * getter falls back to null or 0 without it. Login is delegated to a BaseLoginHandler that calls
 * back into onLoginSuccess or onLoginFailed. While that handler is held, or while loggingOut is
 * set, no new login or logout may start. Changes to the record go through setAccountInfo or
 * clearAccountInfo, which save it and push the current id to UserIdentityManager before registered
 * AccountListeners are told. Progress dialogs are shown on whichever activity is current when an
 * operation starts and are held only weakly.
 */
package com.garmetro.map.manager.account;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONReader;
import com.garmetro.map.R;
import com.garmetro.map.activity.BaseActivity;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.AccountInfo;
import com.garmetro.map.entity.nfc.TCOCard;
import com.garmetro.map.manager.AccountListener;
import com.garmetro.map.manager.ChatManager;
import com.garmetro.map.manager.UserIdentityManager;
import com.garmetro.map.manager.tco.TCOManager;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.account.AccountApi;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.CKUtil;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Request;

public final class AccountManager implements BaseLoginHandler.LoginCallback {
    /**
     * Both names are fixed; accountInfoFile below picks which one is read and written.
     */
    private static final String prdAccountInfoFile = "prd_accountInfo_v4.8.5";// 正式服务器的账号信息文件名
    private static final String devAccountInfoFile = "dev_accountInfo_v4.8.5";// 测试服务器的账号信息文件名
    /**
     * Static, so the stored record is always read from and written to this single file; it starts
     * as the production name.
     */
    private static String accountInfoFile = prdAccountInfoFile;// 当前服务器的账号信息文件名
    private static final String TAG = "CKAccountManager";
    /**
     * Created on the first getInstance call; the constructor reads the stored account at that
     * moment.
     */
    private static AccountManager instance;
    /**
     * Read only by hasLegacyAccountInfo and cleanLegacyAccountInfo; the current record lives in
     * accountInfoFile instead.
     */
    private String legacyFileName = "xoXlkviIvnI3ljHof";
    /**
     * Null means logged out; isLoggedIn and all the getters depend only on whether this is null.
     */
    private AccountInfo accountInfo;
    /**
     * A HashSet, so registering the same listener twice keeps one entry and it is notified once
     * per event, in no defined order.
     */
    private HashSet<AccountListener> listeners;
    // 是否正在登出
    private boolean loggingOut;
    /**
     * Non-null from the start of a login until clearLoginHandler runs on success or failure, which
     * blocks new logins and logouts meanwhile.
     */
    private BaseLoginHandler loginHandler;
    /**
     * Weak references let a closed activity be collected while a request is still pending;
     * dismissing then does nothing.
     */
    private WeakReference<BaseActivity> loginActivity;
    private WeakReference<BaseActivity> logoutActivity;
    // 登出前本地储存的 tco 卡仍有余额时置为 true
    public static boolean needLoginAgainForTco = false;

    /**
     * Loading here is what makes a previous login still hold after an app restart.
     */
    private AccountManager() {
        listeners = new HashSet<AccountListener>(4);
        loadAccountInfo();
    }

    public static AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    public final void addEventListener(AccountListener listener) {
        listeners.add(listener);
    }

    public final void removeEventListener(AccountListener listener) {
        listeners.remove(listener);
    }

    public final boolean isLoggedIn() {
        return accountInfo != null;
    }

    /**
     * A null argument matches only when getUserCKID is null, for example when nobody is logged in:
     * isCurrentUserCKID(null) then returns true.
     */
    public final boolean isCurrentUserCKID(String ckID) {
        String myCKID = this.getUserCKID();
        if (ckID == null) {
            return myCKID == null;
        } else {
            return ckID.equals(myCKID);
        }
    }

    public final AccountInfo getAccountInfo() {
        if (isLoggedIn()) {
            return accountInfo;
        } else {
            return null;
        }
    }

    public final String getUserCKID() {
        if (isLoggedIn()) {
            return accountInfo.getCkid();
        } else {
            return null;
        }
    }

    public final String getToken() {
        if (isLoggedIn()) {
            return accountInfo.getToken();
        } else {
            return null;
        }
    }

    /**
     * Returns 0 when logged out, so callers cannot tell that apart from an account whose type is
     * 0.
     */
    public final int getVType() {
        if (isLoggedIn()) {
            return accountInfo.getV_type();
        } else {
            return 0;
        }
    }

    public final String getVInfo() {
        if (isLoggedIn()) {
            return accountInfo.getV_info();
        } else {
            return null;
        }
    }

    /**
     * retryCount is the number of extra attempts after this one. Each failure that is not a forced
     * logout waits 15 seconds and calls again with one less. For example, retryCount 2 allows up
     * to three requests, and the listeners hear one failure only after the last.
     */
    public final void refreshUserInfoWithRetry(final int retryCount) {
        AccountApi.refreshToken(new ResultCallback<CKHTTPJsonResponse>() {
            private void notifyListenersFailed(String msg) {
                for (AccountListener listener : listeners) {
                    listener.onAccountFailedToRefreshInfo(msg);
                }
            }

            private void retryOrFail(String msg) {
                if (retryCount <= 0) {
                    notifyListenersFailed(msg);
                } else {
                    scheduleRetry();
                }
            }

            private void scheduleRetry() {
                // Each retry gets its own Timer, and the retried request is started from that
                // timer's background thread rather than from the caller's thread.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        refreshUserInfoWithRetry(retryCount - 1);
                    }
                }, 15000);
            }

            @Override
            public void onError(Request request, Exception e) {
                retryOrFail(e.getMessage());
            }

            @Override
            public void onResponse(CKHTTPJsonResponse response) {
                // On success the server's "user" object replaces the stored account, and chat is
                // then reconnected under the refreshed id.
                if (response.isRespOK()) {
                    JSONObject userInfo = response.data.getJSONObject("user");
                    setAccountInfo(JSON.toJavaObject(userInfo, AccountInfo.class));

                    JSONObject rcAccountEntityJsonData = response.data.getJSONObject("rcChats");
                    ChatManager.getInstance().updateRcAccountEntityByJSONObject(rcAccountEntityJsonData);

                    ChatManager.getInstance().connectByCkId();
                    for (AccountListener listener : listeners) {
                        listener.onAccountRefreshInfo();
                    }
                } else {
                    // When the server sets "logout", the session is ended without retrying. The
                    // card balance is checked before logout because a successful logout clears the
                    // card.
                    boolean needLogout = response.data.getBooleanValue("logout");
                    if (needLogout) {
                        AccountManager.this.checkIfNeedLoginAgainForTcoCard();
                        // logout returns at once if a login or logout is already running, yet the
                        // failure below is still reported.
                        AccountManager.this.logout();
                        this.notifyListenersFailed(response.msg);
                    } else {
                        this.retryOrFail(response.msg);
                    }
                }
            }
        });
    }

    /**
     * Marks a later re-login as needed only when a stored card has a balance above zero. Having no
     * card, or a zero balance, leaves the flag as it was.
     */
    public final void checkIfNeedLoginAgainForTcoCard() {
        TCOCard tcoCard = TCOManager.getCard();
        if (tcoCard != null && tcoCard.getBalance() > 0) {
            AccountManager.needLoginAgainForTco = true;
        }
    }

    public final void loginWithWechat(BaseLoginHandler.LoginPurpose purpose, boolean showLoginProgress) {
        this.loginWithHandler(BaseLoginHandler.LoginType.WeChat, purpose, showLoginProgress);
    }

    /**
     * Quietly does nothing when already logged in or busy. If createForType returns null,
     * loginHandler stays null, so nothing is blocked and no dialog is shown.
     */
    private void loginWithHandler(BaseLoginHandler.LoginType type, BaseLoginHandler.LoginPurpose purpose, boolean showLoginProgress) {
        if (isLoggedIn()) {
            return;
        }

        if (isLoginOrLogoutInProgress()) {
            return;
        }

        // 开启登录
        loginHandler = BaseLoginHandler.createForType(type);
        if (loginHandler != null) {
            if (showLoginProgress) {
                showLoginProgress();
            }
            loginHandler.login(purpose, this);
        }
    }

    /**
     * The local account is cleared only once the server responds. On a request error the user
     * stays logged in, the busy flag is reset, and a failure toast is shown.
     */
    public final void logout() {
        if (isLoginOrLogoutInProgress()) {
            return;
        }


        this.loggingOut = true;
        this.showLogoutProgress();

        // 发起登出请求
        AccountApi.logout(new ResultCallback<CKHTTPJsonResponse>() {
            @Override
            public void onError(Request request, Exception e) {
                loggingOut = false;
                dismissLogoutProgress();
                showToast("退出登录失败，请稍后重试");
            }

            @Override
            public void onResponse(CKHTTPJsonResponse response) {
                loggingOut = false;
                dismissLogoutProgress();
                // The account is cleared before chat reconnects and listeners run, so anything
                // they check already sees the user as logged out.
                clearAccountInfo();
                // 聊天改用设备 ID 连接
                ChatManager.getInstance().connectByDeviceId();
                // 通知所有登出监听
                for (AccountListener listener : listeners) {
                    listener.onAccountLoggedOut();
                }

                // The stored card is cleared last; checkIfNeedLoginAgainForTcoCard must run before
                // a logout to see its balance.
                TCOManager.clearCard();
            }
        });
    }

    // region - 实现 LoginCallback

    @Override
    public final void onLoginSuccess(CKHTTPJsonResponse resp, BaseLoginHandler.LoginPurpose purpose) {
        // The response data must contain a "user" object; "rcChats" is passed on to ChatManager as
        // it is.
        JSONObject userInfo = resp.data.getJSONObject("user");
        setAccountInfo(JSON.toJavaObject(userInfo, AccountInfo.class));

        JSONObject rcAccountEntityJsonData = resp.data.getJSONObject("rcChats");
        ChatManager.getInstance().updateRcAccountEntityByJSONObject(rcAccountEntityJsonData);
        ChatManager.getInstance().connectByCkId();

        // The handler is released before listeners run, so a listener that starts another login is
        // not blocked by the guard.
        clearLoginHandler();
        showLoginSuccessToast();

        for (AccountListener listener : listeners) {
            listener.onAccountLoggedIn(purpose);
        }
    }

    @Override
    public final void onLoginFailed(String msg) {
        // Clearing first frees the guard and dismisses the dialog before the error toast and
        // listeners, so a listener may retry at once.
        clearLoginHandler();
        showToast(msg);
        for (AccountListener listener : listeners) {
            listener.onAccountFailedToLogIn(msg);
        }
    }

    // endregion

    private boolean isLoginOrLogoutInProgress() {
        // Shared guard for starting both login and logout, so neither can start while the other is
        // running.
        return loginHandler != null || loggingOut;
    }

    private void clearLoginHandler() {
        loginHandler = null;
        dismissLoginProgress();
    }

    private void clearLogoutProgress() {
        // Does the same two steps the logout callbacks perform themselves.
        loggingOut = false;
        dismissLogoutProgress();
    }

    private void showLoginProgress() {
        Activity currentActivity = CKMapApplication.getCurrentActivity();
        // A dialog is shown only when the current activity is a BaseActivity; otherwise the
        // operation runs with no progress dialog.
        if (currentActivity instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) currentActivity;

            // The dialog tag must match the one used in dismissLoginProgress, or the dialog stays
            // on screen.
            baseActivity.showProgressDialog("login_progress_dialog", CKMapApplication.getContext().getResources().getString(R.string.login_tips));
            loginActivity = new WeakReference<BaseActivity>(baseActivity);
        }
    }

    private void dismissLoginProgress() {
        // Does nothing when no dialog was recorded or the activity has already been collected.
        if (loginActivity != null && loginActivity.get() != null) {
            loginActivity.get().dismissProgressDialog("login_progress_dialog");
            loginActivity = null;
        }
    }

    private void showLogoutProgress() {
        Activity currentActivity = CKMapApplication.getCurrentActivity();
        if (currentActivity instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) currentActivity;

            baseActivity.showProgressDialog("logout_progress_dialog", CKMapApplication.getContext().getResources().getString(R.string.logout_tips));
            logoutActivity = new WeakReference<BaseActivity>(baseActivity);
        }
    }

    private void dismissLogoutProgress() {
        if (logoutActivity != null && logoutActivity.get() != null) {
            logoutActivity.get().dismissProgressDialog("logout_progress_dialog");
            logoutActivity = null;
        }
    }

    private static void showLoginSuccessToast() {
        Context context = CKMapApplication.getContext();
        CKUtil.showCenterShortToast(context, context.getResources().getString(R.string.login_success));
    }

    private static void showToast(String msg) {
        CKUtil.showCenterShortToast(CKMapApplication.getContext(), msg);
    }

    // region - 本地 AccountInfo

    private void setAccountInfo(AccountInfo info) {
        // Saved before the identity update, so the file on disk already matches the id that
        // UserIdentityManager receives.
        this.accountInfo = info;
        saveAccountInfo();
        UserIdentityManager.getInstance().updateUserCkId(getUserCKID());
    }

    private void clearAccountInfo() {
        // With a null record, saveAccountInfo deletes the file, so the next start loads as logged
        // out; the identity is updated to a null id.
        this.accountInfo = null;
        saveAccountInfo();
        UserIdentityManager.getInstance().updateUserCkId(getUserCKID());
    }

    public final void cleanLegacyAccountInfo() {
        // Any failure while deleting is only logged, and the method returns as normal.
        try {
            Context context = CKMapApplication.getContext();
            File infoFile = context.getFileStreamPath(this.legacyFileName);
            if (infoFile != null && infoFile.exists()) {
                infoFile.delete();
            }
        } catch (Exception e) {
            CKUtil.logExceptionStacktrace(TAG, e);
        }
    }

    public final boolean hasLegacyAccountInfo() {
        // True only if the file exists and its first JSON value, read as a string, is non-empty; a
        // read or parse error is logged and gives false.
        try {
            Context context = CKMapApplication.getContext();
            File infoFile = context.getFileStreamPath(this.legacyFileName);
            if (infoFile != null && infoFile.exists()) {
                JSONReader reader = new JSONReader(new FileReader(infoFile));
                String info = reader.readString();
                reader.close();
                return !TextUtils.isEmpty(info);
            }
        } catch (Exception e) {
            CKUtil.logExceptionStacktrace(TAG, e);
        }
        return false;
    }

    private void loadAccountInfo() {
        // A missing file leaves accountInfo null, meaning logged out. A read that throws before
        // the assignment also leaves it null, and the error is only logged.
        try {
            Context context = CKMapApplication.getContext();
            File infoFile = context.getFileStreamPath(accountInfoFile);
            if (infoFile.exists()) {
                JSONReader reader = new JSONReader(new FileReader(infoFile));
                this.accountInfo = reader.readObject(AccountInfo.class);
                UserIdentityManager.getInstance().updateUserCkId(getUserCKID());
                reader.close();
            }
        } catch (Exception e) {
            CKUtil.logExceptionStacktrace(TAG, e);
        }
    }

    private void saveAccountInfo() {
        try {
            // The whole record is written as JSON and replaces the file's contents; a null record
            // deletes the file instead.
            if (accountInfo != null) {
                String accoutInfoStr = JSON.toJSONString(accountInfo);

                Context context = CKMapApplication.getContext();
                FileWriter out = new FileWriter(context.getFileStreamPath(accountInfoFile));
                out.write(accoutInfoStr);
                out.flush();
                out.close();
            } else {
                Context context = CKMapApplication.getContext();
                File infoFile = context.getFileStreamPath(accountInfoFile);
                infoFile.delete();
            }
        } catch (Exception e) {
            CKUtil.logExceptionStacktrace(TAG, e);
        }
    }

    // endregion
}
