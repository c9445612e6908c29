// Stand-in for shizhefei ViewPagerIndicator's FixedIndicatorView: that library is not served by
// Maven Central in the version the code calls. Only the members the app calls.
package com.shizhefei.view.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.shizhefei.view.indicator.slidebar.ScrollBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Tabs from the adapter side by side sharing the width; a tap selects a tab, the selected tab is
 * marked selected, the transition listener styles each tab and the scroll bar is drawn under the
 * selected one.
 */
public class FixedIndicatorView extends LinearLayout implements Indicator {
    private IndicatorAdapter adapter;
    private int currentItem;
    private int preSelectItem = -1;
    private OnItemSelectedListener onItemSelectedListener;
    private OnIndicatorItemClickListener onIndicatorItemClickListener;
    private OnTransitionListener onTransitionListener;
    private ScrollBar scrollBar;
    private boolean itemClickable = true;
    boolean splitTabs = true;
    private final List<View> tabViews = new ArrayList<>();
    private final Runnable dataSetObserver = new Runnable() {
        @Override
        public void run() {
            rebuildTabs();
        }
    };

    public FixedIndicatorView(Context context) {
        this(context, null);
    }

    public FixedIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
    }

    @Override
    public void setAdapter(IndicatorAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unRegistDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        adapter.registDataSetObserver(dataSetObserver);
        rebuildTabs();
    }

    @Override
    public IndicatorAdapter getIndicatorAdapter() {
        return adapter;
    }

    private void rebuildTabs() {
        int count = adapter == null ? 0 : adapter.getCount();
        List<View> old = new ArrayList<>(tabViews);
        removeAllViews();
        tabViews.clear();
        for (int i = 0; i < count; i++) {
            View convertView = i < old.size() ? old.get(i) : null;
            View tab = adapter.getView(i, convertView, this);
            if (tab.getParent() instanceof ViewGroup) {
                ((ViewGroup) tab.getParent()).removeView(tab);
            }
            LayoutParams lp = splitTabs
                    ? new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1)
                    : new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER_VERTICAL;
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!itemClickable) {
                        return;
                    }
                    if (onIndicatorItemClickListener != null && onIndicatorItemClickListener.onItemClick(v, position)) {
                        return;
                    }
                    setCurrentItem(position, true);
                }
            });
            addView(tab, lp);
            tabViews.add(tab);
        }
        if (currentItem >= count) {
            currentItem = Math.max(0, count - 1);
        }
        refreshTabs();
    }

    private void refreshTabs() {
        for (int i = 0; i < tabViews.size(); i++) {
            View tab = tabViews.get(i);
            tab.setSelected(i == currentItem);
            if (onTransitionListener != null) {
                onTransitionListener.onTransition(tab, i, i == currentItem ? 1 : 0);
            }
        }
        invalidate();
    }

    @Override
    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    @Override
    public void setCurrentItem(int item, boolean anim) {
        int count = tabViews.size();
        if (count > 0) {
            item = ((item % count) + count) % count;
        }
        if (item == currentItem && preSelectItem != -1) {
            return;
        }
        preSelectItem = currentItem;
        currentItem = item;
        refreshTabs();
        if (onItemSelectedListener != null && preSelectItem != currentItem) {
            onItemSelectedListener.onItemSelected(getItemView(currentItem), currentItem, preSelectItem);
        }
    }

    @Override
    public int getCurrentItem() {
        return currentItem;
    }

    @Override
    public int getPreSelectItem() {
        return preSelectItem;
    }

    @Override
    public View getItemView(int item) {
        return item >= 0 && item < tabViews.size() ? tabViews.get(item) : null;
    }

    @Override
    public void setOnItemSelectListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    @Override
    public void setOnIndicatorItemClickListener(OnIndicatorItemClickListener listener) {
        this.onIndicatorItemClickListener = listener;
    }

    @Override
    public void setOnTransitionListener(OnTransitionListener onTransitionListener) {
        this.onTransitionListener = onTransitionListener;
        refreshTabs();
    }

    @Override
    public void setScrollBar(ScrollBar scrollBar) {
        this.scrollBar = scrollBar;
        invalidate();
    }

    @Override
    public void setItemClickable(boolean clickable) {
        this.itemClickable = clickable;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View tab = getItemView(currentItem);
        if (scrollBar == null || tab == null) {
            return;
        }
        View slide = scrollBar.getSlideView();
        int width = scrollBar.getWidth(tab.getWidth());
        int height = scrollBar.getHeight(tab.getHeight());
        if (slide == null || width <= 0 || height <= 0) {
            return;
        }
        slide.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        slide.layout(0, 0, width, height);
        int left = tab.getLeft() + (tab.getWidth() - width) / 2;
        int top = scrollBar.getGravity() == ScrollBar.Gravity.TOP ? 0
                : scrollBar.getGravity() == ScrollBar.Gravity.CENTENT ? (getHeight() - height) / 2 : getHeight() - height;
        canvas.save();
        canvas.translate(left, top);
        slide.draw(canvas);
        canvas.restore();
    }
}
