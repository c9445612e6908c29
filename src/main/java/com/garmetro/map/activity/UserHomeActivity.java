package com.garmetro.map.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmetro.map.R;
import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.manager.account.AccountManager;
import com.garmetro.map.manager.account.BaseLoginHandler;
import com.garmetro.map.manager.AppConfig;
import com.garmetro.map.manager.ChatManager;
import com.garmetro.map.manager.AccountListener;
import com.garmetro.map.manager.WeChatManager;
import com.garmetro.map.mapbox.OfflineManager;
import com.garmetro.map.network.BaseRequest;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.BottomDialog;
import com.garmetro.map.view.MyItemView;
import com.garmetro.map.view.TextAwesome;
import com.facebook.drawee.view.SimpleDraweeView;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.util.HashMap;

/**
 * The profile screen. It is registered for clicks, account callbacks and three EventCenter events
 * in onInternalCreate. Both registrations are removed again in onInternalDestroy.
 */
public class UserHomeActivity extends BaseStatelessActivity implements View.OnClickListener, AccountListener, EventObserver {

    LinearLayout contentLayout;
    private TextAwesome loginButton;
    private TextView userNameText;
    private SimpleDraweeView headImage;
    private MyItemView aboutItem;
    private TextAwesome assistantBadge;
    private SimpleDraweeView adBanner;

    /**
     * Shared by the login button and the head image. A logged-in user goes to their info screen;
     * anyone else starts the WeChat login.
     */
    SingleClickListener userInfoClickListener = new SingleClickListener() {

        @Override
        public void onSingleClick(View view) {
            if (AccountManager.getInstance().isLoggedIn()) {
                startActivity(new Intent(UserHomeActivity.this, UserInfoActivity.class));
            } else {
                AccountManager.getInstance().loginWithWechat(BaseLoginHandler.LoginPurpose.Normal, true);
            }
        }
    };

    @Override
    protected void onInternalCreate(Bundle savedInstanceState) {
        CKUtil.setStatusBarColor(getWindow(), Color.WHITE, true);
        setContentView(R.layout.activity_user_home);
        initViews();

        // These names must match the cases in onObserverEvent, or the event is silently ignored.
        EventPublisher.addObserver(this, "ChatUnreadCountChanged");
        EventPublisher.addObserver(this, "AppConfigChanged");
        EventPublisher.addObserver(this, "SwitchCurrentOfflineTile");
        AccountManager.getInstance().addEventListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The login dialog is dismissed here as well as on login success or failure, so it does
        // not stay up while the screen is in the background.
        dismissProgressDialog("wx_login_progress_dialog");
    }

    @Override
    protected final void onInternalDestroy() {
        EventPublisher.removeObserver(this);
        AccountManager.getInstance().removeEventListener(this);
    }

    /**
     * Static, so it can be checked without this screen being open. True when the assistant has
     * unread messages or an app upgrade is available.
     */
    public static boolean hasNewTips() {
        boolean hasNewMessage = ChatManager.getInstance().getAssistantUnreadCount() > 0;
        boolean canUpgrade = CKUtil.canUpgradeAppVersion();
        // The non-short-circuit | means both checks always run; the result is the same as ||.
        return canUpgrade | hasNewMessage;
    }

