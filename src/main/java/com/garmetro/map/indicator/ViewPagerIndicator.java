/*
 * A horizontal strip of title TextViews, each one screen width divided by visibleTabCount wide,
 * with a 10 px bar drawn along its bottom edge under the current position. setTabItemTitle builds
 * the tabs and gives each a TabClickListener with its index. setViewPager adds a
 * PageChangeListener, selects a page and recolors its title. scroll moves the bar and, when there
 * are more tabs than fit, scrolls the strip itself. Set the titles before calling setViewPager,
 * because highlighting looks up the child at the given index.
 */
package com.garmetro.map.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ViewPagerIndicator extends LinearLayout {

    private static final float INDICATOR_RATIO = 0.16666667f;
    private static final int DEFAULT_TAB_COUNT = 2;
    ViewPager viewPager;
    private Path indicatorPath;
    private int indicatorHeight;
    /**
     * Number of tabs that share the screen width; every width and scroll formula divides by it, so
     * it must stay nonzero.
     */
    private int visibleTabCount = 2;
    private int indicatorWidth;
    private float scrollOffset;
    private Paint indicatorPaint;
    private ArrayList<TextView> tabViews = new ArrayList<>(DEFAULT_TAB_COUNT);
    /**
     * Upper limit for indicatorWidth: a 1080 px screen gives 1080 / 3 * ratio = 60. Field
     * initializers run after the super constructor returns, so getContext already works here.
     */
    private final int maxIndicatorWidth = (int) (getScreenWidth() / 3 * INDICATOR_RATIO);

    public ViewPagerIndicator(Context context) {
        this(context, null);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        indicatorPaint = new Paint();
        indicatorPaint.setColor(Color.parseColor("#6ABFB6"));
        indicatorPaint.setAntiAlias(true);
        indicatorPaint.setStyle(Paint.Style.FILL);
        indicatorPaint.setPathEffect(new CornerPathEffect(3));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: w = 1080 with two tabs gives 540 * ratio = 90, which the next line caps to 60
        // on a 1080 px screen.
        indicatorWidth = (int) (w / visibleTabCount * INDICATOR_RATIO);
        indicatorWidth = Math.min(maxIndicatorWidth, indicatorWidth);
        initIndicator();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        // With the origin moved to the bottom edge, the bar spans y from -10 to 0. Drawing it
        // before super.dispatchDraw puts it beneath the titles.
        canvas.translate(0, getHeight());
        canvas.drawRect(scrollOffset, -10, scrollOffset + getScreenWidth() / visibleTabCount, 0, indicatorPaint);
        canvas.restore();

        super.dispatchDraw(canvas);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes every page-change listener on the pager, not only the one this view added. It
        // also drops the click listeners so the tabs stop referring back to this view.
        if (viewPager != null) {
            viewPager.clearOnPageChangeListeners();
        }

        viewPager = null;

        for (TextView item : tabViews) {
            item.setOnClickListener(null);
        }

        tabViews.clear();
        super.onDetachedFromWindow();
    }

    public void initIndicator() {
        indicatorPath = new Path();
        // Builds a triangle with base indicatorWidth and its apex indicatorHeight above the base;
        // a width of 60 gives 30 / sqrt(2) ≈ 21 px.
        indicatorHeight = (int) (indicatorWidth / 2 / (Math.sqrt(2)));
        indicatorPath.moveTo(0, 0);
        indicatorPath.lineTo(indicatorWidth, 0);
        indicatorPath.lineTo(indicatorWidth / 2, -indicatorHeight);
        indicatorPath.close();
    }

    public void setTabItemTitle(ArrayList<String> titles) {
        // A null or empty list keeps the current tabs; any other list replaces all children.
        if (titles != null && titles.size() > 0) {
            this.removeAllViews();
            tabViews.clear();
            for (int i = 0; i < titles.size(); i++) {
                TextView tabView = addTitleView(titles.get(i));
                tabView.setOnClickListener(new TabClickListener(this, i));
                tabViews.add(tabView);
                addView(tabView);
            }
        }
    }

    private TextView addTitleView(String titleName) {
        TextView titleTV = new TextView(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Each tab is sized from the screen, not from this view: a 1080 px screen with two visible
        // tabs gives 540 px per tab.
        params.width = getScreenWidth() / visibleTabCount;
        titleTV.setGravity(Gravity.CENTER);
        titleTV.setTextColor(Color.BLACK);
        titleTV.setText(titleName);
        titleTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleTV.setLayoutParams(params);
        return titleTV;
    }

    public int getScreenWidth() {
        WindowManager localWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        localWindowManager.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public void setViewPager(ViewPager argViewPager, int index) {
        viewPager = argViewPager;
        viewPager.addOnPageChangeListener(new PageChangeListener(this));
        argViewPager.setCurrentItem(index);
        highlightTextView(index);
    }

    final void highlightTextView(int position) {
        // getChildAt returns null past the last child, which fails the instanceof test and leaves
        // the colors as they are.
        View selectView = getChildAt(position);
        if (selectView instanceof TextView) {
            ((TextView) selectView).setTextColor(Color.parseColor("#6ABFB6"));
        }
    }

    final void resetTextViewColor() {
        for (int i = 0; i < getChildCount(); i++) {
            View resetView = getChildAt(i);
            if (resetView instanceof TextView) {
                ((TextView) resetView).setTextColor(Color.parseColor("#B9E0DB"));
            }
        }
    }

    final void scroll(int position, float offset) {
        // Example: width 1080, two tabs, position 1 and offset 0.5 give 540 * 1.5 = 810.
        scrollOffset = (getWidth() / visibleTabCount) * (position + offset);

        int screenWidth = getScreenWidth() / visibleTabCount;
        // The strip scrolls only mid-swipe, and only when there are more tabs than visibleTabCount
        // and position is below childCount - 2. With four 540 px tabs, position 1 and offset 0.5
        // scroll it to 270 + 540 = 810.
        if (offset > 0 && position >= (visibleTabCount - 2) && getChildCount() > visibleTabCount
                && position < getChildCount() - 2) {
            if (visibleTabCount != 1) {
                scrollTo(
                        (int) (screenWidth * offset)
                                + (position - (visibleTabCount - 2))
                                * screenWidth,
                        0);
            } else {
                scrollTo(
                        (int) (screenWidth * offset) + position
                                * screenWidth, 0);
            }
        }
        invalidate();
    }
}
