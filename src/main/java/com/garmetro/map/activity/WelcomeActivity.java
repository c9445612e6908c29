/*
 * Launch screen that either asks for privacy and terms consent or shows an optional launch ad
 * before moving to MainActivity. When consent has already been given, it loads a valid ad, and a
 * handler polls every 200 ms until the offline map manager is initialized. It then shows the ad
 * and schedules the ad's end, or leaves at once when there is no ad. The listeners share launchAd,
 * adClicked and handler with this class, and each move to the main screen goes through
 * clearInputMethodViewReferences.
 */
package com.garmetro.map.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garmetro.map.R;
import com.garmetro.map.activity.main.MainActivity;
import com.garmetro.map.fragment.PpAndTosAuthorizationFragment;
import com.garmetro.map.manager.AppPreferences;
import com.garmetro.map.manager.ChatManager;
import com.garmetro.map.manager.LaunchAdManager;
import com.garmetro.map.mapbox.OfflineManager;
import com.garmetro.map.network.AnalyticsApi;
import com.garmetro.map.network.account.DeviceReporter;
import com.garmetro.map.thirdPart.Analytics;

import io.rong.imlib.model.Conversation;

import java.util.HashMap;

public class WelcomeActivity extends BaseActivity {
    private static final int MSG_WAIT_FOR_INIT = 1;
    private static final int MSG_SKIP_AD = 2;
    private static final long WAIT_INTERVAL_MS = 200;
    private static final String ACTION_SKIP = "skip";
    private static final String ACTION_WATCH = "watch";
    private static final String ACTION_CLICK = "click";
    /**
     * Seconds used when an ad's duration is 0.
     */
    public static final int DEFAULT_AD_DURATION = 3;

    /**
     * Package-visible so the click and skip listeners can read the ad entity. It stays null when
     * consent is pending or no ad is valid.
     */
    LaunchAdManager.LaunchAd launchAd;
    /**
     * Set by the click listener once a target is opened; onResume uses it to go on to the main
     * screen when the user comes back.
     */
    boolean adClicked;
    Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WAIT_FOR_INIT:
                    // There is no limit on retries: the screen waits here until the map is ready.
                    if (!isMapInited()) {
                        // 地图未初始化完成，等待200ms
                        handler.sendEmptyMessageDelayed(MSG_WAIT_FOR_INIT, WAIT_INTERVAL_MS);
                        return;
                    }

