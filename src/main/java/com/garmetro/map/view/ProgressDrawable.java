/*
 * An invisible drawable that only passes its level changes on to a listener and draws nothing
 * itself. Whoever installs it as a progress image receives progress callbacks instead of a
 * picture. setOnProgressListener must be called before the level first changes, because
 * onLevelChange calls the listener directly.
 */
package com.garmetro.map.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

final class ProgressDrawable extends Drawable {
    /**
     * Drawable levels run from 0 to 10000, so a level of 5000 reads here as half done.
     */
    public static final int MAX_LEVEL = 10000;

    interface OnProgressListener {
        void onProgress(int max, int level);
    }

    private OnProgressListener listener;

    ProgressDrawable() {
    }

    public final void draw(Canvas canvas) {
    }

    public final void setAlpha(int i) {
    }

    public final void setColorFilter(ColorFilter colorFilter) {
    }

    public final int getOpacity() {
        return 0;
    }

    public final void setOnProgressListener(OnProgressListener onProgressListener) {
        this.listener = onProgressListener;
    }

    // The drawable's level is reported as progress out of MAX_LEVEL.
    protected final boolean onLevelChange(int i) {
        this.listener.onProgress(MAX_LEVEL, i);
        return true;
    }
}
