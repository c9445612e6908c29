/*
 * Keeps the signed-in account as a single shared instance, saved as JSON in an app-private file
 * and read back when that instance is built. Login runs in two stages: loginWechat sends a WeChat
 * auth request tagged with a transaction prefix, the WeChat reply comes back through the
 * "WechatOnResp" event to onObserverEvent, and the returned code is exchanged with the server
 * before the account is stored and listeners are told. Logout and token refresh also go through
 * AccountApi. Every change to the stored account passes through setAccountInfo or
 * clearAccountInfo, so the file is rewritten on each change. Init must run before loginWechat,
 * because loginWechat sends through the static WeChat API handle that Init creates.
 */
package com.garmetro.map.manager;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.garmetro.map.manager.account.BaseLoginHandler;
import com.garmetro.map.manager.tco.TCOManager;
import com.garmetro.map.network.account.AccountApi;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONReader;
import com.garmetro.map.R;
import com.garmetro.map.activity.BaseActivity;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.AccountInfo;
import com.garmetro.map.entity.nfc.TCOCard;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.utils.CKUtil;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashSet;

import okhttp3.Request;

public class CKAccountManager implements EventObserver {
    /**
     * Start of every login transaction id; onObserverEvent ignores WeChat replies whose
     * transaction does not start with it, so replies to other requests are not treated as logins.
     */
    public final static String wxLoginTransactionPrefix = "wx_login_transaction_prefix";
    public final static String prdAccountFileName = "prd_accountInfo_v4.8.5";
    public final static String devAccountFileName = "dev_accountInfo_v4.8.5";
    /**
     * Created lazily by getInstance; building it reads the account file from disk.
     */
    public static CKAccountManager instance;
    public static IWXAPI wxApi;
    /**
     * initialized makes Init run its registration only once; needLoginAgain is only ever set to
     * true here, by checkIfNeedLoginAgainForTcoCard.
     */
    public static boolean initialized = false, needLoginAgain = false;
    /**
     * File that loadAccountInfo and saveAccountInfo use; changing it after the instance exists
     * does not reload the account.
     */
    public static String accountFileName = prdAccountFileName;
    public String legacyAccountFileName = "xoXlkviIvnI3ljHof";
    public final static String LOG_TAG = "CKAccountManager";
    /**
     * Null means logged out: isLoggedIn and every getter below depend on this one field.
     */
    public AccountInfo accountInfo;
    /**
     * A set, so adding the same listener twice registers it once; RefreshUserInfoCallback also
     * iterates it.
     */
    public HashSet<AccountListener> listeners;

    public LoginPurpose loginPurpose = LoginPurpose.Normal;

    /**
     * Subscribes to WeChat replies and restores any saved account, so isLoggedIn is already true
     * at startup when the file held an account.
     */
    public CKAccountManager() {
        EventPublisher.addObserver(this, "WechatOnResp");
        this.listeners = new HashSet<AccountListener>(4);
        this.loadAccountInfo();
    }

    /**
     * Creates and registers the WeChat API handle; later calls return at once because of the
     * initialized flag.
     */
    public static void Init() {
        if (CKAccountManager.initialized) {
            return;
        }

        CKAccountManager.wxApi = WXAPIFactory.createWXAPI(CKMapApplication.getContext(), "WX_APP_ID_PLACEHOLDER", true);
        CKAccountManager.wxApi.registerApp("WX_APP_ID_PLACEHOLDER");
        CKAccountManager.initialized = true;
    }

