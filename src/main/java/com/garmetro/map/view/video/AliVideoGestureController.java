package com.garmetro.map.view.video;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns touches on the video into player gestures: a horizontal drag seeks (distance in pixels),
 * a vertical drag on the left half changes the brightness and on the right half the volume
 * (distance in percent of the view's height, upwards positive), single and double taps.
 */
public class AliVideoGestureController {

    public enum GestureMode {
        NONE,
        HORIZONTAL,
        LEFT_VERTICAL,
        RIGHT_VERTICAL
    }

    public interface GestureListener {
        void onHorizontalDistance(float percent);

        void onLeftVerticalDistance(float percent);

        void onRightVerticalDistance(float percent);

        void onGestureEnd(GestureMode mode);

        void onSingleTap();

        void onDoubleTap();
    }

    /** The player view's name for the same callbacks. */
    public interface GestureCallback extends GestureListener {
    }

    private final View view;
    private final GestureDetector detector;
    private GestureListener listener;
    private GestureMode mode = GestureMode.NONE;

    public AliVideoGestureController(Context context, View view) {
        this.view = view;
        this.detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                mode = GestureMode.NONE;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent down, MotionEvent move, float distanceX, float distanceY) {
                if (listener == null || down == null) {
                    return false;
                }
                if (mode == GestureMode.NONE) {
                    if (Math.abs(distanceX) >= Math.abs(distanceY)) {
                        mode = GestureMode.HORIZONTAL;
                    } else {
                        mode = down.getX() < AliVideoGestureController.this.view.getWidth() / 2f
                                ? GestureMode.LEFT_VERTICAL : GestureMode.RIGHT_VERTICAL;
                    }
                }
                int height = Math.max(1, AliVideoGestureController.this.view.getHeight());
                switch (mode) {
                    case HORIZONTAL:
                        listener.onHorizontalDistance(move.getX() - down.getX());
                        break;
                    case LEFT_VERTICAL:
                        listener.onLeftVerticalDistance(distanceY * 100f / height);
                        break;
                    case RIGHT_VERTICAL:
                        listener.onRightVerticalDistance(distanceY * 100f / height);
                        break;
                    default:
                        break;
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (listener != null) {
                    listener.onSingleTap();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (listener != null) {
                    listener.onDoubleTap();
                }
                return true;
            }
        });
    }

    public void setGestureListener(GestureListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = detector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mode != GestureMode.NONE) {
            if (listener != null) {
                listener.onGestureEnd(mode);
            }
            mode = GestureMode.NONE;
        }
        return handled;
    }
}
