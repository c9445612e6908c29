/*
 * Fresco postprocessor that leaves the decoded header image unchanged and hands it to the detail
 * activity, whose share listeners send it with shared links.
 */
package com.garmetro.map.activity;

import android.graphics.Bitmap;

import com.facebook.imagepipeline.request.BasePostprocessor;

final class BitmapPostprocessor extends BasePostprocessor {
    final PoiPackDetailActivity activity;

    BitmapPostprocessor(PoiPackDetailActivity poiPackDetailActivity) {
        this.activity = poiPackDetailActivity;
    }

    @Override
    public final void process(Bitmap bitmap) {
        this.activity.bitmap = bitmap;
    }

    @Override
    public final String getName() {
        return "GetBitmap";
    }
}
