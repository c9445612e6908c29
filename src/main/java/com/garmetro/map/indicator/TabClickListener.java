package com.garmetro.map.indicator;

import android.view.View;

/**
 * A tap on a tab of the indicator shows that tab's page.
 */
final class TabClickListener implements View.OnClickListener {
    final ViewPagerIndicator indicator;
    final int index;

    TabClickListener(ViewPagerIndicator indicator, int index) {
        this.indicator = indicator;
        this.index = index;
    }

    @Override
    public void onClick(View v) {
        if (indicator.viewPager != null) {
            indicator.viewPager.setCurrentItem(index);
        }
    }
}
