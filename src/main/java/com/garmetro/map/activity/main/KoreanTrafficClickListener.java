/*
 * Opens KoreanTrafficCardMainActivity from the map screen's traffic-card entrance view, setting
 * the intent extra "from" to "main_view".
 */
package com.garmetro.map.activity.main;

import android.content.Intent;
import android.view.View;

import com.garmetro.map.activity.nfc.KoreanTrafficCardMainActivity;
import com.garmetro.map.utils.SingleClickListener;

final class KoreanTrafficClickListener extends SingleClickListener {
    final MapModeFragment outer;

    KoreanTrafficClickListener(MapModeFragment mapModeFragment) {
        outer = mapModeFragment;
    }

    @Override
    public void onSingleClick(View v) {
        Intent kRIntent = new Intent(outer.getContext(), KoreanTrafficCardMainActivity.class);
        kRIntent.putExtra("from", "main_view");
        outer.startActivity(kRIntent);
    }
}