                    // 地图初始化完成，展示启动广告
                    if (launchAd != null) {
                        showLaunchAd();
                        // duration is in seconds, so the default of 3 schedules the skip after 3 *
                        // 1000 = 3000 ms.
                        handler.sendEmptyMessageDelayed(MSG_SKIP_AD, launchAd.entity.duration * 1000);
                    } else {
                        // 没有广告需要显示，直接进入主页面
                        clearInputMethodViewReferences();
                    }
                    break;
                case MSG_SKIP_AD:
                    // 广告展示时间结束，进入主页面
                    AnalyticsApi.doReportStatsLaunchAd(launchAd.entity.ad_id, ACTION_WATCH);
                    clearInputMethodViewReferences();
                    break;
            }
        }
    };
    private static final String TAG3 = "WelcomeActivity";
    private ImageView adImage;
    private LinearLayout skipAdView;

    private void showLaunchAd() {
        HashMap<String, String> map = new HashMap<>();
        map.put("ad", launchAd.entity.ad_id);
        Analytics.onEvent("funnel_show_launch_ad", map);
        adImage.setImageDrawable(launchAd.drawable);

        if (!TextUtils.isEmpty(launchAd.entity.target_link)) {
            // 广告带有链接时才响应点击
            HashMap<String, String> mapLink = new HashMap<>();
            mapLink.put("ad", launchAd.entity.ad_id);
            Analytics.onEvent("funnel_show_launch_ad_with_link", mapLink);
            adImage.setOnClickListener(new LaunchAdClickListener(this, 10000));
        }
        skipAdView.setVisibility(View.VISIBLE);
        skipAdView.setOnClickListener(new LaunchAdSkipListener(this, 10000));
    }

    private PpAndTosAuthorizationFragment privacyFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setCutoutMode(1);
        setFullScreen();

        super.onCreate(savedInstanceState);
        // When the static flag is already set and consent was given, the activity finishes at once
        // without going to the main screen. The next line sets the flag, so a later creation in
        // the same process takes this exit.
        if (CKMapApplication.isDebugBuild && !AppPreferences.shouldWatchPPAndTos()) {
            super.finish();
            return;
        }

        CKMapApplication.isDebugBuild = true;

        DeviceReporter.sendRequest();

        setContentView(R.layout.activity_welcome);
        View flPrivacy = findViewById(R.id.ppAndTosFrameLayout);
        adImage = (ImageView) findViewById(R.id.launch_ad_image);
        skipAdView = (LinearLayout) findViewById(R.id.skip_ad);

        // 判断用户是否看过隐私政策并决定显示的界面
        if (AppPreferences.shouldWatchPPAndTos()) {
            if (privacyFragment == null) {
                privacyFragment = new PpAndTosAuthorizationFragment();
                privacyFragment.setEventListener(new PrivacyAgreeListener(this));
                // Commits synchronously and tolerates saved state, so the fragment is attached
                // before its container is made visible.
                getSupportFragmentManager().beginTransaction().replace(R.id.ppAndTosFrameLayout, privacyFragment).commitNowAllowingStateLoss();
            }

            flPrivacy.setVisibility(View.VISIBLE);
        } else {
            flPrivacy.setVisibility(View.GONE);
            // 检查是否有可以展示的启动广告
            launchAd = LaunchAdManager.getValidLaunchAd();
            if (launchAd != null) {
                // Example: a duration of 0 becomes 3 seconds; any other value, say 5, is kept.
                launchAd.entity.duration = (launchAd.entity.duration == 0) ? DEFAULT_AD_DURATION : launchAd.entity.duration;
            }
            // 开始等待地图出来
            handler.sendEmptyMessageDelayed(MSG_WAIT_FOR_INIT, WAIT_INTERVAL_MS);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 从广告跳转的页面返回后直接进入主页面
        if (adClicked && !AppPreferences.shouldWatchPPAndTos()) {
            clearInputMethodViewReferences();
        }
    }

    /**
     * Cancels the wait and ad timers first, so a delayed message cannot start MainActivity a
     * second time. Example: a data URI with scheme rong, a last path segment equal to the private
     * conversation type's name, and both targetId and title parameters also opens the assistant
     * chat. Otherwise only the main screen opens.
     */
    final void clearInputMethodViewReferences() {
        handler.removeCallbacksAndMessages(null);
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);

        // 来自融云推送的私聊消息，打开助手会话
        Uri fromMessage = getIntent().getData();
        if (fromMessage != null) {
            if ("rong".equals(fromMessage.getScheme())) {
                String backToString = fromMessage.getLastPathSegment();
                String targetId = fromMessage.getQueryParameter("targetId");
                String title = fromMessage.getQueryParameter("title");
                boolean isPrivate = Conversation.ConversationType.PRIVATE.getName().equals(backToString);
                if (targetId != null && title != null && isPrivate) {
                    ChatManager.getInstance().startAssistantChat(WelcomeActivity.this, ChatManager.ChatFrom.NOTIFICATION);
                }
            }
        }
        finish();
    }

    @Override
    public void onDestroy() {
        // Clearing messages here stops a pending MSG_SKIP_AD from reading launchAd after it is
        // nulled.
        launchAd = null;
        handler.removeCallbacksAndMessages(null);
        if (skipAdView != null) {
            skipAdView.setOnClickListener(null);
        }
        if (adImage != null) {
            adImage.setOnClickListener(null);
        }
        super.onDestroy();
    }

    private static boolean isMapInited() {
        return OfflineManager.getInstance().isInited();
    }

    /**
     * Back is ignored, so the user cannot leave the welcome flow before it moves on.
     */
    @Override
    public void onBackPressed() {
        // 强制禁止点击返回
    }
}