    @Override
    public void onClick(View view) {
        // Every id handled here must also get this listener in initViews, or the click never
        // arrives.
        switch (view.getId()) {
            case R.id.awesomeTitleBack:
                finish();
                break;
            case R.id.simpleDraweeAdBanner:
                CKWebActivity.startGeneralActivity(this,
                        BaseRequest.getRequestUrl(AppConstants.USER_AD_BANNER_PATH, null), true, null);
                break;
            case R.id.linearAssistant:
                // A false return means the chat could not be opened, and the user is told so by a
                // toast.
                if (!ChatManager.getInstance().startAssistantChat(this, ChatManager.ChatFrom.CS_MAIN)) {
                    Toast.makeText(CKMapApplication.getContext(), R.string.chat_with_assistant_failed,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.linearOffline:
                startActivity(new Intent(UserHomeActivity.this, OfflineMapActivity.class));
                break;
            case R.id.myItemAbout:
                startActivity(new Intent(UserHomeActivity.this, AboutUsActivity.class));
                break;
            case R.id.myItemMarket:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.garmetro.map"));
                // Without this check, startActivity would throw when no app store can handle the
                // market URI.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "没有发现应用市场", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.myItemShare:
                showShareDialog();
                break;
        }
    }

    /**
     * All three options follow the same order: check the app is installed, then check API support,
     * then share. share_app is logged only when the share call is actually made.
     */
    private void showShareDialog() {
        new BottomDialog.Builder(this)
                .setTitle("推荐给好友", ContextCompat.getColor(this, R.color.text_normal_black))
                .addOption("微信好友", Color.BLUE, new BottomDialog.OptionClickListener() {
                    @Override
                    public void onOptionClick() {
                        IWXAPI weChatApi = WeChatManager.getWxAPI();
                        if (!weChatApi.isWXAppInstalled()) {
                            Toast.makeText(CKMapApplication.getContext(), R.string.we_chat_not_install, Toast.LENGTH_SHORT).show();
                        } else if (!weChatApi.isWXAppSupportAPI()) {
                            Toast.makeText(CKMapApplication.getContext(), R.string.share_failed_we_chat_not_support,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.garmetro);
                            // The last argument is true here and false in the timeline option. It
                            // tells a friend share from a timeline share, matching the wxfriend
                            // and wxtimeline analytics types.
                            CKUtil.shareWeChatWebPage(getString(R.string.wx_share_title), getString(R.string.wx_share_msg),
                                    "https://app.travelmap.example", bitmap, true);
                            HashMap<String, String> params = new HashMap<>(1);
                            params.put("type", "wxfriend");
                            Analytics.onEvent("share_app", params);
                        }
                    }
                })
                .addOption("微信朋友圈", Color.BLUE, new BottomDialog.OptionClickListener() {
                    @Override
                    public void onOptionClick() {
                        IWXAPI weChatApi = WeChatManager.getWxAPI();
                        if (!weChatApi.isWXAppInstalled()) {
                            Toast.makeText(CKMapApplication.getContext(), R.string.we_chat_not_install, Toast.LENGTH_SHORT).show();
                        } else if (!weChatApi.isWXAppSupportAPI()) {
                            Toast.makeText(CKMapApplication.getContext(), R.string.share_failed_we_chat_not_support,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.garmetro);
                            CKUtil.shareWeChatWebPage(getString(R.string.wx_share_title), getString(R.string.wx_share_msg),
                                    "https://app.travelmap.example", bitmap, false);
                            HashMap<String, String> params = new HashMap<>(1);
                            params.put("type", "wxtimeline");
                            Analytics.onEvent("share_app", params);
                        }
                    }
                })
                .addOption("新浪微博", Color.BLUE, new BottomDialog.OptionClickListener() {
                    @Override
                    public void onOptionClick() {
                        IWeiboShareAPI weiBoApi =
                                WeiboShareSDK.createWeiboAPI(getApplicationContext(), "YOUR_WEIBO_APP_KEY");
                        if (!weiBoApi.isWeiboAppInstalled()) {
                            Toast.makeText(CKMapApplication.getContext(), R.string.wei_bo_not_install, Toast.LENGTH_SHORT).show();
                        } else if (!weiBoApi.isWeiboAppSupportAPI()) {
                            Toast.makeText(CKMapApplication.getContext(), R.string.share_failed_wei_bo_not_support,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.garmetro);
                            CKUtil.shareWeiboWebPage(getString(R.string.wx_share_title), getString(R.string.wb_share_msg),
                                    "https://app.travelmap.example", bitmap, UserHomeActivity.this);

                            HashMap<String, String> params = new HashMap<>(1);
                            params.put("type", "weibo");
                            Analytics.onEvent("share_app", params);
                        }
                    }
                })
                .create().show();
    }

    /**
     * Login success closes the progress dialog, then redraws the header with the fade-in.
     */
    @Override
    public void onAccountLoggedIn(BaseLoginHandler.LoginPurpose loginPurpose) {
        dismissProgressDialog("wx_login_progress_dialog");
        refreshLoginState(true);
    }

    @Override
    public void onAccountLoggedOut() {
        refreshLoginState(true);
    }

    @Override
    public void onAccountFailedToLogIn(String errorMessage) {
        dismissProgressDialog("wx_login_progress_dialog");
    }

    @Override
    public void onAccountRefreshInfo() {

    }

    @Override
    public void onAccountFailedToRefreshInfo(String errorMessage) {

    }

    @Override
    public void onObserverEvent(String eventName, Object info) {
        switch (eventName) {
            case "AppConfigChanged": {
                refreshAboutUpgradeHint();
                refreshAdBanner();
                break;
            }
            case "ChatUnreadCountChanged": {
                refreshAssistantBadge();
                break;
            }
            // Leaves this screen only when offline mode becomes enabled. Switching it off does
            // nothing here.
            case "SwitchCurrentOfflineTile":
                if (OfflineManager.isOfflineModeEnabled()) {
                    finish();
                }
                break;
        }
    }

    private void initViews() {
        TextAwesome awesomeTitleBack = (TextAwesome) findViewById(R.id.awesomeTitleBack);
        NestedScrollView nestedScrollView = (NestedScrollView) findViewById(R.id.nestedScrollView);
        contentLayout = (LinearLayout) findViewById(R.id.linearContent);
        loginButton = (TextAwesome) findViewById(R.id.awesomeLogin);
        userNameText = (TextView) findViewById(R.id.textUserName);
        headImage = (SimpleDraweeView) findViewById(R.id.simpleDraweeHeadImage);
        LinearLayout offlineLayout = (LinearLayout) findViewById(R.id.linearOffline);
        LinearLayout assistantLayout = (LinearLayout) findViewById(R.id.linearAssistant);
        assistantBadge = (TextAwesome) findViewById(R.id.awesomeAssistantNew);
        MyItemView marketItem = (MyItemView) findViewById(R.id.myItemMarket);
        MyItemView shareItem = (MyItemView) findViewById(R.id.myItemShare);
        aboutItem = (MyItemView) findViewById(R.id.myItemAbout);
        adBanner = (SimpleDraweeView) findViewById(R.id.simpleDraweeAdBanner);

        // Keep the content at least as tall as the scroll view.
        nestedScrollView.addOnLayoutChangeListener(new NestedScrollView.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The new scroll-view height. For example, growing from 800 px to 1200 px sets the
                // minimum to 1200. A later pass at 1200 px changes nothing.
                int change = bottom - top;
                int minimumHeight = contentLayout.getMinimumHeight();
                if ((oldBottom - oldTop != change) && (minimumHeight != change)) {
                    contentLayout.setMinimumHeight(change);
                }
            }
        });
        loginButton.setOnClickListener(userInfoClickListener);
        headImage.setOnClickListener(userInfoClickListener);
        awesomeTitleBack.setOnClickListener(this);
        offlineLayout.setOnClickListener(this);
        assistantLayout.setOnClickListener(this);
        marketItem.setOnClickListener(this);
        shareItem.setOnClickListener(this);
        aboutItem.setOnClickListener(this);
        adBanner.setOnClickListener(this);

        // false because on the first draw the header should appear without the fade-in.
        refreshLoginState(false);
        refreshAssistantBadge();
        refreshAboutUpgradeHint();
        refreshAdBanner();
    }

