/*
 * Shows month packs as a list of square cells in a SimpleRecyclerView and reports the tapped
 * CityMonthPack to a listener. The list height is derived from the view's width. Cells are built
 * only once the list has a nonzero height, so a setModel call made earlier is replayed once after
 * the first layout. The scroll position is saved in static fields when scrolling stops and
 * restored on later binds, so it carries across every instance. Until something is saved, binding
 * scrolls to the pack whose month equals MonthPackView.getMonth() + 1.
 */
package com.garmetro.map.view.area;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garmetro.map.R;
import com.garmetro.map.entity.area.CityMonthPack;
import com.garmetro.map.utils.CKUtil;
import com.jaychang.srv.SimpleCell;
import com.jaychang.srv.SimpleRecyclerView;
import com.jaychang.srv.SimpleViewHolder;

import java.util.ArrayList;
import java.util.List;

public class CityMonthPackListView extends FrameLayout {

    /**
     * Static and shared by all instances: the adapter position and left edge of the first visible
     * cell at the last idle scroll. A selectedPosition of -1 means nothing is saved yet.
     */
    private static int selectedOffset;
    private static int selectedPosition = -1;
    private List<CityMonthPack> packs;
    private CityMonthPackItemClickListener onItemClickListener;
    private SimpleRecyclerView recyclerView;

    static final class CityMonthPackCell extends SimpleCell<CityMonthPack, SimpleViewHolder> {
        @Override
        public final int getLayoutRes() {
            return R.layout.cell_month_pack;
        }

        @Override
        public final SimpleViewHolder onCreateViewHolder(ViewGroup viewGroup, View view) {
            // Makes each cell a square whose side equals the parent's current height, which is why
            // cells are built only after the list has been laid out.
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = viewGroup.getHeight();
                layoutParams.height = viewGroup.getHeight();
                view.setLayoutParams(layoutParams);
            }
            return new SimpleViewHolder(view);
        }

        @Override
        public final void onBindViewHolder(SimpleViewHolder viewHolder, int i, Context context, Object obj) {
            ((MonthPackView) viewHolder.itemView).setModel(getItem());
        }

        @Override
        public final long getItemId() {
            // The id comes from the pack's hashCode, so two packs with equal hash codes share an
            // id.
            return (long) getItem().hashCode();
        }

        private CityMonthPackCell(CityMonthPack cityMonthPack) {
            super(cityMonthPack);
        }

        /**
         * Only delegates; the byte argument is ignored.
         */
        CityMonthPackCell(CityMonthPack cityMonthPack, byte b) {
            this(cityMonthPack);
        }
    }

    public interface CityMonthPackItemClickListener {
        void OnCityMonthPackItemClicked(CityMonthPack cityMonthPack);
    }

    public void setOnCityMonthPackItemClickListener(CityMonthPackItemClickListener cityMonthPackItemClickListener) {
        this.onItemClickListener = cityMonthPackItemClickListener;
    }

    public CityMonthPackListView(Context context) {
        this(context, null);
    }

    public CityMonthPackListView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public CityMonthPackListView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        inflate(getContext(), R.layout.view_city_month_pack_list, this);
        this.recyclerView = (SimpleRecyclerView) findViewById(R.id.monthPackListView);
        this.recyclerView.setNestedScrollingEnabled(false);
        // Size the list height from the view width whenever the width changes
        addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public final void onLayoutChange(View view, int left, int i2, int right, int i4, int oldLeft, int i6, int oldRight, int i8) {
                int width = right - left;
                // Runs only when the width changed, so relayouts at the same width leave the
                // height alone.
                if (oldRight - oldLeft != width) {
                    ViewGroup.LayoutParams layoutParams = CityMonthPackListView.this.recyclerView.getLayoutParams();
                    // Example: width 1080 px with 10 dp = 30 px gives (1080 - 90) / 7 = 141 by
                    // integer division, then 141 * 2 = 282 px.
                    layoutParams.height = ((width - (CKUtil.dip2px(10.0f) * 3)) / 7) * 2;
                    CityMonthPackListView.this.recyclerView.setLayoutParams(layoutParams);
                }
            }
        });
        this.recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public final void onLayoutChange(View view, int i, int top, int i3, int bottom, int i5, int i6, int i7, int i8) {
                // Fires on the first layout with a positive height. If packs were already set, it
                // replays setModel on a later pass through post. It then removes itself, so it
                // runs only once.
                if (bottom - top > 0) {
                    if (CityMonthPackListView.this.packs != null) {
                        CityMonthPackListView.this.recyclerView.post(new Runnable() {
                            @Override
                            public final void run() {
                                CityMonthPackListView.this.setModel(CityMonthPackListView.this.packs);
                            }
                        });
                    }
                    CityMonthPackListView.this.recyclerView.removeOnLayoutChangeListener(this);
                }
            }
        });
        // Remember the scroll position once scrolling stops
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public final void onScrollStateChanged(RecyclerView recyclerView, int i) {
                super.onScrollStateChanged(recyclerView, i);
                // State 0 is SCROLL_STATE_IDLE, so positions are recorded only after scrolling has
                // settled.
                if (i == 0 && recyclerView.getLayoutManager() != null) {
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    View childAt = layoutManager.getChildAt(0);
                    if (childAt != null) {
                        CityMonthPackListView.selectedPosition = layoutManager.getPosition(childAt);
                        CityMonthPackListView.selectedOffset = childAt.getLeft();
                    }
                }
            }
        });
    }

    public void setModel(List<CityMonthPack> list) {
        this.packs = list;
        // With zero height the packs are only stored; the one-shot layout listener builds them
        // later.
        if (this.recyclerView.getHeight() > 0) {
            // All cells are replaced on each call.
            this.recyclerView.removeAllCells();
            ArrayList arrayList = new ArrayList(list.size());
            CityMonthPackCell targetCell = null;
            for (CityMonthPack cityMonthPack : list) {
                CityMonthPackCell cell = new CityMonthPackCell(cityMonthPack, (byte) 0);
                cell.setOnCellClickListener(new SimpleCell.OnCellClickListener<CityMonthPack>() {
                    @Override
                    public final void onCellClicked(CityMonthPack cityMonthPack) {
                        if (CityMonthPackListView.this.onItemClickListener != null) {
                            CityMonthPackListView.this.onItemClickListener.OnCityMonthPackItemClicked(cityMonthPack);
                        }
                    }
                });
                // A target is looked for only when no position is saved. If several packs match,
                // the last one wins.
                if (selectedPosition < 0 && cityMonthPack.month == MonthPackView.getMonth() + 1) {
                    targetCell = cell;
                }
                arrayList.add(cell);
            }
            this.recyclerView.addCells(arrayList);
            // indexOf(null) returns -1 when no pack matched, so the clamp falls back to the first
            // cell.
            int targetPosition = Math.max(arrayList.indexOf(targetCell), 0);
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) this.recyclerView.getLayoutManager();
            if (selectedPosition < 0) {
                // Offsets the target so that a square cell, whose side equals the list height,
                // sits centred, less 5 dp. Example: width 1080 and height 282 with 5 dp = 15 px
                // gives (1080 - 282) / 2 - 15 = 384.
                linearLayoutManager.scrollToPositionWithOffset(targetPosition, ((this.recyclerView.getWidth() - this.recyclerView.getHeight()) / 2) - CKUtil.dip2px(5.0f));
                return;
            }
            // Restores the last idle position and left edge saved by the scroll listener, which
            // may have come from another instance.
            linearLayoutManager.scrollToPositionWithOffset(selectedPosition, selectedOffset);
        }
    }
}
