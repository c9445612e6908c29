/*
 * A TextView that ignores every scrollTo request, so its text stays put, and that can swallow one
 * click through clickSuppressed.
 */
package com.garmetro.map.view.webkit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class NoScrollTextView extends TextView {
    public boolean clickSuppressed; // add this to handle click

    public NoScrollTextView(Context context) {
        super(context);
    }

    public NoScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoScrollTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public void scrollTo(int x, int y) {
        /**
         *  ignore scrollTo
         */
    }

    @Override
    public boolean performClick() {
        // A suppressed click is consumed once and the flag is cleared. Because onTouchEvent resets
        // the flag on every event, only a flag set during the superclass touch handling, before it
        // calls performClick, takes effect.
        if (this.clickSuppressed) {
            this.clickSuppressed = false;
            return true;
        } else {
            return super.performClick();
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        clickSuppressed = false;

        return super.onTouchEvent(event);
    }
}