    private void refreshAssistantBadge() {
        setBadgeCount(assistantBadge, ChatManager.getInstance().getAssistantUnreadCount());
    }

    /**
     * Zero or negative hides the badge. Above 99 it shows "99+" at the wider size, so 120 appears
     * as "99+" while 42 appears as "42" at the normal width.
     */
    private void setBadgeCount(@NonNull TextAwesome badge, int count) {
        if (count > 0) {
            badge.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) badge.getLayoutParams();
            params.width = count > 99 ?
                    getResources().getDimensionPixelSize(R.dimen.my_has_new_hint_over_width) :
                    getResources().getDimensionPixelSize(R.dimen.my_has_new_hint_width);
            badge.setText(count > 99 ? "99+" : String.valueOf(count));
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    private void refreshAboutUpgradeHint() {
        boolean canUpgrade = CKUtil.canUpgradeAppVersion();
        aboutItem.setHasNew(canUpgrade);
    }

    private void refreshAdBanner() {
        // A null or empty URL hides the banner and clears its image, so a removed banner does not
        // keep its old picture.
        boolean hasBanner = !TextUtils.isEmpty(AppConfig.getUserAdBannerImageUrl());
        adBanner.setVisibility(hasBanner ? View.VISIBLE : View.GONE);
        adBanner.setImageURI(hasBanner ? AppConfig.getUserAdBannerImageUrl() : null);
    }

    /**
     * Fades the head image from transparent to opaque over 2000 ms. setFillAfter keeps it opaque
     * when the animation ends.
     */
    private void startFadeInAnimation() {
        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(2000);
        fadeInAnimation.setFillAfter(true);
        headImage.startAnimation(fadeInAnimation);
    }

    /**
     * needAnim is true only for account changes after the screen is set up.
     */
    private void refreshLoginState(boolean needAnim) {
        AccountManager accountManager = AccountManager.getInstance();
        if (accountManager.isLoggedIn()) {
            headImage.setImageURI(accountManager.getAccountInfo().avatar);
            loginButton.setText(getString(R.string.fa_user) + " " + getString(R.string.my_activity_my_information));
            // The nickname is kept to one line. The logged-out prompt may wrap.
            userNameText.setSingleLine(true);
            userNameText.setText(accountManager.getAccountInfo().nickname);
        } else {
            headImage.setImageURI("");
            loginButton.setText(getString(R.string.fa_wechat) + " " + getString(R.string.wechat_login));
            userNameText.setSingleLine(false);
            userNameText.setText(R.string.my_activity_no_login);
        }
        if (needAnim) {
            startFadeInAnimation();
        }
    }
}
