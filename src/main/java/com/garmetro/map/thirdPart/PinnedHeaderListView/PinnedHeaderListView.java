package com.garmetro.map.thirdPart.PinnedHeaderListView;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView over a {@link SectionedBaseAdapter} that keeps the header of the section at the top
 * drawn over the list, and reports taps as section and row.
 */
public class PinnedHeaderListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * Tap on a row (section, position inside it) or on a section header.
     */
    public static abstract class ItemClickListener implements AdapterView.OnItemClickListener {

        public abstract void onItemClick(AdapterView<?> adapterView, View view, int section, int position, long id);

        public abstract void onSectionClick(AdapterView<?> adapterView, View view, int section, long id);

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int rawPosition, long id) {
            ListAdapter adapter = adapterView.getAdapter() instanceof ListAdapter ? (ListAdapter) adapterView.getAdapter() : null;
            int headers = 0;
            if (adapter instanceof HeaderViewListAdapter) {
                headers = ((HeaderViewListAdapter) adapter).getHeadersCount();
                adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
            }
            if (!(adapter instanceof SectionedBaseAdapter)) {
                return;
            }
            SectionedBaseAdapter sectioned = (SectionedBaseAdapter) adapter;
            int position = rawPosition - headers;
            // rows of the list's own headers and footers are not sections
            if (position < 0 || position >= sectioned.getCount()) {
                return;
            }
            int section = sectioned.getSectionForPosition(position);
            int inSection = sectioned.getPositionInSectionForPosition(position);
            if (inSection < 0) {
                onSectionClick(adapterView, view, section, id);
            } else {
                onItemClick(adapterView, view, section, inSection, id);
            }
        }
    }

    private SectionedBaseAdapter sectionedAdapter;
    private OnScrollListener scrollListener;
    private View pinnedHeader;
    private int pinnedSection = -1;
    private float pinnedOffset;

    public PinnedHeaderListView(Context context) {
        super(context);
        super.setOnScrollListener(this);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnScrollListener(this);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        sectionedAdapter = adapter instanceof SectionedBaseAdapter ? (SectionedBaseAdapter) adapter : null;
        pinnedHeader = null;
        pinnedSection = -1;
        super.setAdapter(adapter);
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        this.scrollListener = listener;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        super.setOnItemClickListener(listener);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
        int position = firstVisibleItem - getHeaderViewsCount();
        if (sectionedAdapter == null || sectionedAdapter.getCount() == 0 || position < 0 || position >= sectionedAdapter.getCount()) {
            pinnedHeader = null;
            invalidate();
            return;
        }
        int section = sectionedAdapter.getSectionForPosition(position);
        if (section != pinnedSection || pinnedHeader == null) {
            pinnedHeader = sectionedAdapter.getSectionHeaderView(section, section == pinnedSection ? pinnedHeader : null, this);
            pinnedSection = section;
            measureHeader();
        }
        pinnedOffset = 0;
        // the next section's header pushes the pinned one up
        int next = position + 1;
        if (next < sectionedAdapter.getCount() && sectionedAdapter.isSectionHeader(next) && getChildCount() > 1) {
            View nextView = getChildAt(1);
            if (pinnedHeader != null && nextView.getTop() < pinnedHeader.getMeasuredHeight()) {
                pinnedOffset = nextView.getTop() - pinnedHeader.getMeasuredHeight();
            }
        }
        invalidate();
    }

    private void measureHeader() {
        if (pinnedHeader == null) {
            return;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        pinnedHeader.measure(MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        pinnedHeader.layout(0, 0, pinnedHeader.getMeasuredWidth(), pinnedHeader.getMeasuredHeight());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (pinnedHeader != null && getChildCount() > 0) {
            int saved = canvas.save();
            canvas.translate(getPaddingLeft(), pinnedOffset);
            pinnedHeader.draw(canvas);
            canvas.restoreToCount(saved);
        }
    }
}
