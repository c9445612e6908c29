/*
 * A ViewPager that decides interception from its own tracking of finger movement.
 * dispatchTouchEvent records the DOWN point and marks the gesture as moved once the finger reaches
 * touchSlop on either axis, and onInterceptTouchEvent returns that flag, so children keep the
 * gesture until it leaves the slop zone. The first MOVE past the slop is rewritten as a DOWN
 * before it is passed on, and pendingDown is rearmed only by a non-MOVE event, so this rewrite
 * happens at most once per gesture.
 */
package com.garmetro.map.view.area;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * 手指移动超过阈值时拦截触摸事件的 ViewPager。
 */
public class RecommendGuessViewPager extends ViewPager {
    private static final String TAG = "RecommendGuessViewPager";

    public RecommendGuessViewPager(Context context) {
        super(context);
    }

    public RecommendGuessViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Half a dip converted to pixels with the screen density, so 1px at density 2.
        touchSlop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, context.getResources().getDisplayMetrics());
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    private float touchSlop; // 防止手指抖动
    private float downX, downY;
    private boolean pendingDown = true;

    /**
     * 手指移动超过阈值时标记为移动，并把第一次这样的 MOVE 事件改为 DOWN 派发；
     * 任何非 MOVE 事件都会清除移动标记之外的 pending 状态。
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            moved = false;
            downX = event.getX();
            downY = event.getY();
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Both axes must stay under the slop to count as still; with a 1px slop, dx 0.4 and dy
            // 1.2 counts as moved.
            if (Math.abs(event.getX() - downX) < touchSlop && Math.abs(event.getY() - downY) < touchSlop) {
                moved = false;
            } else {
                moved = true;
                // 移动超过阈值后，第一次 MOVE 改为 DOWN 派发
                if (pendingDown) {
                    pendingDown = false;
                    // Mutates the event object itself, so the superclass dispatch sees this event
                    // as a DOWN at the current position.
                    event.setAction(MotionEvent.ACTION_DOWN);
                }
            }
        } else {
            moved = false;
        }
        if (action != MotionEvent.ACTION_MOVE) {
            pendingDown = true;
        }
        return super.dispatchTouchEvent(event);
    }

    private boolean moved;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Called for its side effects only; its return value is discarded, and the moved flag
        // decides interception.
        super.onInterceptTouchEvent(event);
        new StringBuilder("onInterceptTouchEvent: ").append(moved);
        return moved;
    }

}
