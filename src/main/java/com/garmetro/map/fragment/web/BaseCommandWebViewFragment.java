/*
 * Interprets command links sent from web pages and turns them into native app actions.
 * handleDefaultCommand reads the "command" query parameter and dispatches to one handler: sharing
 * a page to WeChat or Weibo, WeChat login, the customer-service chat, a VIEW intent, or copying
 * text. Each handler reads its own query parameters from that same URI. When a parameter is
 * missing or a required app is absent, the handler returns early, sometimes after a toast, so a
 * bad link never throws out of the dispatcher. Subclasses feed URIs in from their web view client,
 * and WechatLogin stays package-private so it can be overridden.
 */
package com.garmetro.map.fragment.web;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.fragment.BaseFragment;
import com.garmetro.map.manager.ChatManager;
import com.garmetro.map.manager.WeChatManager;
import com.garmetro.map.manager.account.AccountManager;
import com.garmetro.map.manager.account.BaseLoginHandler;
import com.garmetro.map.utils.CKUtil;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Abstract base for web screens; it holds no state of its own, so every command is handled from
 * the URI alone.
 */
public abstract class BaseCommandWebViewFragment extends BaseFragment {

    private static final String LOG_TAG = "CkCommandWebViewFrag";


    //region constants
    static final String COMMAND_KEY = "command";

    /**
     * - 分享微信 URL 参数.
     * - 参数 to [friend|timeline] 微信好友或微信朋友圈
     * - 参数 title 分享标题
     * - 参数 desc 分享描述
     * - 参数 url 网页 url
     * - 参数 img 略缩图
     */
    static final String CMD_SHARE_WECHAT = "share_wechat";
    /**
     * - 分享微博 URL 参数, 仅支持网页分享.
     * - 参数 title 分享标题
     * - 参数 desc 分享描述
     * - 参数 url 网页 url
     * - 参数 img 略缩图
     */
    static final String CMD_SHARE_WEIBO = "share_weibo";
    /**
     * - 开启意图. URL 参数
     * - 参数 to 指向特定的 URI
     */
    static final String CMD_SYSTEM_ACTION = "system_action";
    /**
     * - 喵小助, 客服, 聊天..
     * - 参数 无
     */
    static final String CMD_CHAT_CS = "chat_cs";
    /**
     * - 拷贝文本, URL 参数
     * - param text: UTF-8 encoding, using URLEncode
     */
    static final String CMD_COPY_TEXT = "copy_text";
    /**
     * - 唤起登录.
     */
    static final String CMD_LOGIN = "login";

    //endregion constants

    //region prepared commands

    /**
     * the default commands. just like a short cut.
     *
     * @param uri raw uri
     */
    public void handleDefaultCommand(Uri uri) {
        // The first value of the "command" parameter, already percent-decoded; a URI without it is
        // ignored.
        String command = uri.getQueryParameter(COMMAND_KEY);
        if (command == null) {
            return;
        }
        // Example: "...?command=copy_text&text=hi" reaches copyTextFromUri, while an unrecognised
        // value such as "foo" falls to noOp.
        switch (command) {
            case CMD_SHARE_WECHAT:
                shareWeChatPage(uri);
                break;
            case CMD_SHARE_WEIBO:
                shareWeiboPage(uri);
                break;
            case CMD_LOGIN:
                WechatLogin();
                break;
            case CMD_CHAT_CS:
                openCustomerService();
                break;
            case CMD_SYSTEM_ACTION:
                openLinkFromUri(uri);
                break;
            case CMD_COPY_TEXT:
                copyTextFromUri(uri);
                break;
            default:
                noOp();
                break;
        }
    }

