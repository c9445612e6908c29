/*
 * Main menu route button: opens the routes screen with a plain intent carrying no extras, then
 * records the route menu click in analytics.
 */
package com.garmetro.map.activity;

import android.content.Intent;
import android.view.View;

import com.garmetro.map.activity.routes.RoutesActivity;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.utils.SingleClickListener;

final class MainActivity$2 extends SingleClickListener {
    final MainActivity activity;

    MainActivity$2(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onSingleClick(View view) {
        Intent intent = new Intent(this.activity, RoutesActivity.class);
        this.activity.startActivity(intent);
        Analytics.sendMainMenuClickedEvent("route");
    }
}
