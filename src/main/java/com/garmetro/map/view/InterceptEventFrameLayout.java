/*
 * Frame layout that takes every touch event away from its children.
 */
package com.garmetro.map.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class InterceptEventFrameLayout extends FrameLayout {
    public InterceptEventFrameLayout(Context context) {
        super(context);
    }

    public InterceptEventFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptEventFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public InterceptEventFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true, even on the first down event, means children never receive touch events,
        // and each gesture goes to this layout's own onTouchEvent.
        return true;
    }
}
