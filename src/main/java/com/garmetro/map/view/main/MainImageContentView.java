/*
 * Image content panel with a horizontal strip of catalog tabs above an images list, both inside a
 * container that slides according to the view status. Tapping a tab sets the current catalog id on
 * ImageCatalogManager. Changes reported back through currentCatalogIdChanged retarget the list,
 * the tab adapter and the strip's scroll position. Item, account and page events from the list are
 * passed on to listeners supplied by setters. A page funnel is reported only for the "all" catalog
 * while the panel is at Top. An "AppConfigChanged" event reloads the tabs from the app config.
 */
package com.garmetro.map.view.main;

import android.annotation.SuppressLint;
import android.content.Context;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.garmetro.map.R;
import com.garmetro.map.activity.image.DoubleRowImagesListAdapter;
import com.garmetro.map.constants.MainContentViewStatus;
import com.garmetro.map.entity.images.AccountBriefEntity;
import com.garmetro.map.entity.images.ImageCatalogEntity;
import com.garmetro.map.manager.AppConfig;
import com.garmetro.map.manager.ImageCatalogManager;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.video.VideoBannerPagerAdapter;
import com.jaychang.srv.SimpleRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class MainImageContentView extends MainContentBaseView implements BaseQuickAdapter.OnItemClickListener,
        DoubleRowImagesListAdapter.AccountClickListener, ImageCatalogManager.CatalogChangedListener, EventObserver,
        SurfImagesListView.PageEventListener {

    /**
     * Gap between tabs in pixels, used in the tab-width and edge-spacer calculations.
     */
    private static final int tabSpacing = CKUtil.dip2px(6);
    /**
     * 头部 与 底部 预留空间
     */
    private static final int edgePadding = CKUtil.dip2px(16);

    /**
     * Divisor for the tab width, so a little over three tabs fit across the screen.
     */
    private static final double tabWidthRatio = 3.3;

    private SurfImagesListView                         imagesListView;
    private View                                       scrollToTopButton;
    private View                                       containerView;
    private SimpleRecyclerView                         tabListView;
    private ImageCatalogTabAdapter                     tabAdapter;
    private DoubleRowImagesListAdapter.AccountClickListener cellEventListener;
    private BaseQuickAdapter.OnItemClickListener            itemClickListener;
    private SurfImagesListView.PageEventListener eventListener;
    /**
     * Static, so it is shared by every instance. It is written both when the adapter binds the
     * selected tab and when a tab is tapped, and it is read to unmark the previously selected tab.
     */
    @SuppressLint("StaticFieldLeak")
    private static          ImageCatalogTabCellView                   selectedTabCell;

    /**
     * Latest page number from onPageRequestSuccess, handed to the reporter.
     */
    private int requestPage;
    /**
     * Non-null only while "all" catalog reporting is active. It is set to null once reportPage
     * returns true, and initPageReport recreates it.
     */
    private PageReport pageReporter;

    public MainImageContentView(@NonNull Context context) {
        this(context, null);
    }

    public MainImageContentView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainImageContentView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_main_image_content_layout, this);
        // Registers before the id is read, so later catalog changes reach currentCatalogIdChanged.
        ImageCatalogManager.getInstance().setCurrentCatalogIdChangedListener(this);
        if (ImageCatalogManager.getInstance().getCurrentCatalogId().equals("all")) {
            //只有是全部请求的时候才打点.
            initPageReport();
        }
        this.initView();
        this.setAction();
    }

    private void initPageReport() {
        requestPage = 0;
        // Restarts counting from page 0 with a name pattern that takes the page number.
        pageReporter = new PageReport("funnel_browse_image_content_p%d");
    }

    private void initView() {
        this.containerView              = findViewById(R.id.container);
        // Starts the container at getTopHeight, below the screen, until a status change moves it.
        containerView.setY(this.getTopHeight());
        this.imagesListView             = findViewById(R.id.imagesListView);
        scrollToTopButton = findViewById(R.id.scrollToTop);
        initCatalogTabsView();
    }

    private void initCatalogTabsView() {
        tabListView = findViewById(R.id.tabListView);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        tabListView.setLayoutManager(manager);
        // tab cell的宽度按屏幕的 1/3.3 计算
        int primaryTabWidth = (int)((CKUtil.getScreenWidth(getContext()) - 3 * tabSpacing) / tabWidthRatio);
        tabAdapter = new ImageCatalogTabAdapter(primaryTabWidth, ImageCatalogManager.getInstance().getCurrentCatalogId());
        // An empty header whose layout width is set to edgePadding - tabSpacing (16dp - 6dp =
        // 10dp), giving start padding before the first tab. The footer below does the same at the
        // end.
        View header = new View(this.getContext(), null);
        tabAdapter.addHeaderView(header);
        ViewGroup headerTmp = tabAdapter.getHeaderLayout();
        ViewGroup.LayoutParams headerLayoutParams = headerTmp.getLayoutParams();
        headerLayoutParams.width = (edgePadding - tabSpacing);
        headerTmp.setLayoutParams(headerLayoutParams);

        View footer = new View(this.getContext());
        tabAdapter.addFooterView(footer);
        ViewGroup footerTmp = tabAdapter.getFooterLayout();
        ViewGroup.LayoutParams footerLayoutParams = footerTmp.getLayoutParams();
        footerLayoutParams.width = (edgePadding - tabSpacing);
        footerTmp.setLayoutParams(footerLayoutParams);
        // Loaded after the header and footer are in place, then attached to the strip.
        tabAdapter.setData(AppConfig.getImageCatalogs(), ImageCatalogManager.getInstance().getCurrentCatalogId());
        tabListView.setAdapter(tabAdapter);
    }

    private void setAction() {
        EventPublisher.addObserver(this, "AppConfigChanged");
        tabAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // A null entity, or a tap on the already-current catalog, changes nothing.
                ImageCatalogEntity entity = (ImageCatalogEntity)adapter.getItem(position);
                if (entity != null && !ImageCatalogManager.getInstance().getCurrentCatalogId().equals(entity.catalog_id)) {
                    if (selectedTabCell != null) {
                        selectedTabCell.refreshSelected(false);
                    }
                    ImageCatalogManager.getInstance().setCurrentCatalogId(entity.catalog_id);
                    // The item view is the tab cell itself, as the holder also assumes, so the
                    // cast holds for tab items.
                    selectedTabCell = (ImageCatalogTabCellView)view;
                    selectedTabCell.refreshSelected(true);
                }
            }
        });
        imagesListView.setOnScrolledListener(scrollY -> {
            // Example: at 2999px of scroll with a 3000px threshold (1000dp at density 3), the
            // button stays hidden.
            if (scrollY < scrollThreshold) {
                scrollToTopButton.setVisibility(View.GONE);
            } else {
                scrollToTopButton.setVisibility(View.VISIBLE);
            }
        });
        scrollToTopButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                scrollToTop();
            }
        });
        // The list's page events come here first so reporting can run before they are forwarded to
        // eventListener.
        imagesListView.setEventListener(this);
    }

    /**
     * A field initializer runs after the super constructor, so getContext() is already set. One
     * scroller instance is reused for every tab scroll.
     */
    private RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(this.getContext()) {
        // 返回：滑过1px时经历的时间(ms)。
        @Override
        protected final float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            // Multiplying the time per pixel by 5 makes the scroll five times slower than the
            // default.
            return super.calculateSpeedPerPixel(displayMetrics) * 5;
        }
        @Override
        protected final int getHorizontalSnapPreference(){
            return SNAP_TO_START;//返回的常量是是box的对齐方式。
        }
    };

    /**
     * Reports only when a reporter exists, the status is Top and the catalog is "all". A true
     * result ends reporting by dropping the reporter.
     */
    private void sendPageReport() {
        if (pageReporter != null) {
            if (viewStatus == MainContentViewStatus.Top) {
                if (ImageCatalogManager.getInstance().getCurrentCatalogId().equals("all")) {
                    /*
                     * 只有`综合`catalog 上的页面报点
                     */
                    if (pageReporter.reportPage(requestPage)) {
                        pageReporter = null;
                    }
                }
            }
        }
    }

    public void setCellEventListener(DoubleRowImagesListAdapter.AccountClickListener listener) {
        this.cellEventListener = listener;
        // Kept here and also handed to the list, so account clicks reach the listener through
        // either path.
        this.imagesListView.setEventClickListener(listener);
    }

    public void setOnVideoBannerItemClickListener(VideoBannerPagerAdapter.OnItemClickListener listener) {
        this.imagesListView.setOnVideoBannerItemClickListener(listener);
    }

    public void setOnItemClickListener(BaseQuickAdapter.OnItemClickListener listener) {
        this.itemClickListener = listener;
        this.imagesListView.setOnItemClickListener(listener);
    }

    public void setEventListener(SurfImagesListView.PageEventListener listener) {
        // Only stored here. The page-event overrides below forward to it when it is set.
        this.eventListener = listener;
    }

    public void stopVideoPlay() {
        this.imagesListView.stopVideoPlay();
    }

    public void switchToNextItem() {
        this.imagesListView.switchToNextItem();
    }

    public void onContentViewVisibilityChanged(boolean visible) {
        this.imagesListView.onParentVisibilityChanged(visible);
    }

    private void scrollToCurrentSelectedTabPosition(int position) {
        // Positions at or past the data size are ignored, so no scroll starts.
        if (tabListView != null && this.tabAdapter != null
            && position < this.tabAdapter.getData().size()) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager)this.tabListView.getLayoutManager();
            smoothScroller.setTargetPosition(position);
            if (linearLayoutManager != null) {
                linearLayoutManager.startSmoothScroll(smoothScroller);
            }
        }
    }

    @Override
    public void scrollToTop() {
        this.imagesListView.scrollListToTop(false);
    }

    @Override
    public void refreshView() {

    }

    @Override
    public View getContainerView() {
        return containerView;
    }

    @Override
    public void onHeightChanged() {
        // At BOTTOM, re-applies the container's offset after a height change so it stays pushed
        // down by its own height.
        if (this.viewStatus == MainContentViewStatus.BOTTOM) {
            containerView.setY(containerView.getHeight());
        }
    }

    @Override
    public void onViewStatusChanged() {
        switch (this.viewStatus) {
        case Top:
            // Slides from the current y up to 0, then starts the list request and tries a page
            // report.
            this.refreshContainerView((int)containerView.getY(), 0);
            /**
             * 上划释放时刷新图片列表
             */
            imagesListView.initRequest();
            sendPageReport();
            break;
        case HALF:
            // Example: with getTopHeight 2000 and a half-height dimension of 600, the container
            // moves from 2000 to 1400, and the panel is made visible.
            this.refreshContainerView(getTopHeight(), getTopHeight() - getResources().getDimensionPixelSize((R.dimen.main_image_content_half_height)));
            setVisibility(VISIBLE);
            break;
        case BOTTOM:
            // Slides from the current y down to getTopHeight, then falls through to default, which
            // only breaks.
            this.refreshContainerView((int)containerView.getY(), getTopHeight());
        default:
            break;
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Forwards to the outside listener only when one is set. A null listener drops the click.
        if (this.itemClickListener != null) {
            this.itemClickListener.onItemClick(adapter, view, position);
        }
    }

    @Override
    public void accountClicked(@NonNull AccountBriefEntity userEntity) {
        if (this.cellEventListener != null) {
            this.cellEventListener.accountClicked(userEntity);
        }
    }

    @Override
    public void currentCatalogIdChanged(@NonNull String catalogId) {
        // Nothing happens until the list view exists.
        if (this.imagesListView != null) {
            imagesListView.setCatalogId(catalogId);
            if (tabAdapter != null) {
                tabAdapter.setCatalogId(catalogId);
            }
            List<ImageCatalogEntity> list = AppConfig.getImageCatalogs();
            // Linear search for the first config entry with this id. If none matches, the strip
            // does not scroll.
            for (int i = 0; i < list.size(); i++) {
                if (catalogId.equals(list.get(i).catalog_id)) {
                    this.scrollToCurrentSelectedTabPosition(i);
                    break;
                }
            }
        }
    }

    @Override
    public void onObserverEvent(String name, Object sender) {
        switch (name) {
        case "AppConfigChanged": {
            if (tabAdapter != null && imagesListView != null) {
                // The manager checks its cache before the tabs reload with the current id, which
                // may have been updated.
                ImageCatalogManager.getInstance().checkCacheByAppConfigChanged();
                tabAdapter.setData(AppConfig.getImageCatalogs(), ImageCatalogManager.getInstance().getCurrentCatalogId());
            }
        }
        break;
        default:
            break;
        }
    }

    @Override
    public void onRequestPageChanged(int targetRequestPage) {
        if (eventListener != null) {
            eventListener.onRequestPageChanged(targetRequestPage);
        }
    }

    @Override
    public void onDropDownRefresh() {
        // A pull-down refresh on the "all" catalog restarts reporting from page 0.
        if (ImageCatalogManager.getInstance().getCurrentCatalogId().equals("all")) {
            initPageReport();
        }
        if (eventListener != null) {
            eventListener.onDropDownRefresh();
        }
    }

    @Override
    public void onPageRequestSuccess(int page) {
        // Stored before sendPageReport so the report uses this page.
        this.requestPage = page;
        sendPageReport();
        if (eventListener != null) {
            eventListener.onPageRequestSuccess(page);
        }
    }

    /**
     * Binds tab cells with a fixed width, an icon URL built from the catalog id, and a selected
     * state found by comparing each entry with catalogId.
     */
    public static class ImageCatalogTabAdapter extends BaseQuickAdapter<ImageCatalogEntity, ImageCatalogTabAdapter.ImageCatalogTabHolder> {

        public class ImageCatalogTabHolder extends BaseViewHolder {

            private ImageCatalogTabCellView cellView;

            public ImageCatalogTabHolder(View view) {

                super(view);
                cellView = (ImageCatalogTabCellView)view;
            }
        }

        /**
         * Compared against each entry when binding. setCatalogId changes it without notifying, so
         * cells already bound keep their state until they are rebound.
         */
        String catalogId;
        private int tabWidth;

        private void bindTabCell(ImageCatalogTabHolder holder, ImageCatalogEntity entity) {
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams)holder.cellView.getLayoutParams();
            // Forces every cell to the computed tab width, whatever the layout file says.
            layoutParams.width = tabWidth;
            holder.cellView.setLayoutParams(layoutParams);
            // The icon URL is a string resource formatted with the catalog id, and is requested at
            // tab width by the tab-height dimension.
            holder.cellView.setIcon(holder.cellView.getResources().getString(R.string.image_catalog_tab_icon_url, entity.catalog_id),
                                    tabWidth,
                                    holder.cellView.getResources().getDimensionPixelSize(R.dimen.image_catalog_tab_height));
            holder.cellView.setTitleText(entity.name);
            boolean selected = catalogId.equals(entity.catalog_id);
            holder.cellView.refreshSelected(selected);
            if (selected) {
                // Records the bound selected cell so a later tap can unmark it.
                selectedTabCell = holder.cellView;
            }
        }

        ImageCatalogTabAdapter(int tabWidth, String currentCatalogId) {
            // Starts empty. Data arrives through setData.
            super(R.layout.cell_image_catalog_tab, new ArrayList<>(0));
            this.catalogId = currentCatalogId;
            this.tabWidth = tabWidth;
        }

        @Override
        protected void convert(ImageCatalogTabHolder helper, ImageCatalogEntity item) {
            bindTabCell(helper, item);
        }

        public void setData(List<ImageCatalogEntity> list, String catalogId) {
            this.catalogId = catalogId;
            // Replaces the backing list's contents in place. A null list leaves the tabs empty.
            this.getData().clear();
            if (list != null) {
                this.getData().addAll(list);
            }
            notifyDataSetChanged();
        }

        private void setCatalogId(String catalogId) {
            this.catalogId = catalogId;
        }

    }
}
