package com.garmetro.map.view.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Transparent layer over the video that hands its touches to an AliVideoGestureController while
 * gestures are enabled.
 */
public class AliVideoGestureView extends View {

    private final AliVideoGestureController controller;
    private boolean gestureEnabled = true;

    public AliVideoGestureView(Context context) {
        this(context, null);
    }

    public AliVideoGestureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        controller = new AliVideoGestureController(context, this);
    }

    public void setOnGestureListener(AliVideoGestureController.GestureListener listener) {
        controller.setGestureListener(listener);
    }

    public void enableGesture(boolean enable) {
        this.gestureEnabled = enable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureEnabled && controller.onTouchEvent(event);
    }
}
