/*
 * Turns mostly horizontal flings into left or right swipe callbacks for subclasses; every other
 * gesture callback does nothing and returns false.
 */
package com.garmetro.map.manager;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.garmetro.map.utils.CKUtil;

abstract public class SwipeGestureListener implements GestureDetector.OnGestureListener {

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Either event can be null, and then no swipe is reported.
        if (e1 == null) {
            return false;
        }
        if (e2 == null) {
            return false;
        }

        final float diffX = e2.getX() - e1.getX();
        final float diffY = e2.getY() - e1.getY();

        // The limits come from CKUtil.dip2px of 50, 25 and 75, and the last is compared with
        // velocityX in pixels per second. If they come out as 100, 50 and 150, a fling with diffX
        // -120, diffY 30 and velocityX -400 counts as a swipe.
        final int MIN_MOVE_DISTANCE = CKUtil.dip2px(50);
        final int MAX_ANGLE_ALLOWANCE = CKUtil.dip2px(25);
        final int MIN_VELOCITY_X = CKUtil.dip2px(75);

        boolean isSwiping = Math.abs(diffX) >= MIN_MOVE_DISTANCE && Math.abs(diffY) < MAX_ANGLE_ALLOWANCE && Math.abs(velocityX) >= MIN_VELOCITY_X;

        if (isSwiping) {
            // The sign of the horizontal travel picks the direction, and returning true reports
            // the fling as consumed.
            if (diffX > 0) {
                onSwipeToRight();
            } else {
                onSwipeToLeft();
            }
            return true;
        }
        return false;
    }

    protected abstract void onSwipeToLeft();

    protected abstract void onSwipeToRight();
}
