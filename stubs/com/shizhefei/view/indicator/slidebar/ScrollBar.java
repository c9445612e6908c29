// Stand-in for shizhefei ViewPagerIndicator's ScrollBar: that library is not served by Maven
// Central in the version the code calls.
package com.shizhefei.view.indicator.slidebar;

import android.view.View;

/** The mark an indicator draws at its selected tab. */
public interface ScrollBar {
    enum Gravity {
        TOP, CENTENT, BOTTOM
    }

    int getHeight(int tabHeight);

    int getWidth(int tabWidth);

    View getSlideView();

    Gravity getGravity();
}
