package com.garmetro.map.activity;

import android.view.View;

final class TitleBackClickListener implements View.OnClickListener {
    final PoiDetailActivity activity;

    TitleBackClickListener(PoiDetailActivity poiDetailActivity) {
        this.activity = poiDetailActivity;
    }

    @Override
    public final void onClick(View v) {
        this.activity.finish();
    }
}
