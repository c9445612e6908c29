/*
 * A FrameLayout that reports its new width and height to one optional listener whenever its size
 * actually changes.
 */
package com.garmetro.map.mapbox.marker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MarkerContentView extends FrameLayout {

    private SizeChangedListener sizeChangedListener;

    public MarkerContentView(Context context) {
        super(context);
    }

    public MarkerContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarkerContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnSizeChanged(SizeChangedListener sizeChangedListener) {
        this.sizeChangedListener = sizeChangedListener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Skips calls in which both sizes equal the old ones, so each real change, for example 0x0
        // to 120x80, reaches the listener once, and nothing is sent while the listener is null.
        if ((w != oldw || h != oldh) && sizeChangedListener != null) {
            this.sizeChangedListener.onSizeChanged(w, h);
        }
    }

    public interface SizeChangedListener {
        void onSizeChanged(int w, int h);
    }
}
