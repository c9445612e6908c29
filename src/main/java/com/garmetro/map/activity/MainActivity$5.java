/*
 * Main menu jinnang button: builds the page URL from AppConstants.JINNANG_PATH with no extra
 * parameters and opens it in the general web activity with false and null options. It then logs
 * the click.
 */
package com.garmetro.map.activity;

import android.view.View;

import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.network.HttpRequestManager;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.utils.SingleClickListener;

final class MainActivity$5 extends SingleClickListener {
    final MainActivity activity;

    MainActivity$5(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onSingleClick(View view) {
        CKWebActivity.startGeneralActivity(this.activity, HttpRequestManager.getRequestUrl(AppConstants.JINNANG_PATH, null), false, null);
        Analytics.sendMainMenuClickedEvent("jinnang");
    }
}
