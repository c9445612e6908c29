package com.garmetro.map.indicator;

import androidx.viewpager.widget.ViewPager;

/**
 * Moves the indicator with the pager's scroll and highlights the selected tab.
 */
final class PageChangeListener implements ViewPager.OnPageChangeListener {
    final ViewPagerIndicator indicator;

    PageChangeListener(ViewPagerIndicator indicator) {
        this.indicator = indicator;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        indicator.scroll(position, positionOffset);
    }

    @Override
    public void onPageSelected(int position) {
        indicator.resetTextViewColor();
        indicator.highlightTextView(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