    /**
     * shared a web page via WeiBoShareSDK
     *
     * @param uri command uri carrying the title, desc, url and img parameters
     */
    private void shareWeiboPage(Uri uri) {
        // A new API object is created on every share, using the application context; getContext()
        // must be non-null, so the fragment has to be attached.
        IWeiboShareAPI mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(getContext().getApplicationContext(), "WEIBO_APP_KEY_PLACEHOLDER");
        // The installed check runs first, then API support; either failure shows its own toast and
        // stops before any parameter is read.
        if (!mWeiboShareAPI.isWeiboAppInstalled()) {
            Toast.makeText(CKMapApplication.getContext(), R.string.wei_bo_not_install, Toast.LENGTH_SHORT).show();
            return;
        } else if (!mWeiboShareAPI.isWeiboAppSupportAPI()) {
            Toast.makeText(CKMapApplication.getContext(), R.string.share_failed_wei_bo_not_support, Toast.LENGTH_SHORT).show();
            return;
        }
        String title = uri.getQueryParameter("title");
        String desc = uri.getQueryParameter("desc");
        String url = uri.getQueryParameter("url");
        String bitmap = uri.getQueryParameter("img");
        // title, url and desc are all required, while img is optional and may be absent.
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(url) || TextUtils.isEmpty(desc)) {
            Toast.makeText(getContext(), "分享失败", Toast.LENGTH_SHORT).show();
            return;
        }
        // decodeBase64Bitmap yields null for a missing or undecodable img, so the share still goes
        // ahead without a thumbnail.
        boolean successfulCall = CKUtil.shareWeiboWebPage(title, desc, url, decodeBase64Bitmap(bitmap), getActivity());
        new StringBuilder("toWeiBoShare: sendRequest success? ").append(successfulCall);
    }

    /**
     * shared a web page via WXApi.
     *
     * @param uri command uri carrying the to, title, desc, url and img parameters
     */
    private void shareWeChatPage(Uri uri) {
        if (!WeChatManager.getWxAPI().isWXAppInstalled()) {
            Toast.makeText(CKMapApplication.getContext(), R.string.we_chat_not_install, Toast.LENGTH_SHORT).show();
            return;
        }
        String toWeChat = uri.getQueryParameter("to");
        // "to" must be exactly "friend" or "timeline"; any other value, including a missing one,
        // returns without a toast.
        if (!"friend".equals(toWeChat) && !"timeline".equals(toWeChat)) {
            new StringBuilder("shareWeChat: share to param is error. param is [")
                    .append(toWeChat)
                    .append("].");
            return;
        }
        String title = uri.getQueryParameter("title");
        String desc = uri.getQueryParameter("desc");
        String url = uri.getQueryParameter("url");
        String bitmap = uri.getQueryParameter("img");
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(url) || TextUtils.isEmpty(desc)) {
            Toast.makeText(getContext(), "分享失败", Toast.LENGTH_SHORT).show();
            return;
        }
        // The final flag is true for "friend" and false for "timeline".
        boolean result = CKUtil.shareWeChatWebPage(title, desc, url, decodeBase64Bitmap(bitmap), "friend".equals(toWeChat));
        new StringBuilder("shareWeChat: wxAPI.sendReq? ").append(result);

    }

    @Nullable
    private static Bitmap decodeBase64Bitmap(String base64Str) {
        // Null or empty input gives no thumbnail.
        if (TextUtils.isEmpty(base64Str)) {
            return null;
        }
        // getQueryParameter decodes '+' as a space, which corrupts Base64 text; this restores it,
        // so "ab+c" that arrived as "ab c" becomes "ab+c" again.
        String transformedBase64 = base64Str.replace(' ', '+');
        byte[] data = null;
        try {
            // Base64.decode throws IllegalArgumentException on malformed input; that is logged and
            // treated as no image.
            data = Base64.decode(transformedBase64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            CKUtil.logExceptionStacktrace(LOG_TAG, e);
            return null;
        }
        // BitmapFactory returns null when the bytes are valid Base64 but not a decodable image.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Default branch for unknown commands, so they are silently ignored.
     */
    private static void noOp() {
        // no operation

    }

    /**
     * The value is decoded twice: once by getQueryParameter and again by URLDecoder. Example:
     * text=%2541 becomes "%41" and then "A", and any '+' left after the first pass becomes a
     * space.
     */
    private static void copyTextFromUri(Uri uri) {
        String paramText = uri.getQueryParameter("text");
        if (TextUtils.isEmpty(paramText)) {
            return;
        }
        String text = null;
        try {
            text = URLDecoder.decode(paramText, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            CKUtil.logExceptionStacktrace(LOG_TAG, e);
            new StringBuilder("handleDefaultCommand: copy text decode uri fail. ").append(e.getMessage());
            return;
        }
        // Puts the decoded text on the clipboard through CKUtil.
        CKUtil.copyText(text, null);
    }

    /**
     * The "to" parameter is parsed as a URI and offered to any app that handles ACTION_VIEW.
     */
    private void openLinkFromUri(Uri uri) {
        String url = uri.getQueryParameter("to");
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            CKUtil.logExceptionStacktrace(LOG_TAG, e);
        }
    }

    //endregion prepared commands

    //region custom commands

    void WechatLogin() {
        // Login is started with the Webview purpose; no result is returned here.
        AccountManager.getInstance().loginWithWechat(BaseLoginHandler.LoginPurpose.Webview, true);
    }

    /**
     * start a customer service dialog
     */
    final void openCustomerService() {
        // Customer service is the assistant chat opened with the CS_WEB source.
        openAssistantChat(ChatManager.ChatFrom.CS_WEB);
    }

    final void openAssistantChat(@NonNull ChatManager.ChatFrom chatFrom) {
        // startAssistantChat reports failure by returning false, which is shown as a toast built
        // from the application context.
        if (!ChatManager.getInstance().startAssistantChat(getContext(), chatFrom)) {
            Toast.makeText(CKMapApplication.getContext(), R.string.chat_with_assistant_failed, Toast.LENGTH_SHORT).show();
        }
    }

    //endregion


}
