package com.garmetro.map.view.scrolllayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.widget.ScrollView;

/**
 * ScrollView that reports its scroll position to a listener and to the ScrollLayout holding it.
 */
public class ContentScrollView extends ScrollView {
    public interface OnScrollPositionChangeListener {
        void onScrollChanged(int newX, int newY, int oldX, int oldY);
    }

    private OnScrollPositionChangeListener onScrollPositionChangeListener;

    public ContentScrollView(Context context) {
        super(context);
    }

    public ContentScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContentScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollPositionChangeListener(OnScrollPositionChangeListener listener) {
        this.onScrollPositionChangeListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollPositionChangeListener != null) {
            onScrollPositionChangeListener.onScrollChanged(l, t, oldl, oldt);
        }
        for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof ScrollLayout) {
                ((ScrollLayout) parent).onChildScroll(t);
                break;
            }
        }
    }
}
