/*
 * Main menu user home button: opens the user home screen with a plain intent and records the
 * user_home_button click event in analytics right after.
 */
package com.garmetro.map.activity;

import android.content.Intent;
import android.view.View;

import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.utils.SingleClickListener;

final class MainActivity$6 extends SingleClickListener {
    final MainActivity activity;

    MainActivity$6(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onSingleClick(View view) {
        this.activity.startActivity(new Intent(this.activity, UserHomeActivity.class));
        Analytics.sendMainMenuClickedEvent("user_home_button");
    }
}
