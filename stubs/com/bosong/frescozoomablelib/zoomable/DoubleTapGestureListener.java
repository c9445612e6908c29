// Stand-in for bosong frescozoomablelib's DoubleTapGestureListener: that library is not served by
// Maven Central. Only the members the app calls.
package com.bosong.frescozoomablelib.zoomable;

import android.view.GestureDetector;
import android.view.MotionEvent;

/** The tap listener of a ZoomableDraweeView: a double tap zooms back out. */
public class DoubleTapGestureListener extends GestureDetector.SimpleOnGestureListener {
    private final ZoomableDraweeView draweeView;

    public DoubleTapGestureListener(ZoomableDraweeView draweeView) {
        this.draweeView = draweeView;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        ZoomableController controller = draweeView.getZoomableController();
        if (controller != null) {
            controller.reset();
            draweeView.invalidate();
        }
        return true;
    }
}
