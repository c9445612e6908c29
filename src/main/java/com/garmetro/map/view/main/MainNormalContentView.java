/*
 * Shows a two-column staggered feed of images for the current map city inside a sliding content
 * panel, wrapped by a loading header, a video banner header, a footer and an empty view. All
 * loading goes through requestData, which is called from initRequest, from load-more callbacks and
 * from a pull-down refresh when the list settles at the top. Its result either replaces or appends
 * adapter data and updates hasMore, currentPage and the banner. The shared fields currentPage,
 * hasMore and refreshing together decide whether a page may be requested. The constructor's call
 * order matters because each init step uses views created by the one before it, and panel status
 * changes from the base class move the container and reload when the city changed.
 */
package com.garmetro.map.view.main;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.loadmore.LoadMoreView;
import com.garmetro.map.R;
import com.garmetro.map.activity.image.DoubleRowImagesListAdapter;
import com.garmetro.map.constants.MainContentViewStatus;
import com.garmetro.map.entity.images.AccountBriefEntity;
import com.garmetro.map.entity.images.ImagesResultEntity;
import com.garmetro.map.entity.video.VideoIntroEntity;
import com.garmetro.map.entity.CityEntity;
import com.garmetro.map.manager.ImagesManager;
import com.garmetro.map.manager.MainMapStatusManager;
import com.garmetro.map.network.NetworkMonitor;
import com.garmetro.map.utils.AnimatorUtil;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.PoiTypeButtonLayout;
import com.garmetro.map.view.TextAwesome;
import com.garmetro.map.view.video.VideoBannerView;
import com.garmetro.map.view.video.VideoBannerPagerAdapter;
import com.jaychang.srv.SimpleRecyclerView;

import java.util.List;

public class MainNormalContentView extends MainContentBaseView implements View.OnClickListener, BaseQuickAdapter.RequestLoadMoreListener, DoubleRowImagesListAdapter.AccountClickListener {

    /**
     * Callbacks for the search bar and the POI type buttons; clickListener and onClick drop these
     * clicks while no listener is set.
     */
    public interface ContentEventListener {
        void onContentTitleSearchClicked(View view);
        void onPoiTypesClicked(View view);
    }

    /**
     * Used as the StaggeredGridLayoutManager orientation, where 1 matches its VERTICAL constant.
     */
    private static final int VERTICAL_ORIENTATION = 1;
    /**
     * Passed to setPreLoadNumber so the adapter asks for the next page a couple of items before
     * the end is reached.
     */
    private static final int PRELOAD_NUMBER = 2;

    private String TAG = "MainNormalContentView";

    /**
     * City code the current data was loaded for; refreshView compares it with the map's city to
     * decide whether to reload.
     */
    private String cityCode;
    /**
     * Last page requested or received, 0 when nothing is loaded. Load-more asks for currentPage +
     * 1, requestData drops pages not above it, a failed load-more steps it back, and
     * refreshBannerView acts only at 0 or 1.
     */
    private int currentPage = 0;
    /**
     * Copied from result.has_more; while false, requestData returns without a request and the
     * footer offers the change-data button.
     */
    private boolean hasMore = true;
    /**
     * True from a pull-down refresh until 500 ms after its response; it makes the page 1 request
     * count as a refresh and blocks another pull-down.
     */
    private boolean refreshing = false;
    /**
     * One-shot switch: scrollListToTop(false) clears it so the idle-at-top event ending that
     * scroll does not refresh, and pullDownRefreshData sets it back.
     */
    private boolean scrollListenerEnabled = true;
    private int scrollOffset;
    /**
     * Each animator is created on its first loading state and reused afterwards.
     */
    private ObjectAnimator headerAnimator;
    private ObjectAnimator footerAnimator;
    private ObjectAnimator emptyAnimator;

    private View containerView;
    private View searchContainerView;
    private View scrollToTopView;
    private TextView titleView;
    private TextView cityNameView;
    private VideoBannerView videoBannerView;
    private com.garmetro.map.view.main.PageReport pageReport;

