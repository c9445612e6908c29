// Stand-in for shizhefei ViewPagerIndicator's BannerComponent: that library is not served by Maven
// Central in the version the code calls. Only the members the app calls.
package com.shizhefei.view.indicator;

import android.os.Handler;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

/** An IndicatorViewPager that, while auto play runs, turns to the next page (wrapping) every interval. */
public class BannerComponent extends IndicatorViewPager {
    private long autoPlayTime = 3000;
    private boolean autoPlaying;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            if (!autoPlaying || autoPlayTime <= 0 || viewPager.getAdapter() == null) {
                return;
            }
            int count = viewPager.getAdapter().getCount();
            if (count > 1) {
                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % count, true);
            }
            handler.postDelayed(this, autoPlayTime);
        }
    };

    public BannerComponent(Indicator indicator, ViewPager viewPager, boolean indicatorClickable) {
        super(indicator, viewPager, indicatorClickable);
    }

    public void setAutoPlayTime(long autoPlayTime) {
        this.autoPlayTime = autoPlayTime;
        if (autoPlaying) {
            handler.removeCallbacks(next);
            if (autoPlayTime > 0) {
                handler.postDelayed(next, autoPlayTime);
            }
        }
    }

    public void startAutoPlay() {
        autoPlaying = true;
        handler.removeCallbacks(next);
        if (autoPlayTime > 0) {
            handler.postDelayed(next, autoPlayTime);
        }
    }

    public void stopAutoPlay() {
        autoPlaying = false;
        handler.removeCallbacks(next);
    }
}
