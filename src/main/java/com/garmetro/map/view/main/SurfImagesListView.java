/*
 * Shows the images of one catalog in a two-column staggered grid, with a loading header, a title
 * and a video banner above the items and a status footer below them. initRequest either restores a
 * cached page status from ImageCatalogManager (items, page, hasMore and scroll position) or
 * requests the first page. Load-more comes from the adapter or a footer click and fetches the next
 * page. A drag that ends with the first child at the top triggers a pull-down refresh that
 * replaces the items. The fields currentPage, hasMore, isRefreshing, skipPullDown and
 * pullDownOnIdle are shared by these paths and decide which requests go out, and the scroll
 * position is saved to the manager whenever scrolling stops so a later initRequest can restore it.
 */
package com.garmetro.map.view.main;

import android.animation.ObjectAnimator;
import android.content.Context;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.loadmore.LoadMoreView;
import com.garmetro.map.R;
import com.garmetro.map.activity.image.DoubleRowImagesListAdapter;
import com.garmetro.map.entity.images.AccountBriefEntity;
import com.garmetro.map.entity.images.ImageCatalogPageStatusEntity;
import com.garmetro.map.entity.images.ImagesResultEntity;
import com.garmetro.map.entity.video.VideoIntroEntity;
import com.garmetro.map.manager.ImagesManager;
import com.garmetro.map.manager.ImageCatalogManager;
import com.garmetro.map.network.NetworkMonitor;
import com.garmetro.map.utils.AnimatorUtil;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.TextAwesome;
import com.garmetro.map.view.video.VideoBannerPagerAdapter;
import com.garmetro.map.view.video.VideoBannerView;
import com.jaychang.srv.SimpleRecyclerView;

import java.util.List;

public class SurfImagesListView extends FrameLayout implements BaseQuickAdapter.RequestLoadMoreListener {

    private final String tag = "SurfImagesListView";

    /**
     * First real page number; currentPage 0 means no page has been requested or restored yet.
     */
    private final int firstPage = 1;

    private final int columnCount = 2;

    /**
     * True from the start of a pull-down refresh until its delayed success or failure runnable
     * clears it, so a second pull-down is ignored meanwhile.
     */
    private boolean isRefreshing = false;
    /**
     * When false, the next pull-down refresh is swallowed and the flag goes back to true;
     * scrollListToTop decides its value.
     */
    private boolean skipPullDown = true;
    /**
     * Set by scrollListToTop so the idle state after the scroll tries a refresh even without an
     * armed drag.
     */
    private boolean pullDownOnIdle = false;

    /**
     * Page of the last request or restored cache; a load-more raises it before the request and a
     * failed load-more lowers it again.
     */
    private int currentPage = 0;
    /**
     * Copied from the last successful result or the cache; when false, non-refresh requests stop
     * and the footer offers the change-data button.
     */
    private boolean hasMore = true;

    private SimpleRecyclerView recyclerView;
    private DoubleRowImagesListAdapter adapter;
    private View headerView;
    private View headerIcon;
    private VideoBannerView bannerView;
    private View footerRootView;
    private TextView footerText;
    private TextAwesome footerLoadingIcon;
    private View refreshButton;
    private View emptyContainer;
    private View emptyContentContainer;
    private TextAwesome emptyTopIcon;
    private TextAwesome emptyLeftIcon;
    private TextView emptyText;

    private PageEventListener eventListener;

    private BaseQuickAdapter.OnItemClickListener itemClickListener;
    private VideoBannerPagerAdapter.OnItemClickListener bannerItemClickListener;
    private DoubleRowImagesListAdapter.AccountClickListener eventClickListener;

    private ObjectAnimator headerLoadingAnimator;
    private ObjectAnimator footerLoadingAnimator;
    private ObjectAnimator contentLoadingAnimator;

    private String catalogId;

    private TextView titleView;
    /**
     * Last vertical scroll offset; saved to the manager on idle and restored from the cached page
     * status.
     */
    private int scrollY;

    private OnScrolledListener scrollListener;

