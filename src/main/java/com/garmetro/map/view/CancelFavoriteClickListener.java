package com.garmetro.map.view;

import android.content.DialogInterface;

final class CancelFavoriteClickListener implements DialogInterface.OnClickListener {
    final PoiDetailsLayout layout;

    CancelFavoriteClickListener(PoiDetailsLayout poiDetailsLayout) {
        this.layout = poiDetailsLayout;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
