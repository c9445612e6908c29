/*
 * Recommendation page built as a SimpleRecyclerView list of cells. The cells are a fixed top cell,
 * recently viewed cities, a monthly-pack cell, a pack-section title and one cell per city pack.
 * refreshView rebuilds the whole list only when a model exists and reports a selection. The
 * vertical scroll offset is summed from scroll deltas and saved to
 * UserLastVisitedState.areaSetViewOffset whenever scrolling stops. It is applied once with
 * scrollBy at the first layout. The listener setters store the callback and replay the last
 * visited pack or monthly pack to it.
 */
package com.garmetro.map.view.area;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.RecyclerView;

import com.garmetro.map.R;
import com.garmetro.map.entity.CityEntity;
import com.garmetro.map.entity.area.CityMonthPack;
import com.garmetro.map.entity.area.CityPack;
import com.garmetro.map.entity.area.UserLastVisitedState;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.manager.MainMapStatusManager;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventPublisher;
import com.jaychang.srv.SimpleCell;
import com.jaychang.srv.SimpleRecyclerView;
import com.jaychang.srv.SimpleViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecommendAreaView extends BaseAreaView {
    private SimpleRecyclerView recyclerView;
    /**
     * These three cell objects are reused across refreshes. titleCell holds a GuessCell (layout
     * cell_recommend_guess) and guessCell holds a CityPackTitleCell. Each item is a fresh Object,
     * so its id stays the same for the life of this view.
     */
    private RecommendAreaView.GuessCell titleCell = new RecommendAreaView.GuessCell(new Object());
    private RecommendAreaView.CityMonthPackCell monthPackCell = new RecommendAreaView.CityMonthPackCell(Collections.emptyList());
    private RecommendAreaView.CityPackTitleCell guessCell = new RecommendAreaView.CityPackTitleCell(new Object());
    private CityPackClickListener cityPackListener;
    private OnCityPackClickListener monthPackListener;

    /**
     * One shared listener for every pack cell. It reads cityPackListener at click time, so a later
     * setOnCityPackClickListener call applies to cells already built.
     */
    private SimpleCell.OnCellClickListener<CityPack> cellClickListener = new SimpleCell.OnCellClickListener<CityPack>() {
        @Override
        public void onCellClicked(CityPack CityPack) {
            if (cityPackListener != null) {
                cityPackListener.onCityPackClick(CityPack);
            }
        }
    };

    public RecommendAreaView(Context context) {
        this(context, null);
    }

    public RecommendAreaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecommendAreaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(getContext(), R.layout.view_recommend_area, this);

        this.recyclerView = findViewById(R.id.recommendListView);
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Running sum of vertical deltas. Scrolling down 300 then up 120 leaves 180. The
            // scrollBy below is reported through onScrolled too, so the sum starts from the
            // restored position.
            int scrollOffset;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Saving only when scrolling stops avoids a write for every frame of a fling.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    UserLastVisitedState.areaSetViewOffset = scrollOffset;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                scrollOffset += dy;
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A relative scroll from the initial top position, done on the first layout only
                // because the listener removes itself. This is the same static field
                // NormalAreaView uses for its area section.
                recyclerView.scrollBy(0, UserLastVisitedState.areaSetViewOffset);
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    public void setOnCityMonthPackClickListener(OnCityPackClickListener onCityMonthPackClickListener) {
        this.monthPackListener = onCityMonthPackClickListener;
        // The cell rebinds right away if its view already exists; otherwise it binds when the view
        // is created.
        this.monthPackCell.setListener(this.monthPackListener);

        this.initMonthPackView();
    }

    @Override
    public void setOnCityPackClickListener(CityPackClickListener listener) {
        this.cityPackListener = listener;
        this.initCityPackView();
    }

    @Override
    protected void refreshView() {
        AreaSelectionModel model = getModel();
        // Without a model or a selection, the list keeps whatever cells it already has.
        if (model == null || !model.isSelected()) {
            return;
        }

        // Clearing first keeps the reused cell instances from being added twice.
        recyclerView.removeAllCells();

        recyclerView.addCell(this.titleCell);

        // The viewed-cities cell is created anew on each refresh and added only when the list is
        // non-empty.
        List<CityEntity> viewedCities = MainMapStatusManager.getInstance().getViewedCities(6);
        if (!viewedCities.isEmpty()) {
            recyclerView.addCell(new VisitedCitiesCell(viewedCities));
        }

        List<CityMonthPack> cityPacks = AreasManager.getCityMonthPacks();

        if (!cityPacks.isEmpty()) {
            // The reused month cell gets the fresh list before it is added back.
            this.monthPackCell.setItem(cityPacks);
            recyclerView.addCell(this.monthPackCell);
        }

        List<CityPack> guessCityPacks = AreasManager.getCityPacks();

        if (!guessCityPacks.isEmpty()) {
            recyclerView.addCell(this.guessCell);
        }

        if (!guessCityPacks.isEmpty()) {
            List<SimpleCell> guessCells = new ArrayList<>();
            // Only the last pack cell gets a bottom margin: three packs give margins 0, 0 and 10
            // dp.
            for (int i = 0; i < guessCityPacks.size(); i++) {
                CityPack cityPack = guessCityPacks.get(i);
                int bottomMargin = 0;
                if (i == guessCityPacks.size() - 1) {
                    bottomMargin = 10;
                }
                RecommendAreaView.CityPackCell cell = new RecommendAreaView.CityPackCell(cityPack, bottomMargin);
                cell.setOnCellClickListener(cellClickListener);
                guessCells.add(cell);
            }
            recyclerView.addCells(guessCells);
        }
    }

    /**
     * 初始化月度/定制packview
     */
    private void initCityPackView() {

        // Replays the last visited pack to the new listener, if one was recorded.
        if (this.cityPackListener != null) {
            if (UserLastVisitedState.cityPack != null) {
                this.cityPackListener.onCityPackClick(UserLastVisitedState.cityPack);
            }
        }
    }

    /**
     * 初始化月度pckview
     */
    private void initMonthPackView() {

        // Same replay for the monthly pack, using its own shared state field.
        if (this.monthPackListener != null) {
            if (UserLastVisitedState.cityMonthPack != null) {
                this.monthPackListener.onCityPackClick(UserLastVisitedState.cityMonthPack);
            }
        }
    }

    /**
     * Shows recently viewed cities through a HotCityView. A tap publishes the city's code with the
     * source tag "city_history" instead of calling a listener.
     */
    static final class VisitedCitiesCell extends SimpleCell<List<CityEntity>, SimpleViewHolder> {

        private VisitedCitiesCell(List<CityEntity> cities) {
            super(cities);
        }

        @Override
        public SimpleViewHolder onCreateViewHolder(ViewGroup parent, View cellView) {
            ((HotCityView) cellView).setOnHotCityItemClickListener(new HotCityView.OnHotCityItemClickListener() {
                @Override
                public void onHotCityItemClickListener(CityEntity entity) {
                    EventPublisher.publishEvent("FinishInternallySelectingCityCode", new Object[]{entity.citycode, "city_history"});
                }
            });
            return new SimpleViewHolder(cellView);
        }

        @Override
        public void onBindViewHolder(SimpleViewHolder viewHolder, int position, Context context, Object payload) {
            ((HotCityView) viewHolder.itemView).setData(context.getResources().getString(R.string.activity_area_viewed_city), getItem());
        }

        @Override
        public int getLayoutRes() {
            return R.layout.cell_recommend_history_visited;
        }

        @Override
        public long getItemId() {
            // The List contract computes this hash from the elements, so the id changes when the
            // viewed cities change.
            return getItem().hashCode();
        }
    }

    /**
     * Static cell: its layout has no data, so binding does nothing.
     */
    static final class GuessCell extends SimpleCell<Object, SimpleViewHolder> {

        private GuessCell(Object area) {
            super(area);
        }

        @Override
        public SimpleViewHolder onCreateViewHolder(ViewGroup parent, View cellView) {
            return new SimpleViewHolder(cellView);
        }

        @Override
        public void onBindViewHolder(SimpleViewHolder viewHolder, int position, Context context, Object payload) {
        }

        @Override
        public int getLayoutRes() {
            return R.layout.cell_recommend_guess;
        }

        @Override
        public long getItemId() {
            return getItem().hashCode();
        }
    }

    /**
     * Static section header placed above the pack cells; like GuessCell it binds nothing.
     */
    static final class CityPackTitleCell extends SimpleCell<Object, SimpleViewHolder> {
        private CityPackTitleCell(Object cityPack) {
            super(cityPack);
        }

        @Override
        public SimpleViewHolder onCreateViewHolder(ViewGroup parent, View cellView) {
            return new SimpleViewHolder(cellView);
        }

        @Override
        public void onBindViewHolder(SimpleViewHolder viewHolder, int position, Context context, Object payload) {
        }

        @Override
        public int getLayoutRes() {
            return R.layout.cell_city_pack_title;
        }

        @Override
        public long getItemId() {
            return getItem().hashCode();
        }
    }

    /**
     * Holds the monthly packs and the click callback, and keeps the last view it created.
     * setListener and onCreateViewHolder can arrive in either order, and both call
     * bindItemClickListener, so the handler is attached once both are present.
     */
    static final class CityMonthPackCell extends SimpleCell<List<CityMonthPack>, SimpleViewHolder> {

        OnCityPackClickListener monthPackListener;
        private CityMonthPackListView monthPackListView;

        private CityMonthPackCell(List<CityMonthPack> cityPacks) {
            super(cityPacks);
        }

        @Override
        public SimpleViewHolder onCreateViewHolder(ViewGroup parent, View cellView) {
            // Keeps only the most recently created view; an earlier one stops getting new
            // handlers.
            monthPackListView = (CityMonthPackListView) cellView;
            bindItemClickListener();
            return new SimpleViewHolder(cellView);
        }

        @Override
        public void onBindViewHolder(SimpleViewHolder viewHolder, int position, Context context, Object payload) {
            ((CityMonthPackListView) viewHolder.itemView).setModel(getItem());
        }

        @Override
        public int getLayoutRes() {
            return R.layout.cell_city_month_pack_list;
        }

        @Override
        public long getItemId() {
            return getItem().hashCode();
        }

        void setListener(OnCityPackClickListener listener) {
            this.monthPackListener = listener;
            bindItemClickListener();
        }

        void bindItemClickListener() {
            // Before the view exists there is nothing to bind; onCreateViewHolder calls this again
            // later.
            if (this.monthPackListView == null) {
                return;
            }
            this.monthPackListView.setOnCityMonthPackItemClickListener(new CityMonthPackListView.CityMonthPackItemClickListener() {
                @Override
                public void OnCityMonthPackItemClicked(CityMonthPack monthPack) {
                    // The handler reads the field when a click arrives, so a later setListener
                    // takes effect without rebinding.
                    RecommendAreaView.CityMonthPackCell.this.monthPackListener.onCityPackClick(monthPack);
                }
            });
        }
    }

    static final class CityPackCell extends SimpleCell<CityPack, SimpleViewHolder> {
        /**
         * In dp; converted to pixels on each bind.
         */
        private int bottomMargin;

        private CityPackCell(CityPack cityPack, int bottomMargin) {
            super(cityPack);
            this.bottomMargin = bottomMargin;
        }

        @Override
        public SimpleViewHolder onCreateViewHolder(ViewGroup parent, View cellView) {
            return new SimpleViewHolder(cellView);
        }

        @Override
        public void onBindViewHolder(SimpleViewHolder viewHolder, int position, Context context, Object payload) {
            CityPackView cityPackView = (CityPackView) viewHolder.itemView;
            if (cityPackView == null) {
                return;
            }
            cityPackView.setModel(getItem());
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) cityPackView.getLayoutParams();
            // Set on every bind because item views are recycled. This resets the 10 dp margin when
            // the last cell's view is reused for another pack. The cast requires
            // RecyclerView.LayoutParams, which item views get from the RecyclerView.
            lp.bottomMargin = CKUtil.dip2px(bottomMargin);
            cityPackView.setLayoutParams(lp);
        }

        @Override
        public int getLayoutRes() {
            return R.layout.cell_city_pack;
        }

        @Override
        public long getItemId() {
            // The id comes from the CityPack's own hashCode, so packs with equal hashes share an
            // id.
            return getItem().hashCode();
        }
    }
}
