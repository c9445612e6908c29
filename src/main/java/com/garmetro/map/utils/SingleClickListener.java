/*
 * Filters repeated clicks: onClick forwards to onSingleClick only when more than minInterval ms of
 * uptime have passed since the last forwarded click. The default interval is 200 ms.
 */
package com.garmetro.map.utils;

import android.os.SystemClock;
import android.view.View;

public abstract class SingleClickListener implements View.OnClickListener {
    private static final int MIN_CLICK_INTERVAL = 200;

    private int minInterval = MIN_CLICK_INTERVAL;
    private long lastClickTime;

    public SingleClickListener() {
        this(MIN_CLICK_INTERVAL);
    }

    public SingleClickListener(int interval) {
        minInterval = interval;
    }

    public abstract void onSingleClick(View v);

    @Override
    public void onClick(View v) {
        long currentTime = SystemClock.uptimeMillis();
        long elapsedTime = currentTime - lastClickTime;
        if (elapsedTime > minInterval) {
            onSingleClick(v);
            // The time is taken after the handler returns. Example: a click handled at 10,000 that
            // finishes at 10,050 blocks a click at 10,200, since 150 is not more than 200, but
            // passes a click at 10,300.
            lastClickTime = SystemClock.uptimeMillis();
        }
    }

}
