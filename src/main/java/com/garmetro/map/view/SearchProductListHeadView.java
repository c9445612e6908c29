/*
 * Builds the header shown above search results. It holds a horizontal, snapping product strip, a
 * location-products title, an empty/loading view, and two rows of category cells (main and sub)
 * read from CategoryConfigCache for the current map city code. The constructor inflates the
 * layout, then initView wires views and loads categories, and only then does setAction attach
 * listeners, because setAction uses productAdapter and emptyView. The host drives content through
 * setData, setEmptyViewMode and the visibility setters, and receives clicks through EventListener.
 * Category rows rebuild when a "CategoryConfigChanged" event names the current city, until clear
 * unregisters the view.
 */
package com.garmetro.map.view;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.CategoryConfigEntity;
import com.garmetro.map.entity.ProductEntity;
import com.garmetro.map.entity.ProductsResultEntity;
import com.garmetro.map.manager.CategoryConfigCache;
import com.garmetro.map.manager.MainMapStatusManager;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.utils.FrescoManager;
import com.garmetro.map.utils.SingleClickListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.rubensousa.gravitysnaphelper.GravitySnapHelper;
import com.jaychang.srv.SimpleCell;
import com.jaychang.srv.SimpleRecyclerView;
import com.jaychang.srv.SimpleViewHolder;

import java.util.Collection;
import java.util.List;

public class SearchProductListHeadView extends LinearLayout implements BaseQuickAdapter.OnItemClickListener, EventObserver {

    private View locProductTitleContainer;
    private TextView locProductsTitle;

    private View productContainer;
    private TextView productsTitle;
    private ProductAdapter productAdapter;

    private EventListener listener;
    private ListViewGeneralEmptyView emptyView;

    private View categoryContainer;
    private SimpleRecyclerView categoryMainListView;
    private SimpleRecyclerView categorySubListView;
    private CategoryConfigEntity categoryConfig;
    /**
     * Caps each category row at five cells. The main-row builder, the sub-row builder and
     * fold/unfold all use it to decide how many cells to show and where the toggle cell sits.
     */
    private static final int maxVisibleCells = 5;
    /**
     * Width in pixels of every category cell: three quarters of the screen split into
     * maxVisibleCells slots. It is set in initCategoryView before any cell is built.
     */
    private int cellWidth;

    /**
     * Computed once when the class loads. It is shared by the product strip's leading spacer and
     * by ProductAdapter's card width.
     */
    private static final int horizontalMargin = CKUtil.dip2px(16);

    public SearchProductListHeadView(Context context) {
        this(context, null);
    }

