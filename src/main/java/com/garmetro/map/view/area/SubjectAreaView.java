/*
 * Lists the city packs for an area view: refreshView rebuilds a SimpleRecyclerView with, in order,
 * a row of city month packs, a title, an optional last-visited reminder and one cell per city
 * pack, and does so only when the model is selected. A static lastVisitedCityPack, shared by every
 * instance, decides whether the reminder appears. Clicking a city pack, the reminder or a month
 * pack removes the reminder and clears that static before the pack reaches the listener set
 * through setOnCityPackClickListener or setOnCityMonthPackClickListener. The month pack cell and
 * title cell are kept across refreshes, so listeners stored on them outlast a rebuild.
 */
package com.garmetro.map.view.area;

import android.content.Context;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.area.CityMonthPack;
import com.garmetro.map.entity.area.CityPack;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.SingleClickListener;
import com.jaychang.srv.SimpleRecyclerView;
import com.jaychang.srv.SimpleCell;
import com.jaychang.srv.SimpleCell.OnCellClickListener2;
import com.jaychang.srv.SimpleViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SubjectAreaView extends BaseAreaView {
    private static final String TAG = "SubjectAreaView";
    /**
     * Static, so it is shared by every SubjectAreaView and outlives any one view; refreshView adds
     * the reminder cell while it is non-null, and dismissLastVisitedCityPackRemind sets it back to
     * null.
     */
    public static CityPack lastVisitedCityPack = null;
    /**
     * The reminder cell now in the list, or null, kept so that exact cell can be removed.
     */
    private LastVisitedCityPackCell lastVisitedCell;
    @Nullable
    private CityPackClickListener cityPackClickListener;
    /**
     * Made once with an empty list and reused by every refreshView, which swaps in the current
     * packs, so listeners stored on it survive a rebuild.
     */
    private CityMonthPackCell cityMonthPackCell = new CityMonthPackCell(Collections.<CityMonthPack>emptyList());
    /**
     * Its item is a plain Object, so the title's item id is that object's hash and stays the same
     * for this view.
     */
    private CityPackTitleCell titleCell = new CityPackTitleCell(new Object());
    /**
     * Without a cityPackClickListener a click does nothing, not even dismissing the reminder.
     */
    private OnCellClickListener2<CityPackCell, SimpleViewHolder, CityPack> cityPackCellClickListener = new OnCellClickListener2<CityPackCell, SimpleViewHolder, CityPack>() {
        @Override
        public final void onCellClicked(CityPackCell cityPackCell, SimpleViewHolder jVar, CityPack cityPack) {
            if (SubjectAreaView.this.cityPackClickListener != null) {
                SubjectAreaView.this.dismissLastVisitedCityPackRemind();
                SubjectAreaView.this.cityPackClickListener.onCityPackClick(cityPack);
            }
        }
    };
    /**
     * Same handling as for ordinary city pack cells: clicking the reminder row removes it before
     * its pack is passed on.
     */
    private OnCellClickListener2<LastVisitedCityPackCell, SimpleViewHolder, CityPack> lastVisitedCellClickListener = new OnCellClickListener2<LastVisitedCityPackCell, SimpleViewHolder, CityPack>() {
        @Override
        public final void onCellClicked(LastVisitedCityPackCell lastVisitedCityPackCell, SimpleViewHolder jVar, CityPack cityPack) {
            if (SubjectAreaView.this.cityPackClickListener != null) {
                SubjectAreaView.this.dismissLastVisitedCityPackRemind();
                SubjectAreaView.this.cityPackClickListener.onCityPackClick(cityPack);
            }
        }
    };
    private SimpleRecyclerView subjectListView;

    public SubjectAreaView(Context context) {
        this(context, null);
    }

    public SubjectAreaView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public SubjectAreaView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        inflate(getContext(), R.layout.view_subject_area, this);
        this.subjectListView = (SimpleRecyclerView) findViewById(R.id.subjectListView);
    }

    private void dismissLastVisitedCityPackRemind() {
        // The cell is removed only when both the list and the cell exist, but the static is
        // cleared in every case, so the next refreshView will not add the reminder back.
        if (!(this.subjectListView == null || this.lastVisitedCell == null)) {
            this.subjectListView.removeCell(this.lastVisitedCell);
            this.lastVisitedCell = null;
        }
        lastVisitedCityPack = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void refreshView() {
        // Rebuilds from empty; with no model or an unselected one the list stays empty.
        this.subjectListView.removeAllCells();
        AreaSelectionModel model = getModel();
        if (model != null && model.isSelected()) {
            // Cells are added in a fixed order: city month packs, title, reminder, then the city
            // packs.
            List<CityMonthPack> cityMonthPacks = AreasManager.getCityMonthPacks();
            if (!cityMonthPacks.isEmpty()) {
                this.cityMonthPackCell.setItem(cityMonthPacks);
                // A new listener is set on each refresh; the listener installed by
                // bindItemClickListener reads this field at click time, so replacing it needs no
                // rebinding.
                this.cityMonthPackCell.itemClickListener = new SingleClickListener() {
                    @Override
                    public final void onSingleClick(View view) {
                        SubjectAreaView.this.dismissLastVisitedCityPackRemind();
                    }
                };
                this.subjectListView.addCell(this.cityMonthPackCell);
            }
            List<CityPack> cityPacks = AreasManager.getCityPacks();
            if (!cityPacks.isEmpty()) {
                // The title appears only when city packs follow it, yet it is added before the
                // reminder, so a reminder with no city packs shows without a title.
                this.subjectListView.addCell(this.titleCell);
            }
            if (lastVisitedCityPack != null) {
                // A new reminder cell on each refresh, remembered in lastVisitedCell so a later
                // click can remove it without a full rebuild.
                this.lastVisitedCell = new LastVisitedCityPackCell(lastVisitedCityPack);
                this.lastVisitedCell.setOnCellClickListener2(this.lastVisitedCellClickListener);
                this.subjectListView.addCell(this.lastVisitedCell);
            }
            if (!cityPacks.isEmpty()) {
                ArrayList arrayList = new ArrayList();
                for (int i = 0; i < cityPacks.size(); i++) {
                    CityPack cityPack = cityPacks.get(i);
                    // Only the last pack gets a bottom margin of 10 dp, converted when bound; with
                    // three packs, indices 0 and 1 get 0 and index 2 gets 10.
                    CityPackCell cityPackCell = new CityPackCell(cityPack, i == cityPacks.size() - 1 ? 10 : 0);
                    cityPackCell.setOnCellClickListener2(this.cityPackCellClickListener);
                    arrayList.add(cityPackCell);
                }
                this.subjectListView.addCells(arrayList);
            }
        }
    }

    /**
     * Stores the listener on the reused cell and tries to attach now; if the cell's view does not
     * exist yet, attaching happens in onCreateViewHolder instead.
     */
    @Override
    public void setOnCityMonthPackClickListener(@Nullable OnCityPackClickListener cityMonthPackClickListener) {
        this.cityMonthPackCell.clickListener = cityMonthPackClickListener;
        this.cityMonthPackCell.bindItemClickListener();
    }

    /**
     * Read on each click, so changing or clearing it takes effect for cells already shown.
     */
    @Override
    public void setOnCityPackClickListener(@Nullable CityPackClickListener cityPackClickListener) {
        this.cityPackClickListener = cityPackClickListener;
    }

    private static final class CityPackTitleCell extends SimpleCell<Object, SimpleViewHolder> {
        private CityPackTitleCell(Object item) {
            super(item);
        }

        @Override
        protected final int getLayoutRes() {
            return R.layout.cell_city_pack_title;
        }

        @NonNull
        @Override
        protected final SimpleViewHolder onCreateViewHolder(ViewGroup viewGroup, View view) {
            return new SimpleViewHolder(view);
        }

        @Override
        protected final void onBindViewHolder(SimpleViewHolder jVar, int i, Context context, Object obj) {
        }

        @Override
        protected final long getItemId() {
            return getItem().hashCode();
        }
    }

    private static final class LastVisitedCityPackCell extends SimpleCell<CityPack, SimpleViewHolder> {
        private LastVisitedCityPackCell(CityPack cityPack) {
            super(cityPack);
        }

        @Override
        protected final int getLayoutRes() {
            return R.layout.cell_city_pack_last_visited_remind;
        }

        @NonNull
        @Override
        protected final SimpleViewHolder onCreateViewHolder(ViewGroup viewGroup, View view) {
            return new SimpleViewHolder(view);
        }

        /**
         * Builds the label, a space and the pack name as one styled text, with the label in dim
         * gray and the name in moonstone blue.
         */
        @Override
        protected final void onBindViewHolder(SimpleViewHolder holder, int i, Context context, Object obj) {
            TextView textView = (TextView) holder.itemView.findViewById(R.id.tv_lastVisitedCityPackName);
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            String lastVisitedLabel = context.getResources().getString(R.string.city_pack_last_visited);
            spannableStringBuilder.append(lastVisitedLabel);
            // The start, length minus lastVisitedLabel.length, covers just the text appended above.
            spannableStringBuilder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.dim_gray)), spannableStringBuilder.length() - lastVisitedLabel.length(), spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.append(" ");
            // The space between the two spans takes neither color, and the name's span starts at
            // the length minus the name's own length, so it covers only the name.
            String packName = getItem().name;
            spannableStringBuilder.append(packName);
            spannableStringBuilder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.moonstone_blue)), spannableStringBuilder.length() - packName.length(), spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannableStringBuilder);
        }

        @Override
        protected final long getItemId() {
            return getItem().hashCode();
        }
    }

    private static final class CityPackCell extends SimpleCell<CityPack, SimpleViewHolder> {
        /**
         * In dp; converted to pixels on every bind.
         */
        private int bottomMargin;

        private CityPackCell(CityPack cityPack, int bottomMargin) {
            super(cityPack);
            this.bottomMargin = bottomMargin;
        }

        @Override
        protected final int getLayoutRes() {
            return R.layout.cell_city_pack;
        }

        @NonNull
        @Override
        protected final SimpleViewHolder onCreateViewHolder(ViewGroup viewGroup, View view) {
            return new SimpleViewHolder(view);
        }

        @Override
        protected final void onBindViewHolder(SimpleViewHolder holder, int i, Context context, Object obj) {
            CityPackView cityPackView = (CityPackView) holder.itemView;
            if (cityPackView != null) {
                cityPackView.setModel(getItem());
                // Written back on every bind so a recycled view takes this cell's margin rather
                // than the one from the cell it showed before.
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) cityPackView.getLayoutParams();
                layoutParams.bottomMargin = CKUtil.dip2px(this.bottomMargin);
                cityPackView.setLayoutParams(layoutParams);
            }
        }

        @Override
        protected final long getItemId() {
            return getItem().hashCode();
        }
    }

    private static final class CityMonthPackCell extends SimpleCell<List<CityMonthPack>, SimpleViewHolder> {
        /**
         * Gets the clicked month pack; it is read at click time, so it may be set before or after
         * the listener is installed.
         */
        OnCityPackClickListener clickListener;
        /**
         * Set in onCreateViewHolder; null until this cell's view exists.
         */
        @Nullable
        CityMonthPackListView listView;
        /**
         * Runs before clickListener on each item click; refreshView sets it to dismiss the
         * last-visited reminder.
         */
        View.OnClickListener itemClickListener;

        private CityMonthPackCell(List<CityMonthPack> list) {
            super(list);
        }

        @Override
        protected final int getLayoutRes() {
            return R.layout.cell_city_month_pack_list;
        }

        @NonNull
        @Override
        protected final SimpleViewHolder onCreateViewHolder(ViewGroup viewGroup, View view) {
            this.listView = (CityMonthPackListView) view;
            // Attaches the item listener as soon as the view exists, which covers listeners set
            // before the view was created.
            bindItemClickListener();
            return new SimpleViewHolder(view);
        }

        @Override
        protected final void onBindViewHolder(SimpleViewHolder holder, int i, Context context, Object obj) {
            ((CityMonthPackListView) holder.itemView).setModel(getItem());
        }

        @Override
        protected final long getItemId() {
            // The id is the list's hash, which List computes from its elements, so it changes when
            // the packs change.
            return getItem().hashCode();
        }

        final void bindItemClickListener() {
            // Installs nothing unless both the list view and itemClickListener exist; a
            // clickListener set while itemClickListener is null is not attached until a later call
            // finds both.
            if (this.listView != null && this.itemClickListener != null) {
                this.listView.setOnCityMonthPackItemClickListener(new CityMonthPackListView.CityMonthPackItemClickListener() {
                    @Override
                    public final void OnCityMonthPackItemClicked(CityMonthPack cityMonthPack) {
                        // Order matters: the reminder is dismissed before the month pack reaches
                        // clickListener.
                        if (CityMonthPackCell.this.itemClickListener != null) {
                            CityMonthPackCell.this.itemClickListener.onClick(CityMonthPackCell.this.listView);
                        }
                        if (CityMonthPackCell.this.clickListener != null) {
                            CityMonthPackCell.this.clickListener.onCityPackClick(cityMonthPack);
                        }
                    }
                });
            }
        }
    }
}
