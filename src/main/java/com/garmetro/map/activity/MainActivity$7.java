/*
 * Main menu change city button: opens the area screen, then runs MainActivity.access$6300 on the
 * activity and logs the change_city click. The extra call comes after the start request.
 */
package com.garmetro.map.activity;

import android.content.Intent;
import android.view.View;

import com.garmetro.map.activity.area.AreaActivity;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.utils.SingleClickListener;

final class MainActivity$7 extends SingleClickListener {
    final MainActivity activity;

    MainActivity$7(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onSingleClick(View view) {
        this.activity.startActivity(new Intent(this.activity, AreaActivity.class));
        MainActivity.access$6300(this.activity);
        Analytics.sendMainMenuClickedEvent("change_city");
    }
}
