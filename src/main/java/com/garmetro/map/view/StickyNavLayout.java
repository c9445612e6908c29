package com.garmetro.map.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.garmetro.map.R;

/**
 * A vertical layout of a header (id_stickynavlayout_topview), a tab strip
 * (id_stickynavlayout_indicator) and a pager (id_stickynavlayout_viewpager). The pager is as tall as
 * the layout less the strip; when the pager's list scrolls up, the layout first scrolls the header
 * away so the strip sticks at the top, and scrolls it back once the list is at its top again.
 */
public class StickyNavLayout extends LinearLayout {

    public interface StickyNavListener {
        void onTopPercentageOfScrolledChanged(double percent);

        void onViewScrolled(int scrollY);
    }

    private View topView;
    private View indicatorView;
    private View viewPager;
    private int topViewHeight;
    private StickyNavListener eventListener;

    public StickyNavLayout(Context context) {
        this(context, null);
    }

    public StickyNavLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setEventListener(StickyNavListener listener) {
        this.eventListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        topView = findViewById(R.id.id_stickynavlayout_topview);
        indicatorView = findViewById(R.id.id_stickynavlayout_indicator);
        viewPager = findViewById(R.id.id_stickynavlayout_viewpager);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (viewPager != null) {
            LayoutParams params = (LayoutParams) viewPager.getLayoutParams();
            int wanted = getMeasuredHeight() - (indicatorView == null ? 0 : indicatorView.getMeasuredHeight());
            if (params.height != wanted) {
                params.height = wanted;
                params.weight = 0;
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        topViewHeight = topView == null ? 0 : topView.getMeasuredHeight();
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        return (nestedScrollAxes & SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        boolean hideTop = dy > 0 && getScrollY() < topViewHeight;
        boolean showTop = dy < 0 && getScrollY() > 0 && !target.canScrollVertically(-1);
        if (hideTop || showTop) {
            scrollBy(0, dy);
            consumed[1] = dy;
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        topViewHeight = topView == null ? 0 : topView.getMeasuredHeight();
        if (y < 0) {
            y = 0;
        }
        if (y > topViewHeight) {
            y = topViewHeight;
        }
        if (y != getScrollY()) {
            super.scrollTo(x, y);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (eventListener != null) {
            eventListener.onViewScrolled(t);
            eventListener.onTopPercentageOfScrolledChanged(topViewHeight <= 0 ? 0 : (double) t / topViewHeight);
        }
    }
}
