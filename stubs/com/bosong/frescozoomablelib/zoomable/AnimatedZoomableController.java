// Stand-in for bosong frescozoomablelib's AnimatedZoomableController: that library is not served by
// Maven Central. Only the members the app calls.
package com.bosong.frescozoomablelib.zoomable;

import android.graphics.Matrix;
import android.view.MotionEvent;

import com.bosong.frescozoomablelib.gestures.TransformGestureDetector;

/** Pinch zooms between 1 and the maximum scale; dragging moves the zoomed image. */
public class AnimatedZoomableController implements ZoomableController {
    private final TransformGestureDetector detector;
    private final Matrix transform = new Matrix();
    private final Matrix gestureStart = new Matrix();
    private float maxScaleFactor = 2;
    private float scale = 1;
    private float gestureStartScale = 1;

    public AnimatedZoomableController(TransformGestureDetector detector) {
        this.detector = detector;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int before = detector.getPointerCount();
        detector.onTouchEvent(event);
        if (detector.getPointerCount() != before || event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            gestureStart.set(transform);
            gestureStartScale = scale;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && (detector.getPointerCount() > 1 || scale > 1)) {
            float newScale = Math.max(1, Math.min(maxScaleFactor, gestureStartScale * detector.getScale()));
            transform.set(gestureStart);
            transform.postScale(newScale / gestureStartScale, newScale / gestureStartScale, event.getX(), event.getY());
            transform.postTranslate(detector.getTranslationX(), detector.getTranslationY());
            scale = newScale;
            if (scale == 1) {
                transform.reset();
            }
            return true;
        }
        return scale > 1;
    }

    @Override
    public Matrix getTransform() {
        return transform;
    }

    @Override
    public float getScaleFactor() {
        return scale;
    }

    @Override
    public void setMaxScaleFactor(float maxScaleFactor) {
        this.maxScaleFactor = maxScaleFactor;
    }

    @Override
    public void reset() {
        transform.reset();
        scale = 1;
    }
}
