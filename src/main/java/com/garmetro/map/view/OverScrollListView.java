/*
 * Scrolls a list with a fixed vertical over-scroll allowance, reports when an over-scroll has
 * settled back, and turns horizontal swipes into callbacks. overScrollBy computes and clamps the
 * new position itself, stores whether a touch drove it, and passes the result to onOverScrolled.
 * That method arms a flag on a vertical clamp and notifies OnOverScrollListener once the list is
 * back at zero without touch. A GestureDetector sees events both on the intercept path and in
 * onTouchEvent, and it forwards swipes to the optional SwipeEventListener.
 */
package com.garmetro.map.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;

import com.garmetro.map.manager.SwipeGestureListener;
import com.garmetro.map.utils.CKUtil;

public class OverScrollListView extends ListView {

    private static final String TAG = "OverScrollListView";
    /**
     * Fixed over-scroll allowance shared by all instances, taken once from CKUtil.dip2px(70) when
     * the class loads.
     */
    private static final int overScrollDistance = CKUtil.dip2px(70);
    /**
     * Copied from each overScrollBy call before onOverScrolled runs, so that method can tell
     * dragging apart from scrolling without touch.
     */
    private boolean isTouchEvent;
    private OnOverScrollListener overScrollListener;
    private int lastScrollY;
    private GestureDetector gestureDetector;
    private ListViewWithPlaceHolderLayout.SwipeEventListener swipeListener;
    private float downX;
    private float downY;
    /**
     * Set by a vertical clamp and cleared when the listener fires, so each arming yields at most
     * one callback.
     */
    private boolean overScrollArmed;

    public OverScrollListView(Context context) {
        this(context, null);
    }

    public OverScrollListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OverScrollListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        gestureDetector = new GestureDetector(context, new SwipeGestureListener() {
            @Override
            public void onSwipeToLeft() {
                if (swipeListener != null) {
                    swipeListener.swipeToLeft();
                }
            }

            @Override
            public void onSwipeToRight() {
                if (swipeListener != null) {
                    swipeListener.swipeToRight();
                }
            }
        });
        gestureDetector.setIsLongpressEnabled(false);
    }

    public void setOnOverScrollListener(OnOverScrollListener overScrollListener) {
        this.overScrollListener = overScrollListener;
    }

    public void setSwipeEventListener(ListViewWithPlaceHolderLayout.SwipeEventListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        new StringBuilder("overScrollBy: deltaX=").append(deltaX).append(", deltaY=").append(deltaY).append(", scrollX=").append(scrollX).append(", scrollY=").append(scrollY).append(", scrollRangeX=").append(scrollRangeX).append(", scrollRangeY=").append(scrollRangeY).append(", maxOverScrollX=").append(maxOverScrollX).append(", maxOverScrollY=").append(maxOverScrollY).append(", isTouchEvent=").append(isTouchEvent);

        this.isTouchEvent = isTouchEvent;

        boolean clampedX = false;
        boolean clampedY = false;
        // vertical over-scroll range is fixed to overScrollDistance instead of maxOverScrollY
        int overScrollDistance = OverScrollListView.overScrollDistance;
        int overScrollMode = getOverScrollMode();
        boolean canScrollHorizontal = computeHorizontalScrollRange() > computeHorizontalScrollExtent();
        boolean canScrollVertical = computeVerticalScrollRange() > computeVerticalScrollExtent();
        boolean overScrollHorizontal = overScrollMode == OVER_SCROLL_ALWAYS ||
                (overScrollMode == OVER_SCROLL_IF_CONTENT_SCROLLS && canScrollHorizontal);
        boolean overScrollVertical = overScrollMode == OVER_SCROLL_ALWAYS ||
                (overScrollMode == OVER_SCROLL_IF_CONTENT_SCROLLS && canScrollVertical);

        int newScrollX = scrollX + deltaX;
        if (!overScrollHorizontal) {
            maxOverScrollX = 0;
        }

        int newScrollY = scrollY + deltaY;
        // With vertical over-scroll off, the allowance drops to 0 and the list stops exactly at
        // its content edges.
        if (!overScrollVertical) {
            overScrollDistance = 0;
        }

        // Each axis may move from minus its allowance to its range plus that allowance. For
        // example, if the allowance were 180 px and scrollRangeY 0, scrollY 0 with deltaY -200
        // gives -200, which is below top -180, so newScrollY becomes -180 and clampedY is true.
        int left = -maxOverScrollX;
        int right = maxOverScrollX + scrollRangeX;
        int top = -overScrollDistance;
        int bottom = overScrollDistance + scrollRangeY;

        if (newScrollX > right) {
            newScrollX = right;
            clampedX = true;
        } else if (newScrollX < left) {
            newScrollX = left;
            clampedX = true;
        }

        if (newScrollY > bottom) {
            newScrollY = bottom;
            clampedY = true;
        } else if (newScrollY < top) {
            newScrollY = top;
            clampedY = true;
        }

        // super.overScrollBy is never called, so the new position reaches the list only through
        // this call.
        onOverScrolled(newScrollX, newScrollY, clampedX, clampedY);

        return clampedX || clampedY;
    }


    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        new StringBuilder("onOverScrolled: int scrollX, int scrollY, boolean clampedX, boolean clampedY=").append(scrollX).append(",").append(scrollY).append(",").append(clampedX).append(",").append(clampedY);


        // Fires only after a clamp has armed the flag and a scroll not driven by touch lands on
        // exactly 0, so a finger still dragging the list never triggers it.
        if (!isTouchEvent && overScrollArmed && scrollY == 0) {
            overScrollArmed = false;
            if (overScrollListener != null) {
                // lastScrollY holds the position just before reaching 0. A value at or below zero
                // means the list came back from past the top, and a positive one means it came
                // back from past the bottom; for example, -40 gives true and 25 gives false.
                boolean isScrollUp = lastScrollY <= 0;
                overScrollListener.onOverScrollMax(isScrollUp);
            }
        }

        if (clampedY) {
            overScrollArmed = true;
        }

        lastScrollY = scrollY;
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Events headed for rows are fed to the detector too, so swipes that start on a row are
        // seen, while the interception decision is left to ListView.
        gestureDetector.onTouchEvent(ev);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_UP:

                final float upOffsetX = event.getX();
                final float upOffsetY = event.getY();

                float deltaX = upOffsetX - downX; //手指滑动的X向量
                float deltaY = upOffsetY - downY; //手指滑动的Y向量

                float absDeltaX = Math.abs(deltaX);
                float absDeltaY = Math.abs(deltaY);

                // A lift more than 50 px sideways and under 40 px vertically from the down point
                // counts as a swipe and is consumed, so ListView never sees that ACTION_UP. For
                // example, dx 80 with dy 10 returns true, while dx 80 with dy 45 falls through.
                if (absDeltaX > 50 && absDeltaY < 40) { //向右滑动或向左滑动
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    performClick();
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    public interface OnOverScrollListener {
        void onOverScrollMax(boolean isMaxMin);
    }
}
