/*
 * Turns command URIs from a web page into native actions. The "command" query parameter picks one
 * of six actions: a WeChat login, a customer-service chat, an ACTION_VIEW launch, a clipboard
 * copy, or a WeChat or Weibo web-page share, and each reads its own query parameters. Login is
 * asynchronous: a progress dialog is shown under a key, this fragment registers as an
 * AccountManager listener, and the login callbacks or onPause dismiss the dialog by that same key.
 * Shares first check that the target app is installed and supports the API, then require title,
 * desc and url, and attach an optional Base64 image. The private helpers at the end run the same
 * steps as the matching switch cases for a single URI.
 */
package com.garmetro.map.fragment.web;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.garmetro.map.R;
import com.garmetro.map.activity.BaseActivity;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.fragment.BaseFragment;
import com.garmetro.map.manager.account.AccountManager;
import com.garmetro.map.manager.account.BaseLoginHandler;
import com.garmetro.map.manager.ChatManager;
import com.garmetro.map.manager.AccountListener;
import com.garmetro.map.manager.WeChatManager;
import com.garmetro.map.utils.CKUtil;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Abstract base for web-view fragments; it implements AccountListener so it can receive the
 * outcome of a login it starts itself.
 */
public abstract class CKCommandWebViewFragment extends BaseFragment implements AccountListener {

    /**
     * Values compared against the "command" query parameter; commandParam below is the name of
     * that parameter.
     */
    static final String loginCommand = "login";
    static final String chatCsCommand = "chat_cs";
    static final String systemActionCommand = "system_action";
    static final String copyTextCommand = "copy_text";
    static final String shareWechatCommand = "share_wechat";
    static final String shareWeiboCommand = "share_weibo";
    static final String commandParam = "command";

    private static final String logTag = "CkCommandWebViewFrag";

    /**
     * Key of the login progress dialog, set just before a login starts and read by every dismiss
     * call; it stays null until the first login, and each new login overwrites it.
     */
    private String progressDialogKey;

