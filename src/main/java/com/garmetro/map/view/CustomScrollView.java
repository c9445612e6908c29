/*
 * Forwards every scroll position change to one optional listener, set with
 * setCustomScrollViewListener, which receives the new and old horizontal and vertical offsets.
 */
package com.garmetro.map.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {

    private OnScrollChangeListener listener;

    public interface OnScrollChangeListener {
        void onScrollChange(int l, int t, int oldl, int oldt);
    }

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCustomScrollViewListener(OnScrollChangeListener listener) {
        // A later call replaces the earlier listener, and passing null stops forwarding.
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The ScrollView's own handling runs first, so the listener sees the offsets only after
        // the view has processed them.
        super.onScrollChanged(l, t, oldl, oldt);
        if (null != this.listener) {
            this.listener.onScrollChange(l, t, oldl, oldt);
        }
    }
}
