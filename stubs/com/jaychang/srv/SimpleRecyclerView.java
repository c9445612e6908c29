// Stand-in for jaychang SimpleRecyclerView: that library is not served by Maven Central in the
// version the code calls. Only the members the app calls.
package com.jaychang.srv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.jaychang.srv.decoration.SectionHeaderProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A RecyclerView whose rows are SimpleCells added and removed directly. Each cell makes and binds
 * its own holder and gets its clicks; an empty-state view can stand in for an empty list; a
 * load-more view ends a non-empty list and the OnLoadMoreListener is asked for more when the end
 * is scrolled into view; a SectionHeaderProvider draws a header above each section's first row.
 * Layout (attribute srv_layoutMode: linearVertical (default), linearHorizontal, grid with
 * srv_gridSpanCount) is read from the XML attributes by name.
 */
public class SimpleRecyclerView extends RecyclerView {
    private static final String APP_NS = "http://schemas.android.com/apk/res-auto";
    private static final int TYPE_EMPTY_STATE = Integer.MAX_VALUE - 1;
    private static final int TYPE_LOAD_MORE = Integer.MAX_VALUE - 2;

    private final List<SimpleCell> cells = new ArrayList<>();
    private final CellAdapter adapter = new CellAdapter();
    private View emptyStateView;
    private boolean showingEmptyState;
    private View loadMoreView;
    private OnLoadMoreListener onLoadMoreListener;
    private boolean loadingMore;
    private SectionHeaderDecoration sectionHeaderDecoration;
    private ItemDecoration spacingDecoration;

    public SimpleRecyclerView(Context context) {
        this(context, null);
    }

