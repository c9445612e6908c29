package com.garmetro.map.activity;

import android.content.DialogInterface;

final class CorrectionCancelListener implements DialogInterface.OnClickListener {
    final PoiDetailActivity activity;

    CorrectionCancelListener(PoiDetailActivity poiDetailActivity) {
        this.activity = poiDetailActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
