// Stand-in for bosong frescozoomablelib's ZoomableController: that library is not served by Maven
// Central. Only the members the app calls.
package com.bosong.frescozoomablelib.zoomable;

import android.graphics.Matrix;
import android.view.MotionEvent;

/** Keeps the zoom transform of a ZoomableDraweeView from the touches it is given. */
public interface ZoomableController {

    /** Told of a downward drag of the unzoomed image and of its release. */
    interface SwipeDownListener {
        void onSwipeDown(float totalDistanceY);

        void onSwipeRelease(float rawTransY);
    }

    boolean onTouchEvent(MotionEvent event);

    Matrix getTransform();

    float getScaleFactor();

    void setMaxScaleFactor(float maxScaleFactor);

    void reset();
}
