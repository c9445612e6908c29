/*
 * Drives login through WeChat. login checks that WeChat is installed, subscribes to the WeChat and
 * foreground events, and sends an auth request. onObserverEvent then reacts to what comes back: a
 * successful auth response sends its code, together with the stored purpose, to AccountApi, and
 * WeChatLoginCallback reports the server's answer. The waitingForAuth flag, shared across these
 * events, decides whether a return to the foreground means the user left WeChat without
 * authorising. dismissDialog ends the session.
 */
package com.garmetro.map.manager.account;

import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.manager.WeChatManager;
import com.garmetro.map.network.account.AccountApi;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;

public final class WeChatLoginHandler extends BaseLoginHandler implements EventObserver {
    /**
     * Reset to false at each login start and in dismissDialog. It turns true when WeChat sends a
     * request or a successful auth arrives; while it is false, a foreground event counts as
     * failure.
     */
    private boolean waitingForAuth;

    @Override
    protected final void login(BaseLoginHandler.LoginPurpose loginPurpose, BaseLoginHandler.LoginCallback callback) {
        IWXAPI wxAPI = WeChatManager.getWxAPI();
        this.listener = callback;
        // Returns before any observer is registered or the purpose is stored.
        if (!wxAPI.isWXAppInstalled()) {
            this.notifyFailure(CKMapApplication.getContext().getString(R.string.we_chat_not_install));
            return;
        }
        // Observers are subscribed before sendReq, so the events that follow the switch to WeChat
        // reach this handler.
        this.registerObservers();
        // Stored for the code login, which reads its value once the auth response arrives.
        this.purpose = loginPurpose;
        this.waitingForAuth = false;
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "";
        wxAPI.sendReq(req);
    }

    private void loginWithCode(String code) {
        AccountApi.loginWithWechatCode(code, this.purpose.getValue(),
                new WeChatLoginCallback(this));
    }

    @Override
    protected final void dismissDialog() {
        // A single removeObserver call detaches this handler from all three events.
        this.unregisterObservers();
        this.waitingForAuth = false;
    }

    private void registerObservers() {
        EventPublisher.addObserver(this, "WechatOnReq");
        EventPublisher.addObserver(this, "WechatOnResp");
        EventPublisher.addObserver(this, "ApplicationEntersForeground");
    }

    private void unregisterObservers() {
        EventPublisher.removeObserver(this);
    }

    @Override
    public final void onObserverEvent(String eventName, Object data) {
        switch (eventName) {
            case "ApplicationEntersForeground":
                // Back in the foreground without any auth request from WeChat: treat as failed
                if ( !this.waitingForAuth ) {
                    this.notifyFailureWithDefaultTip();
                }
                break;
            case "WechatOnResp":
                // Data that is not a SendAuth.Resp is ignored.
                if ( data instanceof SendAuth.Resp ) {
                    SendAuth.Resp resp = (SendAuth.Resp) data;
                    // Any errCode other than 0, such as a cancel or a denial, falls through to the
                    // default failure below.
                    if ( resp.errCode == 0 ) {
                        // Setting the flag here stops a later foreground event from reporting
                        // failure while the code login is still running.
                        this.waitingForAuth = true;
                        AccountApi.loginWithWechatCode(resp.code, this.purpose
                                        .getValue(), new WeChatLoginCallback(this));
                        return;
                    }
                    this.notifyFailureWithDefaultTip();
                }
                break;
            case "WechatOnReq":
                if (data instanceof SendAuth.Req) {
                    this.waitingForAuth = true;
                }
                break;
            default:
                break;
        }
    }
}
