/*
 * Handles a tap on the launch ad shown by WelcomeActivity. It logs an analytics event, opens the
 * ad's target according to its action type, and reports the click to the stats API. When a target
 * is opened, it sets the activity's adClicked flag and cancels the activity's pending handler
 * messages. The ad timer then no longer moves on to the main screen, and onResume does that when
 * the user comes back.
 */
package com.garmetro.map.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.garmetro.map.manager.WeChatManager;
import com.garmetro.map.network.AnalyticsApi;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.SingleClickListener;

import java.util.HashMap;

final class LaunchAdClickListener extends SingleClickListener {

    final WelcomeActivity activity;

    LaunchAdClickListener(WelcomeActivity activity, int interval) {
        super(interval);
        this.activity = activity;
    }

    @Override
    public final void onSingleClick(View v) {
        HashMap<String, String> eventParams = new HashMap<>();
        eventParams.put("ad", this.activity.launchAd.entity.ad_id);
        Analytics.onEvent("funnel_click_launch_ad_with_link", eventParams);
        // action_type must be non-null, since switching on a null String throws. An unknown type
        // opens nothing and leaves the ad timer running.
        switch (this.activity.launchAd.entity.action_type) {
            case "system_action":
                // If the view intent fails, the exception is only logged. adClicked stays false
                // and the handler keeps its timer, so the ad still times out normally.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.activity.launchAd.entity.target_link));
                    this.activity.startActivity(intent);
                    this.activity.adClicked = true;
                    this.activity.handler.removeCallbacksAndMessages(null);
                    break;
                } catch (Exception e) {
                    CKUtil.logExceptionStacktrace("WelcomeActivity", e);
                    break;
                }
            case "webpage":
                CKWebActivity.startGeneralActivity(this.activity, this.activity.launchAd.entity.target_link, true, null);
                this.activity.adClicked = true;
                this.activity.handler.removeCallbacksAndMessages(null);
                break;
            case "open_mp":
                this.activity.adClicked = true;
                this.activity.handler.removeCallbacksAndMessages(null);
                String path = this.activity.launchAd.entity.target_link;
                WeChatManager.launchMiniProgram(this.activity.launchAd.entity.mp_id, WeChatManager.formatMiniProgramPath(path, WeChatManager.LaunchMPFrom.LAUNCH_AD));
                break;
        }
        // Runs for every branch, including a failed or unknown action.
        AnalyticsApi.doReportStatsLaunchAd(this.activity.launchAd.entity.ad_id, "click");
    }
}
