// Stand-in for bosong frescozoomablelib's ZoomableDraweeView: that library is not served by Maven
// Central. Only the members the app calls.
package com.bosong.frescozoomablelib.zoomable;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.DraweeView;

/**
 * A Fresco drawee view whose image is drawn through its controller's zoom transform; taps go to
 * the tap listener, and dragging the unzoomed image down reports a swipe-down and its release.
 */
public class ZoomableDraweeView extends DraweeView<GenericDraweeHierarchy> {
    private ZoomableController zoomableController;
    private boolean allowTouchInterceptionWhileZoomed = true;
    private GestureDetector tapDetector;
    private ZoomableController.SwipeDownListener swipeDownListener;
    private float swipeStartY;
    private float swipeDistanceY;

    public ZoomableDraweeView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context);
        setHierarchy(hierarchy);
    }

    public ZoomableDraweeView(Context context) {
        this(context, (AttributeSet) null);
    }

    public ZoomableDraweeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomableDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHierarchy(new GenericDraweeHierarchyBuilder(context.getResources()).build());
    }

    public void setZoomableController(ZoomableController zoomableController) {
        this.zoomableController = zoomableController;
    }

    public ZoomableController getZoomableController() {
        return zoomableController;
    }

    public void setAllowTouchInterceptionWhileZoomed(boolean allow) {
        this.allowTouchInterceptionWhileZoomed = allow;
    }

    public void setTapListener(GestureDetector.SimpleOnGestureListener tapListener) {
        this.tapDetector = new GestureDetector(getContext(), tapListener);
        this.tapDetector.setOnDoubleTapListener(tapListener);
    }

    public void setSwipeDownListener(ZoomableController.SwipeDownListener listener) {
        this.swipeDownListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saveCount = canvas.save();
        if (zoomableController != null) {
            canvas.concat(zoomableController.getTransform());
        }
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (tapDetector != null && tapDetector.onTouchEvent(event)) {
            return true;
        }
        boolean zoomed = zoomableController != null && zoomableController.getScaleFactor() > 1;
        if (zoomableController != null && zoomableController.onTouchEvent(event)) {
            if (zoomed && !allowTouchInterceptionWhileZoomed && getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            invalidate();
            return true;
        }
        if (!zoomed && swipeDownListener != null) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    swipeStartY = event.getRawY();
                    swipeDistanceY = 0;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    swipeDistanceY = event.getRawY() - swipeStartY;
                    if (swipeDistanceY > 0) {
                        swipeDownListener.onSwipeDown(swipeDistanceY);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    swipeDownListener.onSwipeRelease(swipeDistanceY);
                    return true;
                default:
                    break;
            }
        }
        return super.onTouchEvent(event);
    }
}
