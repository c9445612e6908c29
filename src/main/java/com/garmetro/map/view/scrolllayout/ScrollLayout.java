package com.garmetro.map.view.scrolllayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * A bottom sheet: its content is scrolled vertically between three rest positions. OPENED shows
 * maxOffset px of content above the bottom edge, CLOSED puts the content's top minOffset px below
 * the top edge, EXIT shows exitOffset px. A vertical drag moves the content and, on release,
 * it settles at the nearest allowed position. The listener gets the progress between CLOSED (0)
 * and OPENED (1), the rest position reached, and the scroll of a ContentScrollView inside.
 */
public class ScrollLayout extends FrameLayout {
    public enum Status {
        EXIT, OPENED, CLOSED
    }

    public interface ScrollLayoutListener {
        void onScrollProgressChanged(float progress);

        void onScrollFinished(Status currentStatus);

        void onChildScroll(int scrollY);
    }

    private final Scroller scroller;
    private final int touchSlop;
    private int minOffset;
    private int maxOffset;
    private int exitOffset;
    private boolean isSupportExit;
    private boolean allowHorizontalScroll = true;
    private Status currentStatus = Status.OPENED;
    private ScrollLayoutListener listener;
    private float downY;
    private float lastY;
    private boolean dragging;

    public ScrollLayout(Context context) {
        this(context, null);
    }

    public ScrollLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMinOffset(int minOffset) { this.minOffset = minOffset; }

    public void setMaxOffset(int maxOffset) { this.maxOffset = maxOffset; }

    public void setExitOffset(int exitOffset) { this.exitOffset = exitOffset; }

    public void setIsSupportExit(boolean isSupportExit) { this.isSupportExit = isSupportExit; }

    public void setAllowHorizontalScroll(boolean allowHorizontalScroll) { this.allowHorizontalScroll = allowHorizontalScroll; }

    public void setOnScrollChangedListener(ScrollLayoutListener listener) { this.listener = listener; }

    public Status getCurrentStatus() { return currentStatus; }

    private int scrollYFor(Status status) {
        switch (status) {
            case CLOSED:
                return -minOffset;
            case EXIT:
                return -(getHeight() - exitOffset);
            default:
                return -(getHeight() - maxOffset);
        }
    }

    public void setToOpen() { jumpTo(Status.OPENED); }

    public void setToClosed() { jumpTo(Status.CLOSED); }

    public void setToExit() { jumpTo(Status.EXIT); }

    public void scrollToOpen() { smoothTo(Status.OPENED); }

    public void scrollToClose() { smoothTo(Status.CLOSED); }

    public void scrollToExit() { smoothTo(Status.EXIT); }

    private void jumpTo(Status status) {
        scroller.forceFinished(true);
        scrollTo(0, scrollYFor(status));
        finish(status);
    }

    private void smoothTo(Status status) {
        int target = scrollYFor(status);
        scroller.forceFinished(true);
        scroller.startScroll(0, getScrollY(), 0, target - getScrollY(), 300);
        currentStatus = status;
        postInvalidateOnAnimation();
    }

    private void finish(Status status) {
        currentStatus = status;
        if (listener != null) listener.onScrollFinished(status);
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(0, scroller.getCurrY());
            if (scroller.isFinished()) {
                finish(currentStatus);
            } else {
                postInvalidateOnAnimation();
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            int range = scrollYFor(Status.CLOSED) - scrollYFor(Status.OPENED);
            float progress = range == 0 ? 1f : (scrollYFor(Status.CLOSED) - t) / (float) range;
            listener.onScrollProgressChanged(Math.max(0f, Math.min(1f, progress)));
        }
    }

    void onChildScroll(int scrollY) {
        if (listener != null) listener.onChildScroll(scrollY);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled()) return false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                boolean childTakes = getScrollY() == scrollYFor(Status.CLOSED)
                        && canChildScroll(this, ev.getX(), ev.getY(), dy < 0 ? 1 : -1);
                if (Math.abs(dy) > touchSlop && !childTakes) {
                    dragging = true;
                    lastY = ev.getY();
                }
                break;
        }
        return dragging;
    }

    // Only a view under the finger counts, so a list on another page or elsewhere in the sheet
    // does not keep the sheet from being dragged.
    private boolean canChildScroll(ViewGroup group, float x, float y, int direction) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            float childX = x + group.getScrollX() - child.getLeft();
            float childY = y + group.getScrollY() - child.getTop();
            if (childX < 0 || childY < 0 || childX >= child.getWidth() || childY >= child.getHeight()) {
                continue;
            }
            if (child.canScrollVertically(direction)
                    || child instanceof ViewGroup && canChildScroll((ViewGroup) child, childX, childY, direction)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = event.getY();
                // Touches on the empty area above the content pass through.
                return event.getY() >= -getScrollY();
            case MotionEvent.ACTION_MOVE:
                int next = (int) (getScrollY() + lastY - event.getY());
                int top = scrollYFor(Status.CLOSED);
                int bottom = scrollYFor(isSupportExit ? Status.EXIT : Status.OPENED);
                scrollTo(0, Math.max(bottom, Math.min(top, next)));
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                Status nearest = Status.OPENED;
                int best = Math.abs(getScrollY() - scrollYFor(Status.OPENED));
                if (Math.abs(getScrollY() - scrollYFor(Status.CLOSED)) < best) {
                    nearest = Status.CLOSED;
                    best = Math.abs(getScrollY() - scrollYFor(Status.CLOSED));
                }
                if (isSupportExit && Math.abs(getScrollY() - scrollYFor(Status.EXIT)) < best) {
                    nearest = Status.EXIT;
                }
                smoothTo(nearest);
                return true;
        }
        return super.onTouchEvent(event);
    }
}