    /**
     * Loading, fail and end states all point at the same rootView, so the adapter's load-more cell
     * has one look; status text is drawn by the separate footer.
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
     * Shared by the footer and by the empty container. The empty container only gets it after a
     * failed first load, so tapping it retries.
     */
    private SingleClickListener footerClickListener = new SingleClickListener() {

        @Override
        public void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.emptyContainer:
                    // hasMore is reset first, because requestData returns early when it is false.
                    hasMore = true;
                    initRequest();
                    break;
                case R.id.footerRootView:
                    if (hasMore) {
                        onLoadMoreRequested();
                    } else {
                        // With true, pullDownOnIdle makes the idle state at the top run a refresh,
                        // and skipPullDown stays true so that refresh is not swallowed.
                        scrollListToTop(true);
                    }
                    break;
            }
        }
    };

    public SurfImagesListView(@NonNull Context context) {
        this(context, null);
    }

    public SurfImagesListView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Order matters: catalogId must be set before initRequest can use it, the layout manager and
     * adapter need recyclerView, and setAction uses footerRootView and bannerView, which
     * initListAdapter creates.
     */
    public SurfImagesListView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_surf_images_layout, this);
        catalogId = ImageCatalogManager.getInstance().getCurrentCatalogId();
        recyclerView = (SimpleRecyclerView) findViewById(R.id.gridview);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL));
        initListAdapter();
        setAction();
    }

    /**
     * Starts a catalog from scratch: resets the page, shows the spinner in the empty view, then
     * restores from cache or requests page 1 with the cache allowed.
     */
    public void initRequest() {

        currentPage = 0;

        adapter.removeAll();

        if (adapter.isEmpty()) {

            // No retry click while loading; the listener is attached again only once a request has
            // failed.
            emptyContainer.setOnClickListener(null);
            emptyTopIcon.setVisibility(GONE);
            emptyLeftIcon.setVisibility(VISIBLE);

            if (contentLoadingAnimator == null) {
                contentLoadingAnimator = AnimatorUtil.getLoadingAnimator(emptyLeftIcon);
            }

            AnimatorUtil.startAnimator(contentLoadingAnimator);

            emptyText.setText(R.string.loading);

            refreshEmptyViewParam();
        }

        ImageCatalogPageStatusEntity pageStatus = ImageCatalogManager.getInstance().getPageStatus(catalogId);
        if (pageStatus != null) {

            // Passing true skips the page check in refreshBannerView, so cached videos show even
            // though currentPage is still 0 here.
            refreshBannerView(pageStatus.videoIntroEntities, true);

            if (!pageStatus.imageEntityList.isEmpty()) {
                if (contentLoadingAnimator != null && contentLoadingAnimator.isRunning() && !adapter.isEmpty()) {
                    AnimatorUtil.stopAnimator(contentLoadingAnimator);
                }
                adapter.addData(pageStatus.imageEntityList);
                // Restoring the page makes the next load-more ask for the following one; for
                // example, a cached lastRequestPage of 3 leads to a request for 4.
                this.currentPage = pageStatus.lastRequestPage;
                this.hasMore = pageStatus.hasMore;

                StaggeredGridLayoutManager lm = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
                if (lm != null) {
                    // Uses the position and pixel offset that the idle handler in setAction saved,
                    // so the list reopens where the user left it.
                    lm.scrollToPositionWithOffset(pageStatus.currentFirstItem, pageStatus.currentItemOffset);
                }
                scrollY = pageStatus.scrollY;
                if (scrollListener != null) {
                    scrollListener.onScrolled(scrollY);
                }
                // The cache fully replaces the network request here, so the method returns without
                // calling requestData.
                adapter.loadMoreComplete();
                refreshFooterView(false);
                return;
            }
        }
        // Reached when there is no cached status or it has no images.
        refreshFooterView(false);

        requestData(firstPage, true);
    }

    private void initListAdapter() {

        adapter = new DoubleRowImagesListAdapter(new DoubleRowImagesListAdapter.AccountClickListener() {

            @Override
            public void accountClicked(@NonNull AccountBriefEntity account) {

                if (eventClickListener != null) {
                    eventClickListener.accountClicked(account);
                }
            }
        });
        adapter.setEnableLoadMore(true);
        // The adapter asks for more when the user is within two items of the end.
        adapter.setPreLoadNumber(2);
        // itemClickListener is still null during construction; setOnItemClickListener later gives
        // the adapter the real one.
        adapter.setOnItemClickListener(itemClickListener);
        // Binding load-more to recyclerView needs it already set, which the constructor does
        // before calling here.
        adapter.setOnLoadMoreListener(this, recyclerView);

        initEmptyView();
        adapter.setEmptyView(emptyContainer);

        // Header views are added in order: loading header, title, then banner.
        headerView = View.inflate(getContext(), R.layout.cell_image_catalog_loading_header, null);
        headerView.setVisibility(View.GONE);
        headerIcon = headerView.findViewById(R.id.taLeftIcon);
        adapter.addHeaderView(headerView);

        titleView = new TextView(getContext());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        titleView.setTextColor(getResources().getColor(R.color.taupe));
        titleView.getPaint().setFakeBoldText(true);
        titleView.setText("今日精选");
        adapter.addHeaderView(titleView);

        // The cast depends on addHeaderView having given the title LinearLayout params, so these
        // lines must come after addHeaderView.
        LinearLayout.LayoutParams titleViewParams = (LinearLayout.LayoutParams) titleView.getLayoutParams();
        titleViewParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        titleViewParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        titleViewParams.setMargins(CKUtil.dip2px(9), CKUtil.dip2px(14), 0, CKUtil.dip2px(7));
        titleView.setLayoutParams(titleViewParams);

        titleView.setVisibility(View.GONE);

        bannerView = (VideoBannerView) View.inflate(getContext(), R.layout.cell_video_banner_view, null);
        adapter.addHeaderView(bannerView);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bannerView.getLayoutParams();
        // The banner fills the screen width minus 16dp on each side at a 16:9 ratio; the division
        // comes first, so a 1032px width gives 1032 / 16 = 64, then 64 * 9 = 576.
        layoutParams.width = CKUtil.getScreenWidth(getContext()) - CKUtil.dip2px(16) * 2;
        layoutParams.height = layoutParams.width / 16 * 9;
        bannerView.setLayoutParams(layoutParams);

        bannerView.setVisibility(View.GONE);

        View footer = View.inflate(getContext(), R.layout.cell_main_images_list_footer, null);
        footerRootView = footer.findViewById(R.id.footerRootView);
        footerText = (TextView) footer.findViewById(R.id.tvText);
        footerLoadingIcon = (TextAwesome) footer.findViewById(R.id.taLeftIcon);
        refreshButton = footer.findViewById(R.id.refreshButton);
        adapter.addFooterView(footer);
        adapter.setLoadMoreView(loadMoreView);
        recyclerView.setAdapter(adapter);
    }

    private void setAction() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            // Armed when a drag starts while the first child sits at most 10px above the top.
            private boolean pullDownArmed = false;

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {

                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    pullDownArmed = SurfImagesListView.this.recyclerView.getChildCount() > 0
                            && SurfImagesListView.this.recyclerView.getChildAt(0).getY() >= -10; //give some offset to avoid missing valid event
                }
                // When scrolling stops, a refresh is tried if scrollListToTop asked for one or if
                // the drag was armed; either way pullDownIfAtTop needs the first child at exactly
                // y 0.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (pullDownOnIdle)
                    {
                        pullDownOnIdle = false;
                        pullDownIfAtTop();
                    }
                    else if (pullDownArmed)
                    {
                        pullDownIfAtTop();
                    }

                    StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) SurfImagesListView.this.recyclerView.getLayoutManager();
                    if (layoutManager != null) {

                        // Returns one position per span; positions[0] is the first column's,
                        // counted in adapter positions, which include the header views.
                        int[] positions = layoutManager.findFirstCompletelyVisibleItemPositions(null);
                        int currentFirstPosition = positions[0];
                        View view = layoutManager.findViewByPosition(currentFirstPosition);

                        if (view != null) {
                            // Position and offset are saved together with scrollY, so initRequest
                            // can restore all three.
                            ImageCatalogManager.getInstance().refreshPageAndOffset(currentFirstPosition, (int) view.getY());
                            ImageCatalogManager.getInstance().refreshScrollY(scrollY);
                        }
                    }
                }
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                // Recomputed on every scroll event and forwarded right away, so listeners see the
                // offset live.
                scrollY = recyclerView.computeVerticalScrollOffset();
                if (scrollListener != null) {
                    scrollListener.onScrolled(scrollY);
                }

                super.onScrolled(recyclerView, dx, dy);
            }

            // Refreshes only when the first child is exactly at the top, and disarms only when it
            // does refresh.
            private void pullDownIfAtTop() {

                if (SurfImagesListView.this.recyclerView.getChildCount() > 0
                        && SurfImagesListView.this.recyclerView.getChildAt(0).getY() == 0) {

                    pullDownRefreshData();
                    pullDownArmed = false;
                }
            }
        });

        footerRootView.setOnClickListener(footerClickListener);
        bannerView.setOnItemClickListener(new VideoBannerPagerAdapter.OnItemClickListener() {

            @Override
            public void onItemClickListener(VideoIntroEntity currentData) {

                if (bannerItemClickListener != null) {
                    bannerItemClickListener.onItemClickListener(currentData);
                }
            }
        });
    }

    private void initEmptyView() {

        View view = View.inflate(getContext(), R.layout.layout_images_staggered_empty, null);
        emptyContainer = view.findViewById(R.id.emptyContainer);
        emptyContentContainer = view.findViewById(R.id.emptyContentContainer);
        emptyTopIcon = (TextAwesome) view.findViewById(R.id.taTopIcon);
        emptyLeftIcon = (TextAwesome) view.findViewById(R.id.taLeftIcon);
        emptyText = (TextView) view.findViewById(R.id.tvText);
    }

    /**
     * With false, skipPullDown is cleared, so the next pull-down after this scroll does nothing;
     * with true, the list refreshes once it reaches the top.
     */
    public void scrollListToTop(boolean needPullDownToRefresh) {

        pullDownOnIdle = needPullDownToRefresh;
        skipPullDown = needPullDownToRefresh;
        recyclerView.smoothScrollToPosition(0);
    }

    /**
     * Does nothing while the list is empty or a refresh is running; otherwise it requests page 1
     * without the cache and tells the event listener.
     */
    private void pullDownRefreshData() {

        // a cleared skipPullDown swallows one pull-down
        if (!skipPullDown) {
            skipPullDown = true;
        } else {
            if (adapter.isEmpty() || isRefreshing) return;
            isRefreshing = true;
            requestData(firstPage, false);
            if (eventListener != null) {
                eventListener.onDropDownRefresh();
            }
        }
    }

    /**
     * A repeated id does nothing. A new id resets the scroll and every pull-down flag before
     * initRequest resets the page and items.
     */
    public void setCatalogId(@NonNull String catalogId) {
        if (!catalogId.equals(this.catalogId)) {
            this.catalogId = catalogId;
            recyclerView.scrollToPosition(0);
            this.scrollY = 0;
            hasMore = true;
            isRefreshing = false;
            skipPullDown = true;
            pullDownOnIdle = false;

            initRequest();
        }
    }

    public void setOnScrolledListener(OnScrolledListener listener) {
        this.scrollListener = listener;
    }

    public void setEventListener(PageEventListener listener) {
        this.eventListener = listener;
    }

    private void requestData(int targetPage, boolean useCache) {

        // A pull-down refresh leaves currentPage alone until success. Only the first-page request
        // counts as the refresh; a load-more meanwhile pages as usual.
        final boolean refresh = isRefreshing && targetPage == firstPage;
        // A load-more that targets a page already reached is dropped; for example, with
        // currentPage at 3, a second request for page 3 from preload and a footer click returns
        // here.
        if (refresh) {
            refreshHeaderView(true);
        } else {
            if (!hasMore) {
                refreshFooterView(false);
                return;
            }
            if (currentPage >= targetPage) return;
            currentPage = targetPage;
        }

        // The request is asynchronous, so onRequestPageChanged below fires right after dispatch,
        // before any result.
        ImageCatalogManager.getInstance().requestSurfImages(targetPage, useCache, new ImagesManager.ImagesRequestListener() {

            @Override
            public void onSuccess(final ImagesResultEntity result) {

                if (refresh) {
                    // Items are replaced at once, but the header, page number and isRefreshing are
                    // updated 500ms later, so the header spinner stays visible briefly.
                    adapter.replaceData(result.images);
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The page comes from the result, so later load-mores continue from
                            // the page the server reports.
                            currentPage = result.page;
                            refreshHeaderView(false);

                            isRefreshing = false;
                            if (eventListener != null) {
                                eventListener.onPageRequestSuccess(currentPage);
                            }

                        }
                    }, 500);
                } else {
                    adapter.addData(result.images);
                    if (eventListener != null) {
                        eventListener.onPageRequestSuccess(result.page);
                    }
                }

                // Called on every success so the adapter can trigger load-more again.
                adapter.loadMoreComplete();

                // The spinner stops here. With no items the empty view offers a retry.
                if (contentLoadingAnimator != null && contentLoadingAnimator.isRunning()) {
                    AnimatorUtil.stopAnimator(contentLoadingAnimator);
                    if (adapter.isEmpty()) {
                        emptyContainer.setOnClickListener(footerClickListener);
                        emptyTopIcon.setVisibility(VISIBLE);
                        emptyLeftIcon.setVisibility(GONE);
                        emptyText.setText(R.string.request_fail_msg);
                        refreshEmptyViewParam();
                    }
                }

                // The footer is redrawn only when the last page has arrived; otherwise it keeps
                // whatever state it had.
                hasMore = result.has_more;
                if (!result.has_more) {
                    refreshFooterView(false);
                }
                // With false, the banner updates only when currentPage is firstPage; after a load
                // of page 2, currentPage is 2, so the banner is left unchanged.
                refreshBannerView(result.videos, false);
            }

            @Override
            public void onFail() {

                // A failed refresh keeps the current items and only hides the header after the
                // same 500ms delay.
                if (refresh) {

                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshHeaderView(false);
                            isRefreshing = false;

                        }
                    }, 500);
                } else {
                    // With no items, the empty view turns into a retry button whose text depends
                    // on the network state; otherwise only the footer shows the failure.
                    if (adapter.isEmpty()) {

                        emptyContainer.setOnClickListener(footerClickListener);
                        emptyTopIcon.setVisibility(VISIBLE);
                        emptyLeftIcon.setVisibility(GONE);

                        emptyText.setText(NetworkMonitor.getInstance().isNetworkOK() ? R.string.request_fail_msg : R.string.network_error_msg);
                        refreshEmptyViewParam();

                        refreshBannerView(null, false);
                    } else {
                        refreshFooterView(false);
                    }
                    // Undoes the increment in requestData so the next load-more asks for the same
                    // page; for example, a failed page 3 sets currentPage back to 2, and the next
                    // request is for 3 again.
                    currentPage--;
                }

                adapter.loadMoreComplete();
            }
        });

        if (eventListener != null) {
            eventListener.onRequestPageChanged(targetPage);
        }
    }

    /**
     * When not using the cache and past the first page, it only hides the banner if currentPage is
     * 0; otherwise the banner and title show exactly when datas has entries.
     */
    private void refreshBannerView(List<VideoIntroEntity> datas, boolean scrollUseCache) {

        if (!scrollUseCache && currentPage != firstPage) {
            if (currentPage == 0) {
                bannerView.setVisibility(View.GONE);
                titleView.setVisibility(View.GONE);
            }
        } else if (datas != null && !datas.isEmpty()) {
            titleView.setVisibility(View.VISIBLE);
            bannerView.setVisibility(View.VISIBLE);
            bannerView.setData(datas);
        } else {
            bannerView.setVisibility(View.GONE);
            titleView.setVisibility(View.GONE);
        }
    }

    public void switchToNextItem() {

        bannerView.switchToNextItem();
    }

    /**
     * Centers the message inside the empty view; the cast expects a FrameLayout parent.
     */
    private void refreshEmptyViewParam() {

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) emptyContentContainer.getLayoutParams();
        layoutParams.gravity = Gravity.CENTER;
        emptyContentContainer.setLayoutParams(layoutParams);
    }

    /**
     * Without loading, hasMore picks the text: when true, a failure message chosen by the network
     * state and no button; when false, the change-data text and the refresh button.
     */
    private void refreshFooterView(boolean showLoading) {

        if (footerRootView != null) {

            if (showLoading) {
                footerLoadingIcon.setVisibility(VISIBLE);

                if (footerLoadingAnimator == null) {
                    footerLoadingAnimator = AnimatorUtil.getLoadingAnimator(footerLoadingIcon);
                }
                AnimatorUtil.startAnimator(footerLoadingAnimator);

                footerText.setText(R.string.loading);

                refreshButton.setVisibility(GONE);
            } else {

                footerLoadingIcon.setVisibility(GONE);
                AnimatorUtil.stopAnimator(footerLoadingAnimator);

                if (hasMore) {
                    refreshButton.setVisibility(GONE);
                    footerText.setText(NetworkMonitor.getInstance().isNetworkOK() ? R.string.request_fail_msg : R.string.network_error_msg);
                } else {
                    footerText.setText(R.string.change_data);
                    refreshButton.setVisibility(VISIBLE);
                }
            }
        }
    }

    /**
     * The header animator is created on first use and reused after that.
     */
    private void refreshHeaderView(boolean showLoading) {

        if (showLoading) {

            if (headerLoadingAnimator == null) {
                headerLoadingAnimator = AnimatorUtil.getLoadingAnimator(headerIcon);
            }
            AnimatorUtil.startAnimator(headerLoadingAnimator);

            headerView.setVisibility(View.VISIBLE);
        } else {

            AnimatorUtil.stopAnimator(headerLoadingAnimator);
            headerView.setVisibility(View.GONE);
        }
    }

    /**
     * Stored as well as applied, because initListAdapter reads the field when it builds the
     * adapter.
     */
    public void setOnItemClickListener(BaseQuickAdapter.OnItemClickListener listener) {

        itemClickListener = listener;
        adapter.setOnItemClickListener(listener);
    }

    public void setOnVideoBannerItemClickListener(VideoBannerPagerAdapter.OnItemClickListener listener) {
        this.bannerItemClickListener = listener;
    }

    public void setEventClickListener(DoubleRowImagesListAdapter.AccountClickListener listener) {
        eventClickListener = listener;
    }

    /**
     * Called by the adapter near the end of the list and by a footer click; the guards in
     * requestData stop duplicate or unneeded requests.
     */
    @Override
    public void onLoadMoreRequested() {

        if (hasMore) {
            refreshFooterView(true);
            requestData(currentPage + 1, false);
        }
    }

    public void stopVideoPlay() {

        bannerView.stopVideoPlayer();
    }

    protected void onParentVisibilityChanged(boolean isVisible) {
        bannerView.onParentVisibilityChanged(isVisible);
    }

    /**
     * onDropDownRefresh fires after a refresh request is sent, onRequestPageChanged after every
     * sent request, and onPageRequestSuccess with the page that loaded.
     */
    public interface PageEventListener {

        void onDropDownRefresh();

        void onRequestPageChanged(int toPage);

        void onPageRequestSuccess(int currentPage);
    }

    /**
     * Receives the vertical offset on each scroll and once after a cached position is restored.
     */
    public interface OnScrolledListener {

        void onScrolled(int scrollY);
    }
}
