// Stand-in for bosong frescozoomablelib's TransformGestureDetector: that library is not served by
// Maven Central. Turns pointer movement into a translation and a scale.
package com.bosong.frescozoomablelib.gestures;

import android.view.MotionEvent;

/** The translation and scale of the current gesture relative to its start. */
public class TransformGestureDetector {
    private final MultiPointerGestureDetector detector;

    public TransformGestureDetector(MultiPointerGestureDetector detector) {
        this.detector = detector;
    }

    public void onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
    }

    public int getPointerCount() {
        return detector.pointerCount;
    }

    public float getTranslationX() {
        return detector.currentX[0] - detector.startX[0];
    }

    public float getTranslationY() {
        return detector.currentY[0] - detector.startY[0];
    }

    public float getScale() {
        if (detector.pointerCount < 2) {
            return 1;
        }
        double start = Math.hypot(detector.startX[1] - detector.startX[0], detector.startY[1] - detector.startY[0]);
        double now = Math.hypot(detector.currentX[1] - detector.currentX[0], detector.currentY[1] - detector.currentY[0]);
        return start > 0 ? (float) (now / start) : 1;
    }
}