    public SimpleRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        String mode = attrs == null ? null : attrs.getAttributeValue(APP_NS, "srv_layoutMode");
        int spanCount = attrs == null ? 1 : attrs.getAttributeIntValue(APP_NS, "srv_gridSpanCount", 1);
        if (mode == null && getLayoutManager() != null) {
            // a layoutManager given in the XML stays
        } else if ("2".equals(mode) || "grid".equals(mode)) {
            setLayoutManager(new GridLayoutManager(context, Math.max(1, spanCount)));
        } else if ("1".equals(mode) || "linearHorizontal".equals(mode)) {
            setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        } else {
            setLayoutManager(new LinearLayoutManager(context));
        }
        super.setAdapter(adapter);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                checkLoadMore();
            }
        });
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
        if (layout instanceof GridLayoutManager && cells != null) {
            final GridLayoutManager grid = (GridLayoutManager) layout;
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (position < cells.size()) {
                        return Math.min(grid.getSpanCount(), cells.get(position).getSpanSize());
                    }
                    return grid.getSpanCount();
                }
            });
        }
    }

    // ---- spacing ----

    public void setSpacing(int spacing) {
        setSpacing(spacing, spacing);
    }

    /** Puts the given gaps between neighbouring rows (vertical) and columns (horizontal). */
    public void setSpacing(final int verticalSpacing, final int horizontalSpacing) {
        if (spacingDecoration != null) {
            removeItemDecoration(spacingDecoration);
        }
        spacingDecoration = new ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
                int position = parent.getChildAdapterPosition(view);
                if (position <= 0 || position >= cells.size()) {
                    return;
                }
                LayoutManager manager = parent.getLayoutManager();
                if (manager instanceof GridLayoutManager) {
                    int span = ((GridLayoutManager) manager).getSpanCount();
                    if (position % span != 0) {
                        outRect.left = horizontalSpacing;
                    }
                    if (position >= span) {
                        outRect.top = verticalSpacing;
                    }
                } else if (manager instanceof LinearLayoutManager
                        && ((LinearLayoutManager) manager).getOrientation() == LinearLayoutManager.HORIZONTAL) {
                    outRect.left = horizontalSpacing;
                } else {
                    outRect.top = verticalSpacing;
                }
            }
        };
        addItemDecoration(spacingDecoration);
    }

    // ---- cells ----

    public void addCell(SimpleCell cell) {
        cells.add(cell);
        cellsChanged();
    }

    public void addCell(int atPosition, SimpleCell cell) {
        cells.add(atPosition, cell);
        cellsChanged();
    }

    public void addCells(List<? extends SimpleCell> newCells) {
        cells.addAll(newCells);
        cellsChanged();
    }

    public void addCells(SimpleCell... newCells) {
        for (SimpleCell cell : newCells) {
            cells.add(cell);
        }
        cellsChanged();
    }

    public void removeCell(SimpleCell cell) {
        cells.remove(cell);
        cellsChanged();
    }

    /** Removes the cells from fromPosition to toPosition, both included. */
    public void removeCells(int fromPosition, int toPosition) {
        for (int i = toPosition; i >= fromPosition; i--) {
            if (i >= 0 && i < cells.size()) {
                cells.remove(i);
            }
        }
        cellsChanged();
    }

    public void removeAllCells() {
        cells.clear();
        cellsChanged();
    }

    /** Rebinds the cell at the position, handing it the payload. */
    public void updateCell(int atPosition, Object payload) {
        adapter.notifyItemChanged(atPosition, payload);
    }

    public List<SimpleCell> getAllCells() {
        return new ArrayList<>(cells);
    }

    public SimpleCell getCell(int atPosition) {
        return cells.get(atPosition);
    }

    public int getItemCount() {
        return cells.size();
    }

    public boolean isEmpty() {
        return cells.isEmpty();
    }

    private void cellsChanged() {
        loadingMore = false;
        if (!cells.isEmpty()) {
            showingEmptyState = false;
        }
        adapter.notifyDataSetChanged();
    }

    // ---- empty state ----

    public void setEmptyStateView(View emptyStateView) {
        this.emptyStateView = emptyStateView;
        adapter.notifyDataSetChanged();
    }

    public void showEmptyStateView() {
        showingEmptyState = true;
        adapter.notifyDataSetChanged();
    }

    public void hideEmptyStateView() {
        showingEmptyState = false;
        adapter.notifyDataSetChanged();
    }

    // ---- load more ----

    public void setLoadMoreView(View loadMoreView) {
        this.loadMoreView = loadMoreView;
        adapter.notifyDataSetChanged();
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    private void checkLoadMore() {
        if (onLoadMoreListener == null || loadingMore || cells.isEmpty()) {
            return;
        }
        LayoutManager manager = getLayoutManager();
        int lastVisible = -1;
        if (manager instanceof LinearLayoutManager) {
            lastVisible = ((LinearLayoutManager) manager).findLastVisibleItemPosition();
        } else if (manager instanceof StaggeredGridLayoutManager) {
            for (int p : ((StaggeredGridLayoutManager) manager).findLastVisibleItemPositions(null)) {
                lastVisible = Math.max(lastVisible, p);
            }
        }
        if (lastVisible >= cells.size() - 1 && onLoadMoreListener.shouldLoadMore()) {
            loadingMore = true;
            onLoadMoreListener.onLoadMore();
        }
    }

    // ---- section headers ----

    public void setSectionHeader(SectionHeaderProvider provider) {
        if (sectionHeaderDecoration != null) {
            removeItemDecoration(sectionHeaderDecoration);
        }
        sectionHeaderDecoration = new SectionHeaderDecoration(provider);
        addItemDecoration(sectionHeaderDecoration);
    }

    private boolean isSectionStart(SectionHeaderProvider provider, int position) {
        if (position < 0 || position >= cells.size()) {
            return false;
        }
        if (position == 0) {
            return true;
        }
        return !provider.isSameSection(cells.get(position - 1).getItem(), cells.get(position).getItem());
    }

    private final class SectionHeaderDecoration extends ItemDecoration {
        private final SectionHeaderProvider provider;
        private final Map<Integer, View> headerViews = new HashMap<>();

        SectionHeaderDecoration(SectionHeaderProvider provider) {
            this.provider = provider;
        }

        @SuppressWarnings("unchecked")
        private View headerFor(RecyclerView parent, int position) {
            View header = headerViews.get(position);
            if (header == null) {
                header = provider.getSectionHeaderView(cells.get(position).getItem(), position);
                int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                header.measure(widthSpec, heightSpec);
                header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
                headerViews.put(position, header);
            }
            return header;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            int position = parent.getChildAdapterPosition(view);
            headerViews.remove(position);
            if (isSectionStart(provider, position)) {
                outRect.top = headerFor(parent, position).getHeight()
                        + provider.getSectionHeaderMarginTop(cells.get(position).getItem(), position);
            }
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, State state) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                int position = parent.getChildAdapterPosition(child);
                if (isSectionStart(provider, position)) {
                    View header = headerFor(parent, position);
                    c.save();
                    c.translate(child.getLeft(), child.getTop() - header.getHeight());
                    header.draw(c);
                    c.restore();
                }
            }
        }
    }

    // ---- adapter ----

    private final class CellAdapter extends Adapter<SimpleViewHolder> {
        private final Map<String, Integer> typeByKey = new HashMap<>();
        private final Map<Integer, SimpleCell> creatorByType = new HashMap<>();

        private boolean emptyStateShown() {
            return emptyStateView != null && showingEmptyState && cells.isEmpty();
        }

        private boolean loadMoreShown() {
            return loadMoreView != null && !cells.isEmpty();
        }

        @Override
        public int getItemCount() {
            if (emptyStateShown()) {
                return 1;
            }
            return cells.size() + (loadMoreShown() ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            if (emptyStateShown()) {
                return TYPE_EMPTY_STATE;
            }
            if (position >= cells.size()) {
                return TYPE_LOAD_MORE;
            }
            SimpleCell cell = cells.get(position);
            String key = cell.getClass().getName() + "#" + cell.getLayoutRes();
            Integer type = typeByKey.get(key);
            if (type == null) {
                type = typeByKey.size();
                typeByKey.put(key, type);
            }
            creatorByType.put(type, cell);
            return type;
        }

        @Override
        @SuppressWarnings("unchecked")
        public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_EMPTY_STATE) {
                return new SimpleViewHolder(wrap(emptyStateView));
            }
            if (viewType == TYPE_LOAD_MORE) {
                return new SimpleViewHolder(wrap(loadMoreView));
            }
            SimpleCell creator = creatorByType.get(viewType);
            View cellView = LayoutInflater.from(parent.getContext()).inflate(creator.getLayoutRes(), parent, false);
            return creator.onCreateViewHolder(parent, cellView);
        }

        private View wrap(View view) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            FrameLayout holder = new FrameLayout(view.getContext());
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            holder.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    lp == null ? ViewGroup.LayoutParams.WRAP_CONTENT : lp.height));
            holder.addView(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(SimpleViewHolder holder, int position) {
            onBindViewHolder(holder, position, new ArrayList<Object>());
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onBindViewHolder(final SimpleViewHolder holder, final int position, List<Object> payloads) {
            if (position >= cells.size() || emptyStateShown()) {
                return;
            }
            final SimpleCell cell = cells.get(position);
            holder.boundCell = cell;
            if (cell.getOnCellClickListener() != null || cell.getOnCellClickListener2() != null) {
                holder.itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (cell.getOnCellClickListener() != null) {
                            cell.getOnCellClickListener().onCellClicked(cell.getItem());
                        }
                        if (cell.getOnCellClickListener2() != null) {
                            cell.getOnCellClickListener2().onCellClicked(cell, holder, cell.getItem());
                        }
                    }
                });
            }
            Object payload = payloads == null || payloads.isEmpty() ? null : payloads.get(0);
            cell.onBindViewHolder(holder, position, holder.itemView.getContext(), payload);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onViewRecycled(SimpleViewHolder holder) {
            if (holder.boundCell != null) {
                holder.boundCell.onUnbindViewHolder(holder);
                holder.boundCell = null;
            }
        }

        @Override
        public void onViewAttachedToWindow(SimpleViewHolder holder) {
            int type = holder.getItemViewType();
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            if ((type == TYPE_EMPTY_STATE || type == TYPE_LOAD_MORE) && lp instanceof StaggeredGridLayoutManager.LayoutParams) {
                ((StaggeredGridLayoutManager.LayoutParams) lp).setFullSpan(true);
            }
        }
    }
}
