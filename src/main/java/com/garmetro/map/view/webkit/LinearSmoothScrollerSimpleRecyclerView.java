/*
 * Lets a SimpleRecyclerView scroll smoothly, and more slowly than usual, to an adapter position
 * shifted back by an offset. When scrolling horizontally it aligns the target to the start edge.
 */
package com.garmetro.map.view.webkit;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.jaychang.srv.SimpleRecyclerView;

/**
 * 可平滑滚动到指定position的{@link SimpleRecyclerView}。
 */
public class LinearSmoothScrollerSimpleRecyclerView extends SimpleRecyclerView {

    public LinearSmoothScrollerSimpleRecyclerView(Context context) {
        this(context, null);
    }

    public LinearSmoothScrollerSimpleRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LinearSmoothScrollerSimpleRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * One scroller instance is reused for every call; each call resets its target before starting
     * it.
     */
    private RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
        /**
         * 控制速度
         */
        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            // The superclass value is milliseconds per pixel, so multiplying by 5 makes the scroll
            // five times slower.
            return 5.0f * super.calculateSpeedPerPixel(displayMetrics);
        }

        @Override
        public int getHorizontalSnapPreference() {
            return LinearSmoothScroller.SNAP_TO_START;
        }
    };

    /**
     * 平滑滚动到指定位置减去偏移值的位置，超出范围则不滚动
     */
    public void smoothScrollToPositionWithOffset(int position, int offset) {
        RecyclerView.Adapter adapter = getAdapter();
        if (adapter == null) {
            return;
        }

        // Example: position 10 with offset 2 targets 8; position 1 with offset 3 gives -2 and is
        // rejected below; position 0 or less always targets 0.
        if (position <= 0) // 滚动到头
            position = 0;
        else
            position = position - offset;  // 减去偏移值

        if (position < 0 || position >= adapter.getItemCount()) {
            return; // 别乱滚
        }

        // Assumes a LinearLayoutManager; any other manager type makes this cast throw.
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        smoothScroller.setTargetPosition(position);
        if (layoutManager != null) {
            layoutManager.startSmoothScroll(smoothScroller);
        }
    }
}
