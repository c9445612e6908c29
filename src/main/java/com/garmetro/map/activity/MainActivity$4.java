/*
 * Main menu shake button: starts the shake home screen through its static helper with false as the
 * second argument, then logs the shake menu click.
 */
package com.garmetro.map.activity;

import android.view.View;

import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.utils.SingleClickListener;

final class MainActivity$4 extends SingleClickListener {
    final MainActivity activity;

    MainActivity$4(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onSingleClick(View view) {
        ShakeHomeActivity.startActivity(this.activity, false);
        Analytics.sendMainMenuClickedEvent("shake");
    }
}
