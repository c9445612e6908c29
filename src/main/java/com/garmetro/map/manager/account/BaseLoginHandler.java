/*
 * Base class for login providers, used by AccountManager through the LoginCallback interface.
 * createForType builds the concrete handler; only WeChat is mapped, and any other type gives null.
 * Subclasses implement login and dismissDialog and report through notifySuccess or notifyFailure,
 * which both close the subclass's dialog first and then forward to listener. They pass along the
 * stored purpose on success. Nothing in the base assigns listener or purpose, so a subclass must
 * set them for the callback to fire with the right purpose.
 */
package com.garmetro.map.manager.account;

import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.network.CKHTTPJsonResponse;

public abstract class BaseLoginHandler {

    public interface LoginCallback {
        void onLoginSuccess(CKHTTPJsonResponse resp, LoginPurpose purpose);

        void onLoginFailed(String msg);
    }

    public enum LoginType {
        WeChat
    }

    /**
     * Each purpose carries a lowercase string form, returned by getValue.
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
        TcoRecord("tco_record"),
        TCOPay("tco_pay"),
        UnKnown("unknown");

        private String value;

        LoginPurpose(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * When this is null, the notify methods only dismiss the dialog and report nothing.
     */
    protected LoginCallback listener;

    /**
     * Stays UnKnown unless a subclass sets it; it is what onLoginSuccess receives.
     */
    LoginPurpose purpose = LoginPurpose.UnKnown;

    /**
     * Package-private, so only AccountManager's package can create handlers; it returns null for
     * any type without a case.
     */
    static BaseLoginHandler createForType(LoginType type) {
        BaseLoginHandler handler = null;
        switch (type) {
            case WeChat:
                handler = new WeChatLoginHandler();
                break;
            default:
                break;
        }
        return handler;
    }

    protected abstract void login(LoginPurpose purpose, LoginCallback listener);

    protected abstract void dismissDialog();

    protected final void notifySuccess(CKHTTPJsonResponse resp) {
        dismissDialog();
        if (listener != null) {
            listener.onLoginSuccess(resp, purpose);
        }
    }

    /**
     * Uses the app's generic login-failed string resource as the message.
     */
    protected final void notifyFailureWithDefaultTip() {
        notifyFailure(CKMapApplication.getContext().getString(R.string.login_failed_tips));
    }

    protected final void notifyFailure(String msg) {
        dismissDialog();
        if (listener != null) {
            listener.onLoginFailed(msg);
        }
    }
}