    /**
     * Dispatches on the "command" query parameter; a missing parameter returns at once, and an
     * unrecognised value falls to default and does nothing. Every failure path breaks out of the
     * switch after at most a toast, so callers get no result back.
     */
    public void handleDefaultCommand(Uri uri) {
        String command = uri.getQueryParameter(commandParam);
        if (command == null) {
            return;
        }
        switch (command) {
            case loginCommand:
                /* 使用微信登录 */
                if (!AccountManager.getInstance().isLoggedIn()) {
                    IWXAPI wxapi = WeChatManager.getWxAPI();
                    // Installation is checked before API support, and each failure shows a toast
                    // and leaves before any dialog is shown or listener registered.
                    if (!wxapi.isWXAppInstalled()) {
                        Toast.makeText(CKMapApplication.getContext(), R.string.we_chat_not_install, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    if (!wxapi.isWXAppSupportAPI()) {
                        Toast.makeText(CKMapApplication.getContext(), R.string.login_failed_we_chat_not_support, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // The key is the elapsed-realtime milliseconds at the moment of the request,
                    // for example "123456789", so each login's dialog gets a distinct key.
                    progressDialogKey = String.valueOf(SystemClock.elapsedRealtime());
                    ((BaseActivity) getActivity()).showProgressDialog(progressDialogKey, getString(R.string.login_tips));

                    final AccountManager accManager = AccountManager.getInstance();
                    // The listener is registered before loginWithWechat is called, so a result
                    // reported from within that call still reaches this fragment.
                    accManager.addEventListener(this);
                    accManager.loginWithWechat(BaseLoginHandler.LoginPurpose.Webview, false);
                }
                break;
            case chatCsCommand:
                /* 打开客服聊天 */
                openCustomerService();
                break;
            case systemActionCommand:
                /* 打开系统action */
                String actionTo = uri.getQueryParameter("to");
                // A missing or empty "to" does nothing; any exception from parsing or starting the
                // activity, such as no app handling the URI, is logged and swallowed.
                if (!TextUtils.isEmpty(actionTo)) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(actionTo));
                        startActivity(intent);
                    } catch (Exception e) {
                        CKUtil.logExceptionStacktrace(logTag, e);
                    }
                }
                break;
            case copyTextCommand:
                /* 复制文字 */
                String textParam = uri.getQueryParameter("text");
                if (!TextUtils.isEmpty(textParam)) {
                    String text;
                    try {
                        // getQueryParameter has already percent-decoded the value once, so this is
                        // a second decoding pass: a raw "a%2520b+c" arrives here as "a%20b+c" and
                        // becomes "a b c", because URLDecoder also turns '+' into a space.
                        text = URLDecoder.decode(textParam, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        CKUtil.logExceptionStacktrace(logTag, e);
                        new StringBuilder("handleDefaultCommand: copy text decode uri fail. ").append(e.getMessage());
                        // On a decoding failure the copy is skipped entirely.
                        break;
                    }
                    copyText(text);
                }
                break;
            case shareWechatCommand:
                /* 微信分享 */
                IWXAPI iwxapi = WeChatManager.getWxAPI();
                if (!iwxapi.isWXAppInstalled()) {
                    Toast.makeText(CKMapApplication.getContext(), R.string.we_chat_not_install, Toast.LENGTH_SHORT).show();
                    break;
                }
                if (!iwxapi.isWXAppSupportAPI()) {
                    Toast.makeText(CKMapApplication.getContext(), R.string.share_failed_we_chat_not_support, Toast.LENGTH_SHORT).show();
                    break;
                }
                String shairTo = uri.getQueryParameter("to");
                boolean shareToFriend;
                // "to" must be exactly "friend" or "timeline"; any other value, including a
                // missing one, ends the command without a toast.
                if ("friend".equals(shairTo)) {
                    shareToFriend = true;
                } else if ("timeline".equals(shairTo)) {
                    shareToFriend = false;
                } else {
                    new StringBuilder("shareWeChat: share to param is error. param is [")
                            .append(shairTo).append("].");
                    break;
                }
                String titleParam = uri.getQueryParameter("title");
                String descParam = uri.getQueryParameter("desc");
                String urlParam = uri.getQueryParameter("url");
                // Title, url and desc are all required; img is optional.
                if (TextUtils.isEmpty(titleParam)
                        || TextUtils.isEmpty(urlParam)
                        || TextUtils.isEmpty(descParam)) {
                    Toast.makeText(getContext(), "分享失败", Toast.LENGTH_SHORT).show();
                    break;
                }
                // The bitmap is null when img is absent or cannot be decoded, and the share still
                // goes ahead.
                CKUtil.shareWeChatWebPage(titleParam, descParam, urlParam,
                        decodeBase64Bitmap(uri.getQueryParameter("img")), shareToFriend);
                break;
            case shareWeiboCommand:
                /* 微博分享 */
                IWeiboShareAPI iWeiboShareAPI = WeiboShareSDK.createWeiboAPI(getContext().getApplicationContext(), "YOUR_WEIBO_APP_KEY");
                if (!iWeiboShareAPI.isWeiboAppInstalled()) {
                    Toast.makeText(CKMapApplication.getContext(), R.string.wei_bo_not_install, Toast.LENGTH_SHORT).show();
                    break;
                }
                if (!iWeiboShareAPI.isWeiboAppSupportAPI()) {
                    Toast.makeText(CKMapApplication.getContext(), R.string.share_failed_wei_bo_not_support, Toast.LENGTH_SHORT).show();
                    break;
                }
                String titleParamB = uri.getQueryParameter("title");
                String descParamB = uri.getQueryParameter("desc");
                String urlParamB = uri.getQueryParameter("url");
                if (TextUtils.isEmpty(titleParamB)
                        || TextUtils.isEmpty(urlParamB)
                        || TextUtils.isEmpty(descParamB)) {
                    Toast.makeText(getContext(), "分享失败", Toast.LENGTH_SHORT).show();
                    break;
                }
                // Unlike the WeChat share, the Weibo share takes the hosting activity rather than
                // a friend/timeline flag.
                CKUtil.shareWeiboWebPage(titleParamB, descParamB, urlParamB,
                        decodeBase64Bitmap(uri.getQueryParameter("img")), getActivity());
                break;
            default:
                break;
        }
    }

    private static void doNothing() {
    }

    /**
     * Any successful login closes the dialog, whatever its purpose.
     */
    @Override
    public void onAccountLoggedIn(BaseLoginHandler.LoginPurpose loginPurpose) {
        ((BaseActivity) getActivity()).dismissProgressDialog(progressDialogKey);
    }

    @Override
    public void onAccountLoggedOut() {
    }

    /**
     * A failed login also closes the dialog; the error message is not shown.
     */
    @Override
    public void onAccountFailedToLogIn(String errorMsg) {
        ((BaseActivity) getActivity()).dismissProgressDialog(progressDialogKey);
    }

    @Override
    public void onAccountRefreshInfo() {
    }

    @Override
    public void onAccountFailedToRefreshInfo(String errorMsg) {
    }

    /**
     * Runs on every pause, so the dialog is closed whenever the fragment leaves the foreground; if
     * no login was ever started, the key passed is still null.
     */
    @Override
    public void onPause() {
        super.onPause();
        ((BaseActivity) getActivity()).dismissProgressDialog(progressDialogKey);
    }

    @Nullable
    private static Bitmap decodeBase64Bitmap(String base64) {
        if (TextUtils.isEmpty(base64)) {
            return null;
        }

        // Spaces are turned back into '+' because query-parameter decoding turns '+' into a space:
        // "ab+c/" arrives as "ab c/" and is restored to "ab+c/" before decoding.
        base64 = base64.replace(' ', '+');
        Bitmap bitmap = null;
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            CKUtil.logExceptionStacktrace(logTag, e);
        }
        return bitmap;
    }

    @SuppressLint("PrivateResource")
    private static void copyTextFromUri(Uri uri) {
        String textParam = uri.getQueryParameter("text");
        if (!TextUtils.isEmpty(textParam)) {
            String text;
            try {
                text = URLDecoder.decode(textParam, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                CKUtil.logExceptionStacktrace(logTag, e);
                new StringBuilder("handleDefaultCommand: copy text decode uri fail. ").append(e.getMessage());
                return;
            }
            copyText(text);
        }
    }

    /**
     * Shows the success toast as soon as CKUtil.copyText returns; being protected static,
     * subclasses can call it without an instance.
     */
    protected static void copyText(String text) {
        CKUtil.copyText(text);
        Toast.makeText(CKMapApplication.getContext(), R.string.toast_copy_success, Toast.LENGTH_SHORT).show();
    }

    /**
     * Performs the same checks and share as the share_weibo case, returning early with a toast on
     * each failure.
     */
    private void shareWeibo(Uri uri) {
        IWeiboShareAPI iWeiboShareAPI = WeiboShareSDK.createWeiboAPI(getContext().getApplicationContext(), "YOUR_WEIBO_APP_KEY");
        if (!iWeiboShareAPI.isWeiboAppInstalled()) {
            Toast.makeText(CKMapApplication.getContext(), R.string.wei_bo_not_install, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!iWeiboShareAPI.isWeiboAppSupportAPI()) {
            Toast.makeText(CKMapApplication.getContext(), R.string.share_failed_wei_bo_not_support, Toast.LENGTH_SHORT).show();
            return;
        }
        String titleParam = uri.getQueryParameter("title");
        String descParam = uri.getQueryParameter("desc");
        String urlParam = uri.getQueryParameter("url");
        if (TextUtils.isEmpty(titleParam)
                || TextUtils.isEmpty(urlParam)
                || TextUtils.isEmpty(descParam)) {
            Toast.makeText(getContext(), "分享失败", Toast.LENGTH_SHORT).show();
            return;
        }
        CKUtil.shareWeiboWebPage(titleParam, descParam, urlParam,
                decodeBase64Bitmap(uri.getQueryParameter("img")), getActivity());
    }

    /**
     * Performs the same steps as the share_wechat case; an invalid "to" returns without a toast.
     */
    private void shareWeChat(Uri uri) {
        IWXAPI iwxapi = WeChatManager.getWxAPI();
        if (!iwxapi.isWXAppInstalled()) {
            Toast.makeText(CKMapApplication.getContext(), R.string.we_chat_not_install, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!iwxapi.isWXAppSupportAPI()) {
            Toast.makeText(CKMapApplication.getContext(), R.string.share_failed_we_chat_not_support, Toast.LENGTH_SHORT).show();
            return;
        }
        String shareTo = uri.getQueryParameter("to");
        boolean shareToFriend;
        if ("friend".equals(shareTo)) {
            shareToFriend = true;
        } else if ("timeline".equals(shareTo)) {
            shareToFriend = false;
        } else {
            new StringBuilder("shareWeChat: share to param is error. param is [")
                    .append(shareTo).append("].");
            return;
        }
        String titleParam = uri.getQueryParameter("title");
        String descParam = uri.getQueryParameter("desc");
        String urlParam = uri.getQueryParameter("url");
        if (TextUtils.isEmpty(titleParam)
                || TextUtils.isEmpty(urlParam)
                || TextUtils.isEmpty(descParam)) {
            Toast.makeText(getContext(), "分享失败", Toast.LENGTH_SHORT).show();
            return;
        }
        CKUtil.shareWeChatWebPage(titleParam, descParam, urlParam,
                decodeBase64Bitmap(uri.getQueryParameter("img")), shareToFriend);
    }

    /**
     * Same as the system_action case, but it builds the intent with the two-argument ACTION_VIEW
     * constructor.
     */
    private void openSystemAction(Uri uri) {
        String actionTo = uri.getQueryParameter("to");
        if (!TextUtils.isEmpty(actionTo)) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(actionTo)));
            } catch (Exception e) {
                CKUtil.logExceptionStacktrace(logTag, e);
            }
        }
    }

