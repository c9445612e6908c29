// Stand-in for bosong frescozoomablelib's MultiPointerGestureDetector: that library is not served
// by Maven Central. Keeps the pointers of a touch gesture.
package com.bosong.frescozoomablelib.gestures;

import android.view.MotionEvent;

/** Tracks where the gesture's first two pointers started and where they are now. */
public class MultiPointerGestureDetector {
    final float[] startX = new float[2];
    final float[] startY = new float[2];
    final float[] currentX = new float[2];
    final float[] currentY = new float[2];
    int pointerCount;

    public void onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int count = Math.min(2, event.getPointerCount());
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN
                || action == MotionEvent.ACTION_POINTER_UP || count != pointerCount) {
            for (int i = 0; i < count; i++) {
                startX[i] = currentX[i] = event.getX(i);
                startY[i] = currentY[i] = event.getY(i);
            }
            pointerCount = action == MotionEvent.ACTION_POINTER_UP ? count - 1 : count;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            for (int i = 0; i < count; i++) {
                currentX[i] = event.getX(i);
                currentY[i] = event.getY(i);
            }
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            pointerCount = 0;
        }
    }
}