    private SimpleRecyclerView recyclerView;
    private DoubleRowImagesListAdapter imagesAdapter;
    private View headerView;
    private View headerLoadingIcon;
    private View footerView;
    private View refreshButton;
    private TextView footerTextView;
    private TextAwesome footerLoadingIcon;
    private View emptyView;
    private View emptyContentView;
    private TextAwesome emptyTopIcon;
    private TextAwesome emptyLoadingIcon;
    private TextView emptyTextView;
    private BaseQuickAdapter.OnItemClickListener itemClickListener;
    private VideoBannerPagerAdapter.OnItemClickListener videoBannerItemClickListener;
    private DoubleRowImagesListAdapter.AccountClickListener cellEventListener;
    private ContentEventListener eventListener;

    /**
     * All three load-more states map to the same rootView of the custom layout, so the view looks
     * the same in every state.
     */
    private LoadMoreView loadMoreView = new LoadMoreView() {

        @Override
        public int getLayoutId() {
            return R.layout.layout_images_staggered_load_more;
        }

        @Override
        protected int getLoadingViewId() {
            return R.id.rootView;
        }

        @Override
        protected int getLoadFailViewId() {
            return R.id.rootView;
        }

        @Override
        protected int getLoadEndViewId() {
            return R.id.rootView;
        }
    };