    /**
     * Final, so subclasses cannot override it; it always tags the chat with the CS_WEB source.
     */
    final void openCustomerService() {
        startAssistantChat(ChatManager.ChatFrom.CS_WEB);
    }

    private void startAssistantChat(@NonNull ChatManager.ChatFrom chatFrom) {
        // A false result from ChatManager is the only failure signal, and it produces a toast.
        if (!ChatManager.getInstance().startAssistantChat(getContext(), chatFrom)) {
            Toast.makeText(CKMapApplication.getContext(), R.string.chat_with_assistant_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same flow as the login case: it returns early when already logged in or when WeChat is
     * missing or unsupported, and otherwise shows the dialog, registers the listener and starts
     * the Webview-purpose login.
     */
    private void loginWithWechat() {
        final AccountManager accManager = AccountManager.getInstance();
        if (!accManager.isLoggedIn()) {
            IWXAPI wxapi = WeChatManager.getWxAPI();
            if (!wxapi.isWXAppInstalled()) {
                Toast.makeText(CKMapApplication.getContext(), R.string.we_chat_not_install, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!wxapi.isWXAppSupportAPI()) {
                Toast.makeText(CKMapApplication.getContext(), R.string.login_failed_we_chat_not_support, Toast.LENGTH_SHORT).show();
                return;
            }
            progressDialogKey = String.valueOf(SystemClock.elapsedRealtime());
            ((BaseActivity) getActivity()).showProgressDialog(progressDialogKey, getString(R.string.login_tips));
            accManager.addEventListener(this);
            accManager.loginWithWechat(BaseLoginHandler.LoginPurpose.Webview, false);
        }
    }
}
