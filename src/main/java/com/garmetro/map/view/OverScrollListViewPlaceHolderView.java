/*
 * Container that watches touch events with a GestureDetector and forwards left and right swipes to
 * an optional SwipeEventListener, both for events routed to its children and for touches it
 * handles itself.
 */
package com.garmetro.map.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.garmetro.map.manager.SwipeGestureListener;

public class OverScrollListViewPlaceHolderView extends RelativeLayout {
    private GestureDetector gestureDetector;
    private ListViewWithPlaceHolderLayout.SwipeEventListener swipeListener;

    public OverScrollListViewPlaceHolderView(Context context) {
        this(context, null);
    }

    public OverScrollListViewPlaceHolderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OverScrollListViewPlaceHolderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.gestureDetector = new GestureDetector(context, new SwipeGestureListener() {
            @Override
            public void onSwipeToLeft() {
                if (OverScrollListViewPlaceHolderView.this.swipeListener != null) {
                    OverScrollListViewPlaceHolderView.this.swipeListener.swipeToLeft();
                }
            }

            @Override
            public void onSwipeToRight() {
                if (OverScrollListViewPlaceHolderView.this.swipeListener != null) {
                    OverScrollListViewPlaceHolderView.this.swipeListener.swipeToRight();
                }
            }

            // Returning true from onDown claims each gesture, so the detector is fed the later
            // move and up events it needs to recognise a swipe.
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }
        });
        this.gestureDetector.setIsLongpressEnabled(false);
    }

    public void setSwipeEventListener(ListViewWithPlaceHolderLayout.SwipeEventListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Children still get their events because the super result is returned; the detector only
        // observes.
        this.gestureDetector.onTouchEvent(ev);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Because onDown returns true, ACTION_DOWN always ends here and the default RelativeLayout
        // handling never sees it.
        if (this.gestureDetector.onTouchEvent(event)) {
            return true;
        }
        // performClick runs only for an ACTION_UP the detector did not report as handled.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return super.onTouchEvent(event);
    }
}