    /**
     * Handles the search bar, footer, scroll-to-top button and empty view; the early return means
     * footer and retry taps also do nothing until a ContentEventListener is set.
     */
    private SingleClickListener clickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            if (eventListener == null) return;
            switch (view.getId()) {
                case R.id.searchContainer:
                    eventListener.onContentTitleSearchClicked(view);
                    break;
                case R.id.footerRootView:
                    // 加载更多
                    if (hasMore) {
                        onLoadMoreRequested();
                    } else {
                        // With no pages left the footer acts as a change-data button; scrolling to
                        // top with the switch left on lets the idle-at-top check start a pull-down
                        // refresh of page 1.
                        scrollListToTop(true);
                    }
                    break;
                case R.id.scrollToTop:
                    scrollToTop();
                    break;
                case R.id.emptyContainer:
                    // Resetting paging lets the retry's page 1 request pass the currentPage check
                    // in requestData.
                    currentPage = 0;
                    hasMore = true;
                    initRequest();
                    break;
            }
        }
    };

    public MainNormalContentView(@NonNull Context context) {
        this(context, null);
    }

    public MainNormalContentView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainNormalContentView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.view_main_normal_content_layout, this);

        // Order matters: initListAdapter binds to the recyclerView found in initView, setAction
        // needs footerView and videoBannerView from initListAdapter, and initRequest needs the
        // adapter and empty view.
        initView();
        initListAdapter();
        setAction();
        initRequest();
    }

    private void initView() {

        containerView = findViewById(R.id.container);
        // The container starts offset by getTopHeight(); onViewStatusChanged animates it from its
        // current y.
        containerView.setY(getTopHeight());

        titleView = findViewById(R.id.tvTitle);
        cityNameView = findViewById(R.id.city_name_textview);
        searchContainerView = findViewById(R.id.searchContainer);
        scrollToTopView = findViewById(R.id.scrollToTop);

        recyclerView = findViewById(R.id.gridview);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, VERTICAL_ORIENTATION));

        initTypeButtons();
        refreshCityNames();

    }

    private void initPageReport() {
        // A new reporter starts with each initial load or refresh; sendPageReport discards it once
        // a report succeeds.
        pageReport = new com.garmetro.map.view.main.PageReport("funnel_browse_local_content_p%d");
    }

    private void initTypeButtons() {
        for (String typeString : PoiTypeButtonLayout.POI_TYPES) {
            // Each button id is looked up from the type string plus the suffix _button, and every
            // button is routed to onClick.
            findViewById(CKUtil.getValueOfClass(typeString + "_button", R.id.class)).setOnClickListener(this);
        }
    }

    private void initRequest() {

        initPageReport();

        // 如果当前没有数据
        if (imagesAdapter.isEmpty()) {

            emptyView.setOnClickListener(null);
            emptyTopIcon.setVisibility(View.GONE);
            emptyLoadingIcon.setVisibility(View.VISIBLE);

            if (emptyAnimator == null) {
                emptyAnimator = AnimatorUtil.getLoadingAnimator(emptyLoadingIcon);
            }
            AnimatorUtil.startAnimator(emptyAnimator);

            emptyTextView.setText(R.string.loading);
            refreshEmptyViewParam();
        }

        // Stored so refreshView can tell later whether the city changed.
        cityCode = MainMapStatusManager.getMapModeStatus().getCityCode();

        // With currentPage 0 and hasMore true, as after construction, retry or city change, page 1
        // passes the paging checks.
        requestData(1, true);

    }

    private void initListAdapter() {
        // The adapter reports account taps back to this view, which forwards them in
        // accountClicked.
        imagesAdapter = new DoubleRowImagesListAdapter(this);
        imagesAdapter.setEnableLoadMore(true);
        imagesAdapter.setPreLoadNumber(PRELOAD_NUMBER);
        // itemClickListener has no value yet during construction; setOnItemClickListener later
        // applies the real listener to the adapter.
        imagesAdapter.setOnItemClickListener(itemClickListener);
        imagesAdapter.setOnLoadMoreListener(this, recyclerView);

        initEmptyView();
        imagesAdapter.setEmptyView(emptyView);

        // Hidden until refreshHeaderView(true) shows it during a pull-down refresh.
        headerView = inflate(getContext(), R.layout.cell_images_loading_header, null);
        headerView.setVisibility(GONE);
        headerLoadingIcon = headerView.findViewById(R.id.taLeftIcon);
        imagesAdapter.addHeaderView(headerView);

        videoBannerView = (VideoBannerView) inflate(getContext(), R.layout.cell_video_banner_view, null);
        imagesAdapter.addHeaderView(videoBannerView);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) videoBannerView.getLayoutParams();
        // Width is the screen width less 16 dp on each side, and height keeps 16:9 with integer
        // division: at 1080 px and 48 px per 16 dp, width 984 gives 984 / 16 = 61, times 9 = 549.
        layoutParams.width = CKUtil.getScreenWidth(getContext()) - CKUtil.dip2px(16) * 2;
        layoutParams.height = (layoutParams.width / 16) * 9;
        layoutParams.setMargins(0, CKUtil.dip2px(10), 0, 0);
        videoBannerView.setLayoutParams(layoutParams);
        // Hidden until refreshBannerView receives videos while currentPage is 1.
        videoBannerView.setVisibility(View.GONE);

        View f = inflate(getContext(), R.layout.cell_main_images_list_footer, null);
        // Only this inner root is clickable, though the whole inflated footer is added to the
        // adapter.
        footerView = f.findViewById(R.id.footerRootView);
        refreshButton = f.findViewById(R.id.refreshButton);
        footerTextView = f.findViewById(R.id.tvText);
        footerLoadingIcon = f.findViewById(R.id.taLeftIcon);

        imagesAdapter.addFooterView(f);

        imagesAdapter.setLoadMoreView(loadMoreView);

        recyclerView.setAdapter(imagesAdapter);

    }

    private void initEmptyView() {
        View emptyRootView = inflate(getContext(), R.layout.layout_images_staggered_empty, null);
        // The inner container is both the adapter's empty view and the tap target for retries.
        emptyView = emptyRootView.findViewById(R.id.emptyContainer);
        emptyContentView = emptyRootView.findViewById(R.id.emptyContentContainer);
        emptyTopIcon = emptyRootView.findViewById(R.id.taTopIcon);
        emptyLoadingIcon = emptyRootView.findViewById(R.id.taLeftIcon);
        emptyTextView = emptyRootView.findViewById(R.id.tvText);
    }

    private void setAction() {
        searchContainerView.setOnClickListener(clickListener);
        footerView.setOnClickListener(clickListener);
        scrollToTopView.setOnClickListener(clickListener);

        // The listener shows the scroll-to-top button past a threshold and triggers a pull-down
        // refresh when the list comes to rest at the very top.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            private boolean isAtTop = false;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Pixel offset of the list from its top, compared with the threshold to toggle the
                // button.
                scrollOffset = recyclerView.computeVerticalScrollOffset();
                if (scrollOffset < scrollThreshold) {
                    scrollToTopView.setVisibility(GONE);
                } else {
                    scrollToTopView.setVisibility(VISIBLE);
                }

                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView view, int state) {

                // The first child counts as near the top while its y is at least -10 px, a small
                // tolerance for partial scrolls.
                isAtTop = recyclerView.getChildCount() > 0
                        && recyclerView.getChildAt(0).getY() >= -10;

                if (state == RecyclerView.SCROLL_STATE_IDLE) {
                    // 列表回到顶部并停止滚动时才会触发刷新
                    if (isAtTop && recyclerView.getChildCount() > 0 && recyclerView.getChildAt(0).getY() == 0) {
                        pullDownRefreshData();
                        isAtTop = false;
                    }
                }

                super.onScrollStateChanged(view, state);
            }

        });

        // Banner taps are forwarded only if setOnVideoBannerItemClickListener has supplied a
        // listener.
        videoBannerView.setOnItemClickListener(new VideoBannerPagerAdapter.OnItemClickListener() {
            @Override
            public void onItemClickListener(VideoIntroEntity videoEntity) {
                if (videoBannerItemClickListener != null) {
                    videoBannerItemClickListener.onItemClickListener(videoEntity);
                }
            }
        });

    }

    private void scrollListToTop(boolean enabled) {
        // Passing false makes the idle event at the end of this scroll skip the refresh; passing
        // true lets it refresh.
        scrollListenerEnabled = enabled;
        recyclerView.smoothScrollToPosition(0);
    }

    /**
     * 下拉滑动刷新数据
     */
    private void pullDownRefreshData() {
        // Consumes the one-shot suppression set by a programmatic scroll to top.
        if (!scrollListenerEnabled) {
            scrollListenerEnabled = true;
            return;
        }

        // An empty list is loaded through the empty-view path instead, and a running refresh is
        // not restarted.
        if (!imagesAdapter.isEmpty() && !refreshing) {
            refreshing = true;
            initPageReport();
            requestData(1, false);
        }
    }

    @SuppressLint("SetTextI18n")
    public void refreshCityNames() {
        String city = MainMapStatusManager.getMapModeStatus().getCityEntity().city;
        titleView.setText("在【" + city + "】搜索");
        cityNameView.setText(city + " · 旅图");
    }

    private void requestData(final int page, boolean refresh) {

        // A refresh skips the paging checks. Its currentPage comes from the response instead.
        // Only the page 1 request counts as the refresh; a load-more meanwhile pages as usual.
        final boolean isRefresh = refreshing && page == 1;
        // A refresh shows the header spinner and leaves currentPage untouched until the response
        // arrives.
        if (isRefresh) {
            refreshHeaderView(true);
        } else {
            if (!hasMore) {
                refreshFooterView(false);
                return;
            } else if (currentPage >= page) {
                return;
            }
            // Set before the request so another load-more for the same page while this one is in
            // flight is rejected.
            currentPage = page;
        }

        CityEntity city = MainMapStatusManager.getMapModeCityEntity();
        // The request is built from the map city's lat, lng and zoom plus the page number.
        ImagesManager.requestLocationImages(city.lat, city.lng, city.zoom, new ImagesManager.ImagesRequestListener() {
            @Override
            public void onSuccess(final ImagesResultEntity result) {

                if (isRefresh) {
                    // A refresh replaces all items; currentPage, the header and the refreshing
                    // flag change 500 ms later, so pull-downs stay blocked until then.
                    imagesAdapter.replaceData(result.images);

                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            currentPage = result.page;

                            refreshHeaderView(false);
                            refreshing = false;

                            sendPageReport();
                        }
                    }, 500);
                } else {
                    // Appended pages are reported at once, since currentPage was already set
                    // before the request.
                    imagesAdapter.addData(result.images);
                    sendPageReport();
                }

                // Completing the load-more state lets the adapter fire the next load-more.
                imagesAdapter.loadMoreComplete();

                // The empty-view spinner stops here. With no items the empty view offers a retry.
                if (emptyAnimator != null && emptyAnimator.isRunning()) {
                    AnimatorUtil.stopAnimator(emptyAnimator);
                    if (imagesAdapter.isEmpty()) {
                        emptyView.setOnClickListener(clickListener);
                        emptyTopIcon.setVisibility(View.VISIBLE);
                        emptyLoadingIcon.setVisibility(View.GONE);
                        emptyTextView.setText(R.string.request_fail_msg);
                        refreshEmptyViewParam();
                    }
                }

                // When the response says no more pages, the footer switches to the change-data
                // button.
                hasMore = result.has_more;
                if (!result.has_more) {
                    refreshFooterView(false);
                }

                // Runs before a refresh's delayed page update, so it sees the page held before the
                // refresh: with currentPage 3 the banner keeps its state.
                refreshBannerView(result.videos);
            }

            @Override
            public void onFail() {

                // A failed refresh keeps the old items and only hides the header after the same
                // 500 ms delay.
                if (isRefresh) {

                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshHeaderView(false);
                            refreshing = false;
                        }
                    }, 500);

                } else {
                    // A failure with no items turns the empty view into a retry target, and the
                    // message depends on whether the network is reachable.
                    if (imagesAdapter.isEmpty()) {
                        emptyView.setOnClickListener(clickListener);
                        emptyTopIcon.setVisibility(View.VISIBLE);
                        emptyLoadingIcon.setVisibility(View.GONE);
                        emptyTextView.setText(NetworkMonitor.getInstance().isNetworkOK() ? R.string.request_fail_msg : R.string.network_error_msg);
                        refreshEmptyViewParam();

                        refreshBannerView(null);
                    } else {
                        // With items shown, the footer displays the failure text, or the
                        // change-data button when hasMore is false.
                        refreshFooterView(false);
                    }
                    // Steps back so the page can be requested again: a failed page 4 leaves
                    // currentPage 3, and the next load-more asks for 4.
                    currentPage--;
                }

                imagesAdapter.loadMoreComplete();
            }
        }, page);
    }

    private void refreshBannerView(List<VideoIntroEntity> videos) {
        // Only page 1 shows or hides the banner, page 0 hides it, and later pages leave it
        // unchanged.
        if (currentPage == 1) {
            if (videos != null && !videos.isEmpty()) {
                videoBannerView.setVisibility(View.VISIBLE);
                videoBannerView.setData(videos);
            } else {
                videoBannerView.setVisibility(View.GONE);
            }
        } else if (currentPage == 0) {
            videoBannerView.setVisibility(View.GONE);
        }
    }

    private void refreshEmptyViewParam() {
        // Re-centres the empty-view content both ways inside its FrameLayout.
        FrameLayout.LayoutParams p2 = (FrameLayout.LayoutParams) emptyContentView.getLayoutParams();
        p2.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        emptyContentView.setLayoutParams(p2);
    }

    private void refreshFooterView(boolean isLoading) {

        // Guards against calls made before initListAdapter has created the footer.
        if (footerView == null) return;

        if (isLoading) {
            footerLoadingIcon.setVisibility(View.VISIBLE);
            if (footerAnimator == null) {
                footerAnimator = AnimatorUtil.getLoadingAnimator(footerLoadingIcon);
            }
            AnimatorUtil.startAnimator(footerAnimator);
            footerTextView.setText(R.string.loading);
            refreshButton.setVisibility(View.GONE);
        } else {
            footerLoadingIcon.setVisibility(View.GONE);
            AnimatorUtil.stopAnimator(footerAnimator);

            // When no longer loading with pages still left, the load failed, so the footer shows
            // the failure text for the current network state.
            if (hasMore) {
                refreshButton.setVisibility(View.GONE);
                footerTextView.setText(NetworkMonitor.getInstance().isNetworkOK() ? R.string.request_fail_msg : R.string.network_error_msg);
            } else {
                footerTextView.setText(R.string.change_data);
                refreshButton.setVisibility(View.VISIBLE);
            }
        }

    }

    private void refreshHeaderView(boolean isLoading) {

        if (isLoading) {
            if (headerAnimator == null) {
                headerAnimator = AnimatorUtil.getLoadingAnimator(headerLoadingIcon);
            }
            AnimatorUtil.startAnimator(headerAnimator);
            headerView.setVisibility(VISIBLE);
        } else {
            AnimatorUtil.stopAnimator(headerAnimator);
            headerView.setVisibility(GONE);
        }

    }

    private void sendPageReport() {

        // Null after a successful report, so nothing more is sent until initPageReport creates a
        // new reporter.
        if (pageReport == null) return;

        // Reports only while the panel is at Top; onViewStatusChanged calls this on reaching Top,
        // so pages loaded elsewhere are reported then.
        if (viewStatus == MainContentViewStatus.Top) {
            if (pageReport.reportPage(currentPage)) {
                pageReport = null;
            }
        }
    }

    //-- 设置事件监听

    public void setEventListener(ContentEventListener listener) {
        eventListener = listener;
    }

    public void setOnItemClickListener(BaseQuickAdapter.OnItemClickListener listener) {
        itemClickListener = listener;
        // Stored and applied at once, since the adapter already exists by the time callers can
        // reach this.
        imagesAdapter.setOnItemClickListener(listener);
    }

    public void setOnVideoBannerItemClickListener(VideoBannerPagerAdapter.OnItemClickListener listener) {
        // Read at tap time, so it may be set before or after the banner loads.
        videoBannerItemClickListener = listener;
    }

    public void setCellEventListener(DoubleRowImagesListAdapter.AccountClickListener listener) {
        cellEventListener = listener;
    }

    public void stopVideoPlay() {
        videoBannerView.stopVideoPlayer();
    }

    public void switchToNextItem() {
        videoBannerView.switchToNextItem();
    }

    public void onContentViewVisibilityChanged(boolean isVisibleToUser) {
        videoBannerView.onParentVisibilityChanged(isVisibleToUser);
    }

    //-- 来自父类的属性和方法的重写

    @Override
    public void scrollToTop() {
        // A programmatic scroll to top must not trigger the pull-down refresh when it stops.
        scrollListToTop(false);
    }

    @Override
    public void refreshView() {
        // 如果 City 没有改变，不刷新
        if (MainMapStatusManager.getMapModeStatus().getCityCode().equals(cityCode)) return;

        // A new city resets scroll position and offset so the fresh list starts at the top.
        recyclerView.scrollToPosition(0);
        scrollOffset = 0;

        refreshCityNames();

        imagesAdapter.removeAll();
        // Reset paging so initRequest's page 1 passes the checks; refreshFooterView(false) stops
        // any footer spinner.
        currentPage = 0;
        hasMore = true;
        refreshFooterView(false);

        initRequest();
    }

    @Override
    public View getContainerView() {
        return containerView;
    }

    /**
     * 内容区View高度变化
     */
    @Override
    public void onHeightChanged() {
        if (viewStatus == MainContentViewStatus.BOTTOM) {
            // At BOTTOM the container is pushed down by its own height so it stays off screen
            // after a height change.
            containerView.setY(containerView.getHeight());
        }
    }

    /**
     * 内容区状态发生变化
     */
    @Override
    public void onViewStatusChanged() {

        switch (viewStatus) {
            case Top:
                setVisibility(VISIBLE);

                if (imagesAdapter.isEmpty()) {
                    refreshEmptyViewParam();
                }

                // Moving to Top animates from the current y to 0, reloads if the city changed, and
                // reports pages loaded while away.
                refreshContainerView((int) containerView.getY(), 0);

                refreshView();
                sendPageReport();
                break;
            case HALF:
                refreshCityNames();
                // HALF moves from the top height to top height minus the half-height dimension:
                // 1600 px and 600 px end at y 1000.
                refreshContainerView(getTopHeight(),
                        getTopHeight() - getResources().getDimensionPixelSize(R.dimen.main_normal_content_half_height));
                break;
            case BOTTOM:
                // BOTTOM animates from the current y back to the top-height offset.
                refreshContainerView((int) containerView.getY(), getTopHeight());
                break;
        }

    }

    //-- 来自接口的方法

    /**
     * 滚动加载更多回调
     */
    @Override
    public void onLoadMoreRequested() {
        if (hasMore) {
            // The footer spinner starts first; requestData may still reject the page if it is
            // already loaded or requested.
            refreshFooterView(true);
            requestData(currentPage + 1, false);
        }
    }

    /**
     * 旅图Cell点击回调
     */
    @Override
    public void accountClicked(@NonNull AccountBriefEntity viewEntity) {
        if (cellEventListener != null) {
            // Account taps from the adapter reach the outside only when setCellEventListener has
            // supplied a listener.
            cellEventListener.accountClicked(viewEntity);
        }
    }

    @Override
    public void onClick(View view) {
        if (eventListener == null) return;

        // Only the POI type buttons registered in initTypeButtons use this listener, and other
        // views are ignored.
        if (view instanceof PoiTypeButtonLayout) {
            eventListener.onPoiTypesClicked(view);
        }
    }

}