    public SearchProductListHeadView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchProductListHeadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Attaches the inflated layout to this view, so it must run before initView's findViewById
        // calls.
        inflate(context, R.layout.search_product_list_head_view_layout, this);
        initView();
        setAction();
    }

    private void initView() {
        locProductTitleContainer = findViewById(R.id.locProductTitleContainer);
        locProductsTitle = findViewById(R.id.tvLocProductsTitle);

        productContainer = findViewById(R.id.productContainer);
        productsTitle = findViewById(R.id.tvProductsTitle);

        RecyclerView productListView = findViewById(R.id.lv);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        productListView.setLayoutManager(linearLayoutManager);

        productListView.setNestedScrollingEnabled(false);
        productAdapter = new ProductAdapter();
        // An empty TextView header makes the adapter create its header layout. That layout is then
        // narrowed to half the horizontal margin, acting as a leading gap before the first product
        // card.
        productAdapter.addHeaderView(new TextView(getContext()));
        ViewGroup headerContainer = productAdapter.getHeaderLayout();
        ViewGroup.LayoutParams lp = headerContainer.getLayoutParams();
        lp.width = horizontalMargin / 2;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        headerContainer.setLayoutParams(lp);
        // After a fling, the card nearest the start edge snaps into alignment with it.
        new GravitySnapHelper(Gravity.START)
                .attachToRecyclerView(productListView);

        productListView.setAdapter(productAdapter);


        emptyView = findViewById(R.id.emptyView);
        emptyView.setContentGravity(Gravity.CENTER);
        // The cast relies on this view being a LinearLayout parent. The empty view is sized to the
        // full screen width and half the screen height.
        LinearLayout.LayoutParams lpEmptyView = (LinearLayout.LayoutParams) emptyView.getLayoutParams();
        lpEmptyView.width = CKUtil.getScreenWidth(getContext());
        lpEmptyView.height = CKUtil.getScreenHeight(getContext()) / 2;
        emptyView.setLayoutParams(lpEmptyView);

        initCategoryView();
    }

    private void initCategoryView() {
        categoryContainer = findViewById(R.id.categoryContainer);
        categoryMainListView = findViewById(R.id.categoryMainListView);
        categorySubListView = findViewById(R.id.categorySubListView);

        int screenWidth = CKUtil.getScreenWidth(getContext());
        // Spacing between cells comes from the quarter of the screen left over by cellWidth, minus
        // two margins, shared by four gaps. For example, a 1080 px screen with a 10 px margin
        // gives (270 - 20) / 4 = 62 px, which is then converted to dp for setSpacing.
        int itemWidth = (int)((screenWidth * 0.25 - getResources().getDimensionPixelSize(R.dimen.category_list_view_margin) * 2) / 4);
        int spacing = CKUtil.px2dip(itemWidth);
        categoryMainListView.setSpacing(spacing);
        categorySubListView.setSpacing(0, spacing);

        // For example, a 1080 px screen gives 1080 * 0.75 / 5 = 162 px per cell.
        cellWidth = (int)(screenWidth * 0.75 / maxVisibleCells);

        refreshCategoryData();
    }

    private void refreshCategoryData() {
        // The config's main and sub lists may be null or empty. Each row builder hides its own row
        // in that case.
        categoryConfig = CategoryConfigCache.getInstance().getCategoryConfig(MainMapStatusManager.getMapModeCityCode());
        refreshCategoryMainListData(categoryConfig.main);
        refreshCategorySubListData(categoryConfig.sub);
        // The whole category block is hidden only when both rows ended up with no cells after the
        // rebuild above.
        categoryContainer.setVisibility(categoryMainListView.isEmpty() && categorySubListView.isEmpty() ? GONE : VISIBLE);
    }

    private void refreshCategoryMainListData(List<CategoryConfigEntity.CategoryEntity> mainList) {
        // Cells are cleared first, so a refresh replaces the row instead of appending to it. A
        // null or empty list leaves the row hidden.
        categoryMainListView.removeAllCells();
        if (mainList == null || mainList.isEmpty()) {
            categoryMainListView.setVisibility(GONE);
            return;
        }

        categoryMainListView.setVisibility(VISIBLE);

        // The main row shows at most five categories. Extra entries are dropped, and this row has
        // no "more" toggle.
        int mainListSize = Math.min(mainList.size(), maxVisibleCells);
        for (int i = 0; i < mainListSize; i++) {
            CategoryConfigEntity.CategoryEntity entityMain = mainList.get(i);
            categoryMainListView.addCell(getCategoryCell(entityMain, R.drawable.category_main_placeholder));
        }
    }

    private void refreshCategorySubListData(List<CategoryConfigEntity.CategoryEntity> subList) {
        categorySubListView.removeAllCells();
        if (subList == null || subList.isEmpty()) {
            categorySubListView.setVisibility(GONE);
            return;
        }

        categorySubListView.setVisibility(VISIBLE);

        // For example, 8 sub entries need the toggle, so 4 regular cells plus the toggle make 5.
        // Exactly 5 entries all show, with no toggle.
        boolean needShowMore = subList.size() > maxVisibleCells;
        // need last cell to show more button, and then move the common cells forward by 1
        int subListSize = needShowMore ? maxVisibleCells - 1 : subList.size();
        for (int i = 0; i < subListSize; i++) {
            CategoryConfigEntity.CategoryEntity entitySub = subList.get(i);
            categorySubListView.addCell(getCategoryCell(entitySub, R.drawable.category_sub_placeholder));
        }

        if (needShowMore) {
            CategoryConfigEntity.CategoryEntity moreBtn = new CategoryConfigEntity.CategoryEntity();
            moreBtn.name = getContext().getString(R.string.more);
            moreBtn.icon = getContext().getString(R.string.category_more_icon);
            // The toggle cell uses the short 200 ms debounce and its own handler, so its clicks
            // never reach EventListener. The handler reads the entity's icon as its state: the
            // "more" icon means unfold, anything else means fold. fold and unfold rewrite that
            // same entity object.
            CategoryCell moreBtnCell = new CategoryCell(moreBtn, cellWidth, R.drawable.category_sub_placeholder, false, entity -> {
                String moreIcon = getContext().getString(R.string.category_more_icon);
                if (moreIcon.equals(entity.icon)) {
                    unfoldCategorySubListView(entity);
                } else {
                    foldCategorySubListView(entity);
                }
            });
            categorySubListView.addCell(moreBtnCell);
        }
    }

    private void unfoldCategorySubListView(CategoryConfigEntity.CategoryEntity entity) {
        // Nothing can be expanded before refreshCategoryData has stored a config.
        if (categoryConfig == null) {
            return;
        }

        List<CategoryConfigEntity.CategoryEntity> subList = categoryConfig.sub;
        if (subList.size() <= maxVisibleCells) {
            return;
        }

        // Inserts the hidden entries starting at index 4, pushing the toggle cell to the end. For
        // example, with 8 entries, entries 4–7 are inserted, giving 9 cells with the toggle at
        // index 8.
        for (int i = maxVisibleCells - 1; i < subList.size(); i++) {
            CategoryConfigEntity.CategoryEntity entitySub = subList.get(i);
            categorySubListView.addCell(i, getCategoryCell(entitySub, R.drawable.category_sub_placeholder));
        }

        // The toggle's entity is switched to the collapse label and icon, so its next click takes
        // the fold branch. updateCell on the last index then redraws it.
        entity.name = getContext().getString(R.string.collapse);
        entity.icon = getContext().getString(R.string.category_less_icon);
        categorySubListView.updateCell(categorySubListView.getItemCount() - 1, entity);
    }

    private void foldCategorySubListView(CategoryConfigEntity.CategoryEntity entity) {
        if (categoryConfig == null) {
            return;
        }

        // Folding only applies when the row is expanded, meaning it has more than five cells.
        if (categorySubListView.getItemCount() <= maxVisibleCells) {
            return;
        }

        // Removes the range from index 4 up to the cell just before the toggle, leaving the first
        // four entries and the toggle.
        categorySubListView.removeCells(maxVisibleCells - 1, categorySubListView.getItemCount() - 2);

        // Restores the "more" label and icon, so the next click unfolds again.
        entity.name = getContext().getString(R.string.more);
        entity.icon = getContext().getString(R.string.category_more_icon);
        categorySubListView.updateCell(categorySubListView.getItemCount() - 1, entity);
    }

    private CategoryCell getCategoryCell(CategoryConfigEntity.CategoryEntity entity, int placeholderRes) {
        // Regular category cells use the long 2000 ms debounce and the shared listener that
        // forwards clicks to the host.
        return new CategoryCell(entity, cellWidth, placeholderRes, true, cellClickListener);
    }

    /**
     * listener is read at click time, so setEventListener may be called after the cells were
     * built. Clicks with no listener set are ignored.
     */
    private CategoryCell.CategoryClickListener cellClickListener = new CategoryCell.CategoryClickListener() {
        @Override
        public void onCellClicked(CategoryConfigEntity.CategoryEntity entity) {
            if (listener != null) {
                listener.onCategoryItemClicked(entity);
            }
        }
    };

    private void setAction() {
        // Registers for every "CategoryConfigChanged" event. onObserverEvent filters them by city
        // code, and clear is the only place that unregisters.
        EventPublisher.addObserver(this, "CategoryConfigChanged");
        productAdapter.setOnItemClickListener(this);
        // The debounced click passes the empty view's current mode, so the host can react
        // according to what the view is showing.
        emptyView.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (listener == null) {
                    return;
                }
                listener.onEmptyViewClicked(emptyView.getMode());
            }
        });
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setData(ProductsResultEntity.SearchProductEntity searchProductEntity) {
        // A null or empty result only hides the strip. The adapter keeps its previous products
        // until the next replaceData.
        if (searchProductEntity == null || searchProductEntity.isEmpty()) {
            productContainer.setVisibility(GONE);
            return;
        }

        productsTitle.setText(searchProductEntity.title);
        // Goes through the overridden replaceData, which recomputes the card width before the
        // adapter rebinds.
        productAdapter.replaceData(searchProductEntity.products);

        productContainer.setVisibility(VISIBLE);
    }

    public void setLocProductTitleVisible(boolean show) {
        locProductTitleContainer.setVisibility(show ? VISIBLE : GONE);
    }

    public void setLocProductTitle(String title) {
        locProductsTitle.setText(title);
    }

    public void setEmptyViewMode(ListViewGeneralEmptyView.Mode mode) {
        // Entering LOADING hides the location title and the product strip, so stale results do not
        // show behind the loading state.
        if (mode == ListViewGeneralEmptyView.Mode.LOADING) {
            setLocProductTitleVisible(false);
            setData(null);
        }

        emptyView.setMode(mode);
    }

    public void setEmptyViewVisible(boolean show) {
        emptyView.setVisibility(show ? VISIBLE : GONE);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        if (listener == null) {
            return;
        }

        // The adapter's item at the clicked position is passed on as a plain Object.
        listener.onGeneralProductsItemClicked(adapter.getItem(position));
    }

    @Override
    public void onObserverEvent(String name, Object data) {
        // Only events whose payload equals the current map city code trigger a rebuild. Events for
        // other cities are ignored.
        if ("CategoryConfigChanged".equals(name)
                && MainMapStatusManager.getMapModeCityCode().equals(data)) {
            refreshCategoryData();
        }
    }

    public void clear() {
        // Stops category-change callbacks to this view. Nothing else in this class removes the
        // observer.
        EventPublisher.removeObserver(this);
    }

    public interface EventListener {
        void onEmptyViewClicked(ListViewGeneralEmptyView.Mode mode);
        void onGeneralProductsItemClicked(Object productEntity);
        void onCategoryItemClicked(CategoryConfigEntity.CategoryEntity entity);
    }

    /**
     * Binds product cards in the horizontal strip. The width of every card is decided by how many
     * products the last replaceData received.
     */
    public static class ProductAdapter extends BaseQuickAdapter<ProductEntity, ProductAdapter.ViewHolder> {

        /**
         * Screen width is read once, from the application context, when the adapter is created.
         */
        private int screenWidth = CKUtil.getScreenWidth(CKMapApplication.getContext());
        private int cellWidth;

        ProductAdapter() {
            super(R.layout.cell_search_prodct_list);
        }

        @Override
        public void convert(ViewHolder holder, ProductEntity entity) {
            // Holders are marked non-recyclable, so each one is bound for its own position and not
            // reused for another product.
            holder.setIsRecyclable(false);
            // Applies the width computed in replaceData on every bind, because the holder's layout
            // params do not carry it between data sets.
            final RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.rootView.getLayoutParams();
            layoutParams.width = cellWidth;
            holder.rootView.setLayoutParams(layoutParams);

            int size = CKUtil.dip2px(85);
            // The thumbnail is requested at an 85 dp square.
            FrescoManager.setImageUri(holder.thumbnailView, entity.thumbnail, size, size, null);

            holder.titleView.setText(entity.title);
            holder.priceView.setText(entity.price);

            holder.originPriceView.setText(entity.origin_price);
            holder.originPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            // The strike-through original price is shown only when it is non-empty.
            holder.originPriceView.setVisibility(TextUtils.isEmpty(entity.origin_price) ? GONE : VISIBLE);

            holder.tagsView.setProduct(entity);
        }

        private void bindProduct(ViewHolder holder, ProductEntity entity) {
            holder.setIsRecyclable(false);
            final RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.rootView.getLayoutParams();
            layoutParams.width = cellWidth;
            holder.rootView.setLayoutParams(layoutParams);

            int size = CKUtil.dip2px(85);
            FrescoManager.setImageUri(holder.thumbnailView, entity.thumbnail, size, size, null);

            holder.titleView.setText(entity.title);
            holder.priceView.setText(entity.price);

            holder.originPriceView.setText(entity.origin_price);
            holder.originPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            holder.originPriceView.setVisibility(TextUtils.isEmpty(entity.origin_price) ? GONE : VISIBLE);

            holder.tagsView.setProduct(entity);
        }

        @Override
        public void replaceData(@NonNull Collection<? extends ProductEntity> data) {
            // With more than one product, each card is narrowed so that part of the next card
            // shows. For example, with a 1080 px screen and a 48 px margin, (1080 - 48) / 1.15
            // gives 897 px. A single product fills 1032 px.
            cellWidth = data.size() > 1 ? (int) ((screenWidth - horizontalMargin) / 1.15) :
                    screenWidth - horizontalMargin;
            super.replaceData(data);
        }

        public static class ViewHolder extends BaseViewHolder {

            private View rootView;
            private ProductsCellTagsView tagsView;
            private SimpleDraweeView thumbnailView;
            private TextView titleView;
            private TextView priceView;
            private TextView originPriceView;


            public ViewHolder(View itemView) {
                super(itemView);
                rootView = itemView.findViewById(R.id.rootView);
                tagsView = itemView.findViewById(R.id.tipsContainer);
                thumbnailView = itemView.findViewById(R.id.ivImage);
                titleView = itemView.findViewById(R.id.tvTitle);
                priceView = itemView.findViewById(R.id.tvPrice);
                originPriceView = itemView.findViewById(R.id.tvOriginPrice);
            }
        }

    }

    /**
     * A category cell in a SimpleRecyclerView row. It carries its entity, its pixel size, a
     * placeholder image and a debounced click handler built once per cell.
     */
    public static final class CategoryCell extends SimpleCell<CategoryConfigEntity.CategoryEntity, CategoryCell.CategoryViewHolder> {

        private int cellSize;
        private int placeholderRes;
        private SingleClickListener clickHandler;

        CategoryCell(CategoryConfigEntity.CategoryEntity item,
                     int itemSize, int placeholderResId, boolean isOpenCategory, CategoryClickListener listener) {
            super(item);
            this.cellSize = itemSize;
            this.placeholderRes = placeholderResId;
            // Regular categories (isOpenCategory true) debounce clicks for 2000 ms, and the
            // more/collapse toggle for 200 ms. The handler captures the constructor's item, so
            // later changes to that object are what the listener sees.
            int delayMillis = isOpenCategory ? 2000 : 200;
            this.clickHandler = new SingleClickListener(delayMillis) {
                @Override
                public void onSingleClick(View v) {
                    if (listener == null) {
                        return;
                    }

                    listener.onCellClicked(item);
                }
            };
        }

        private static CategoryViewHolder newViewHolder(View view) {
            return new CategoryViewHolder(view);
        }

        @Override
        public final int getLayoutRes() {
            return R.layout.cell_category_list;
        }

        @NonNull
        @Override
        public final CategoryViewHolder onCreateViewHolder(ViewGroup parent, View cellView) {
            return new CategoryViewHolder(cellView);
        }

        @Override
        public final void onBindViewHolder(CategoryViewHolder holder, int position, Context context, Object payloads) {
            holder.setIsRecyclable(false);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.width = this.cellSize;
            // The height adds 25 dp to the square cell, leaving room for the name under the icon.
            layoutParams.height = this.cellSize + CKUtil.dip2px(25);
            holder.itemView.setLayoutParams(layoutParams);

            CategoryConfigEntity.CategoryEntity item = getItem();
            holder.itemView.setName(item.name);
            // The icon edge is the cell size minus the item icon margin on both sides. For
            // example, a 162 px cell with a 12 px margin gives 138 px.
            int iconUrlSize = this.cellSize - context.getResources().getDimensionPixelSize(R.dimen.category_item_icon_margin) * 2;
            holder.itemView.setCategoryIconUrl(item.icon,
                    iconUrlSize, placeholderRes);
            holder.itemView.setOnClickListener(clickHandler);
        }

        private void bindCategory(CategoryViewHolder holder, Context context) {
            holder.setIsRecyclable(false);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.width = this.cellSize;
            layoutParams.height = this.cellSize + CKUtil.dip2px(25);
            holder.itemView.setLayoutParams(layoutParams);

            CategoryConfigEntity.CategoryEntity item = getItem();
            holder.itemView.setName(item.name);
            int iconUrlSize = this.cellSize - context.getResources().getDimensionPixelSize(R.dimen.category_item_icon_margin) * 2;
            holder.itemView.setCategoryIconUrl(item.icon,
                    iconUrlSize, placeholderRes);
            holder.itemView.setOnClickListener(clickHandler);
        }

        @Override
        public final long getItemId() {
            return -1;
        }

        public static final class CategoryViewHolder extends SimpleViewHolder {
            CategoryItemView itemView;

            CategoryViewHolder(View itemView) {
                super(itemView);
                // The cast requires the root of cell_category_list to be a CategoryItemView. Any
                // other root type throws ClassCastException when the holder is created.
                this.itemView = (CategoryItemView) itemView;
            }
        }

        /**
         * Receives the entity of the clicked cell. The host-facing listener and the toggle handler
         * each implement it.
         */
        interface CategoryClickListener {
            void onCellClicked(CategoryConfigEntity.CategoryEntity entity);
        }
    }
}
