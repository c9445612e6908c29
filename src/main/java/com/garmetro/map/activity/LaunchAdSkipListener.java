/*
 * Handles the skip button on the launch ad: it reports a skip to the stats API and to analytics,
 * then leaves WelcomeActivity for the main screen.
 */
package com.garmetro.map.activity;

import android.view.View;

import com.garmetro.map.network.AnalyticsApi;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.utils.SingleClickListener;

import java.util.HashMap;

final class LaunchAdSkipListener extends SingleClickListener {

    final WelcomeActivity activity;

    LaunchAdSkipListener(WelcomeActivity activity, int interval) {
        super(interval);
        this.activity = activity;
    }

    @Override
    public final void onSingleClick(View v) {
        AnalyticsApi.doReportStatsLaunchAd(this.activity.launchAd.entity.ad_id, "skip");
        HashMap<String, String> map = new HashMap<>();
        map.put("ad", this.activity.launchAd.entity.ad_id);
        Analytics.onEvent("funnel_skip_launch_ad", map);
        // This also clears the handler's pending MSG_SKIP_AD, so no watch report follows the skip.
        this.activity.clearInputMethodViewReferences();
    }
}
