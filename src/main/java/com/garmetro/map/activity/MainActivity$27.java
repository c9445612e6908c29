/*
 * Main menu search button: starts the search box screen with reset set to true and no feature
 * entity, then logs the search menu click.
 */
package com.garmetro.map.activity;

import android.content.Intent;
import android.view.View;

import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.utils.SingleClickListener;

import java.io.Serializable;

final class MainActivity$27 extends SingleClickListener {
    final MainActivity activity;

    MainActivity$27(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onSingleClick(View view) {
        Intent intent = new Intent(this.activity, SearchboxActivity.class);
        intent.setFlags(131072);
        intent.putExtra("reset", true);
        // The cast picks the Serializable overload, so the extra is stored as an explicit null.
        intent.putExtra("featureEntity", (Serializable) null);
        this.activity.startActivity(intent);
        Analytics.sendMainMenuClickedEvent("search");
    }
}