    /**
     * Shows the dialog only when the foreground activity is a BaseActivity; the tag must match the
     * one dismissLogoutProgress uses.
     */
    private void showLogoutProgress() {
        Activity activeActivity = CKMapApplication.getActiveActivity();
        if (activeActivity instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) activeActivity;
            baseActivity.showProgressDialog("wx_logout_progress_dialog", CKMapApplication.getContext().getResources().getString(R.string.logout_tips));
        }
    }

    private void dismissLogoutProgress() {
        Activity activeActivity = CKMapApplication.getActiveActivity();
        if (activeActivity instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) activeActivity;
            baseActivity.dismissProgressDialog("wx_logout_progress_dialog");
        }
    }

    private void showLoginFailedToast() {
        Context context = CKMapApplication.getContext();
        CKUtil.showCenterShortToast(context, context.getResources().getString(R.string.login_failed_tips));
    }

    public static CKAccountManager getInstance() {
        if (CKAccountManager.instance == null) {
            CKAccountManager.instance = new CKAccountManager();
        }
        return CKAccountManager.instance;
    }

    public static IWXAPI getWxAPI() {
        return CKAccountManager.wxApi;
    }

    public AccountInfo getAccountInfo() {
        if (this.isLoggedIn()) {
            return this.accountInfo;
        }
        return null;
    }

    public String getUserCKID() {
        if (this.isLoggedIn()) {
            return this.accountInfo.getCkid();
        }
        return null;
    }

    public String getToken() {
        if (this.isLoggedIn()) {
            return this.accountInfo.getToken();
        }
        return null;
    }

    public String getVInfo() {
        if (isLoggedIn()) {
            return this.accountInfo.getV_info();
        }
        return null;
    }

    /**
     * Returns 0 when logged out, so callers cannot tell that case apart from an account whose V
     * type is 0.
     */
    public int getVType() {
        if (isLoggedIn()) {
            return this.accountInfo.getV_type();
        }
        return 0;
    }

    public LoginPurpose getLoginPurpose() {
        return loginPurpose;
    }

    public void addEventListener(AccountListener listener) {
        this.listeners.add(listener);
    }

    public void removeEventListener(AccountListener listener) {
        this.listeners.remove(listener);
    }

    public boolean isLoggedIn() {
        return this.accountInfo != null;
    }

    /**
     * If the request fails, the account stays stored and only a toast is shown; only a server
     * response clears it.
     */
    public void logoutWechat() {
        showLogoutProgress();
        AccountApi.logout(new ResultCallback<CKHTTPJsonResponse>() {
            @Override
            public void onError(Request request, Exception e) {
                CKAccountManager.this.dismissLogoutProgress();
                CKUtil.showCenterShortToast(CKMapApplication.getContext(), "退出登录失败，请稍后重试");
            }

            @Override
            public void onResponse(CKHTTPJsonResponse response) {
                CKAccountManager.this.dismissLogoutProgress();
                // Cleared before listeners run so they already see isLoggedIn as false; chat then
                // reconnects by device id instead of account id.
                CKAccountManager.this.clearAccountInfo();
                ChatManager.getInstance().connectByDeviceId();
                for (AccountListener listener : CKAccountManager.this.listeners) {
                    listener.onAccountLoggedOut();
                }
                TCOManager.clearCard();
            }
        });
    }

    /**
     * retryCount is the number of extra attempts after this one: with 2, a failing refresh is sent
     * up to three times, 15 s apart, and listeners hear of the failure only after the third.
     */
    public void refreshUserInfoWithRetry(final int retryCount) {
        AccountApi.refreshToken(new RefreshUserInfoCallback(this, retryCount));
    }

    /**
     * Reads the whole legacy file as one JSON string and reports true only when it is non-empty; a
     * missing file or any read or parse error gives false.
     */
    public boolean hasLegacyAccountInfo() {
        try {
            Context ctx = CKMapApplication.getContext();
            File file = ctx.getFileStreamPath(legacyAccountFileName);
            if (file != null && file.exists()) {
                JSONReader reader = new JSONReader(new FileReader(file));
                String jsonData = reader.readString();
                reader.close();

                return !TextUtils.isEmpty(jsonData);
            }
        } catch (Exception e) {
            String errMsg;
            errMsg = "Failed to check legacy account info: " + e.getMessage();
            CKUtil.logExceptionStacktrace(CKAccountManager.LOG_TAG, e);
        }

        return false;
    }

    /**
     * Deletes the legacy file if present; errors are logged and swallowed.
     */
    public void cleanLegacyAccountInfo() {
        try {
            Context ctx = CKMapApplication.getContext();
            File file = ctx.getFileStreamPath(legacyAccountFileName);
            if (file != null && file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            String errMsg;
            errMsg = "Failed to clean legacy account info: " + e.getMessage();
            CKUtil.logExceptionStacktrace(CKAccountManager.LOG_TAG, e);
        }
    }

    /**
     * Package-private so RefreshUserInfoCallback can store refreshed data; the file is rewritten
     * immediately, and passing null behaves like clearAccountInfo.
     */
    void setAccountInfo(AccountInfo newAccountInfo) {
        this.accountInfo = newAccountInfo;
        this.saveAccountInfo();
    }

    private void clearAccountInfo() {
        this.accountInfo = null;
        this.saveAccountInfo();
    }

    /**
     * A missing file leaves accountInfo null (logged out); if parsing throws, the assignment never
     * happens and the field keeps its previous value.
     */
    private void loadAccountInfo() {
        String errMsg = null;
        try {
            Context ctx = CKMapApplication.getContext();
            File file = ctx.getFileStreamPath(CKAccountManager.accountFileName);
            if (file.exists()) {
                JSONReader reader = new JSONReader(new FileReader(file));
                this.accountInfo = reader.readObject(AccountInfo.class);
                reader.close();
            }
        } catch (Exception e) {
            errMsg = "Failed to load account info (use json): " + e.getMessage();
            CKUtil.logExceptionStacktrace(CKAccountManager.LOG_TAG, e);
        }
    }

    /**
     * A null account deletes the file instead of writing it, so the next load finds nothing;
     * otherwise the whole file is overwritten. On failure the error is only logged and memory
     * keeps the new value, so disk and memory can differ.
     */
    private void saveAccountInfo() {
        String errMsg = null;
        try {
            if (this.accountInfo == null) {
                Context ctx = CKMapApplication.getContext();
                File file = ctx.getFileStreamPath(CKAccountManager.accountFileName);
                file.delete();
            } else {
                String jsonString = JSON.toJSONString(this.accountInfo);
                FileWriter fw = new FileWriter(CKMapApplication.getContext().getFileStreamPath(CKAccountManager.accountFileName));
                fw.write(jsonString);
                fw.flush();
                fw.close();
            }
        } catch (Exception e) {
            errMsg = "Failed to persistent account info: " + e.getMessage();
            CKUtil.logExceptionStacktrace(CKAccountManager.LOG_TAG, e);
        }
    }

    /**
     * Does nothing when already logged in. The purpose is stored for loginWithWechatCode and for
     * the listener callbacks. The transaction looks like "wx_login_transaction_prefix-" followed
     * by the current millis, and the result arrives later through onObserverEvent.
     */
    public void loginWechat(LoginPurpose purpose) {
        if (this.isLoggedIn()) {
            return;
        }
        loginPurpose = purpose;
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "";
        req.transaction = CKAccountManager.wxLoginTransactionPrefix + "-" + System.currentTimeMillis();
        CKAccountManager.getWxAPI().sendReq(req);
    }

    /**
     * Sends the WeChat code and the purpose string. A network error reports the fixed code
     * "002001", the same one used for a failed WeChat reply; a server-side failure passes on the
     * server's response code.
     */
    private void loginWithWechatCode(String wxCode) {
        AccountApi.loginWithWechatCode(wxCode, loginPurpose.value, new ResultCallback<CKHTTPJsonResponse>() {
            @Override
            public void onError(Request request, Exception e) {
                CKAccountManager.this.showLoginFailedToast();
                for (AccountListener listener : CKAccountManager.this.listeners) {
                    listener.onAccountFailedToLogIn("002001");
                }
            }

            @Override
            public void onResponse(CKHTTPJsonResponse response) {
                if (response.isRespOK()) {
                    CKUtil.showCenterShortToast(CKMapApplication.getContext(), CKMapApplication.getContext().getResources().getString(R.string.login_success));
                    JSONObject user = response.data.getJSONObject("user");
                    // Stored and saved before chat reconnects and before listeners run, so they
                    // see the new account.
                    CKAccountManager.this.setAccountInfo(JSON.toJavaObject(user, AccountInfo.class));

                    // 说明：将接口数据更新到RC的用户信息。
                    ChatManager.getInstance().updateRcAccountEntityByJSONObject(response.data.getJSONObject("rcChats"));
                    ChatManager.getInstance().connectByCkId();

                    for (AccountListener listener : CKAccountManager.this.listeners) {
                        // Maps by constant name; valueOf throws IllegalArgumentException if
                        // BaseLoginHandler.LoginPurpose has no constant with the same name.
                        listener.onAccountLoggedIn(BaseLoginHandler.LoginPurpose.valueOf(loginPurpose.name()));
                    }
                } else {
                    CKAccountManager.this.showLoginFailedToast();
                    for (AccountListener listener : CKAccountManager.this.listeners) {
                        listener.onAccountFailedToLogIn(response.code);
                    }
                }
            }
        });
    }

    @Override
    public void onObserverEvent(String name, Object eventData) {
        if (!name.equals("WechatOnResp")) {
            return;
        }

        if (!(eventData instanceof SendAuth.Resp)) {
            return;
        }

        SendAuth.Resp resp = (SendAuth.Resp) eventData;
        // An empty or foreign transaction means this reply belongs to some other WeChat request.
        if (TextUtils.isEmpty(resp.transaction) || !resp.transaction.startsWith(CKAccountManager.wxLoginTransactionPrefix)) {
            return;
        }

        // Only ERR_OK carries a usable code; every other error code is reported to listeners as
        // "002001".
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            this.loginWithWechatCode(resp.code);
        } else {
            this.showLoginFailedToast();
            for (AccountListener listener : this.listeners) {
                listener.onAccountFailedToLogIn("002001");
            }
        }
    }

    /**
     * Sets the flag only when a card exists and its balance is above 0; otherwise it leaves the
     * flag as it was.
     */
    public void checkIfNeedLoginAgainForTcoCard() {
        TCOCard card = TCOManager.getCard();
        if (card != null && card.getBalance() > 0) {
            // tco卡余额大于0时，标记需要重新登录
            needLoginAgain = true;
        }
    }

    /**
     * value is the string sent to the server as the login purpose; the constant names must also
     * exist in BaseLoginHandler.LoginPurpose for the mapping in loginWithWechatCode.
     */
    public enum LoginPurpose {
        Normal("normal"),
        ReadMsg("read_msg"),
        UploadPost("upload_post"),
        LikePost("like_post"),
        EditPost("edit_post"),
        DeletePost("delete_post"),
        ShareImage("share_image"),
        Debug("debug"),
        OfflineMap("offline_map"),
        Webview("webview"),
        Tco("tco"),
        UnKnown("unknown");

        public String value;

        LoginPurpose(String value) {
            this.value = value;
        }
    }

}
