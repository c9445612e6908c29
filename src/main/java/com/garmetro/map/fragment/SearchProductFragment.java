/*
 * Drives a paged product list: initData resets the paging state and, once the views exist, asks
 * for page 1. Later pages come from the footer button, an overscroll past the bottom, a
 * network-status event or a tap on an error empty view, and all of these go through loadNextPage
 * into loadProducts. Each reply passes through a wrapper that drops it unless its generation still
 * matches requestGeneration, then reaches productCallback, which updates page, hasMore, the footer
 * and the header and adapter. Item taps launch a mini program, and other UI events go to the
 * optional SearchProductListener.
 */
package com.garmetro.map.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.adapter.SearchProductAdapter;
import com.garmetro.map.entity.CategoryConfigEntity;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.ProductEntity;
import com.garmetro.map.entity.ProductsResultEntity;
import com.garmetro.map.manager.MainMapStatusManager;
import com.garmetro.map.manager.ProductSearchManager;
import com.garmetro.map.manager.WeChatManager;
import com.garmetro.map.network.NetworkMonitor;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.LaunchMPTransitView;
import com.garmetro.map.view.ListViewGeneralEmptyView;
import com.garmetro.map.view.ListViewWithPlaceHolderLayout;
import com.garmetro.map.view.OverScrollListView;
import com.garmetro.map.view.SearchProductListHeadView;

/**
 * Shows the product search list for one feature. A null feature searches the map's current city;
 * otherwise it searches near the feature's location. page counts the pages loaded so far, so 0
 * means nothing has arrived yet. Only one request is started at a time, guarded by loading;
 * initData discards any reply still pending from before it.
 */
public final class SearchProductFragment extends BaseFragment
        implements EventObserver, ListViewWithPlaceHolderLayout.ListEventListener,
        OverScrollListView.OnOverScrollListener, SearchProductListHeadView.EventListener {
    /**
     * Optional receiver of content taps, empty-view taps, scrolls and category taps; each place
     * that calls it checks it for null first.
     */
    SearchProductListener   listener;
    private TextView        loadMoreView;
    /**
     * Advanced only in onSuccess and reset to 0 by initData; loadProducts refuses any target page
     * that is not above it.
     */
    private int             page;
    private SearchProductListHeadView   headView;
    private FeatureEntity               feature;
    private ListViewWithPlaceHolderLayout   placeHolderLayout;
    private OverScrollListView              listView;
    private View                            rootView;
    private SearchProductAdapter            adapter;
    /**
     * Set when a request is sent, and cleared by either callback outcome or by initData.
     */
    private boolean                         loading;
    /**
     * Copied from the last reply's local.has_more; once false, loadProducts does nothing until
     * initData sets it back to true.
     */
    private boolean                         hasMore;
    /**
     * initData may run before onCreateView; it then only records the feature and sets initPending,
     * and initViews replays initData once viewCreated is set.
     */
    private boolean                         viewCreated;
    private boolean                         initPending;
    /**
     * Incremented by each initData, and each request captures the value current when it was sent.
     * Example: a page-2 request sent at generation 3 that answers after initData moved the counter
     * to 4 is ignored.
     */
    private int                             requestGeneration;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.rootView = inflater.inflate(R.layout.fragment_search_classification, container, false);
        // The views must exist before bindListeners, which attaches listeners to placeHolderLayout
        // and loadMoreView.
        this.initViews();
        this.bindListeners();
        return this.rootView;
    }

    private void initViews() {
        // load more footer view
        this.loadMoreView = new TextView(this.getContext());
        this.loadMoreView.setText(R.string.load_more);
        this.loadMoreView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        this.loadMoreView.setGravity(Gravity.CENTER);
        this.loadMoreView.setTextColor(Color.BLACK);
        // setPadding takes pixels, unlike the dip text size set above.
        this.loadMoreView.setPadding(0, 30, 0, 30);

        // init place holder view
        this.placeHolderLayout = this.rootView.findViewById(R.id.listViewWithPlaceHolderLayout);
        this.listView = this.placeHolderLayout.getOverScrollListView();

        // init header view
        this.headView = new SearchProductListHeadView(this.getContext());
        this.headView.setEventListener(this);

        // init listview
        this.listView.addHeaderView(this.headView);
        this.adapter = new SearchProductAdapter(this.getContext());
        this.listView.setAdapter(this.adapter);

        // Set only after every view exists, so a deferred initData finds headView and adapter
        // already built.
        this.viewCreated = true;

        if (this.initPending) {
            this.initData(this.feature);
        }
    }

    private void bindListeners() {
        // Each NetworkStatusChanged event asks for the next page; the guards in loadProducts drop
        // it when nothing is due.
        EventPublisher.addObserver(this, "NetworkStatusChanged");

        this.placeHolderLayout.setEventListener(this);
        this.placeHolderLayout.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (SearchProductFragment.this.listener == null) {
                    return;
                }
                SearchProductFragment.this.listener.onProductContentViewClicked();
            }
        });
        this.loadMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchProductFragment.this.loadNextPage();
            }
        });
    }

    public void initData(FeatureEntity feature) {
        this.feature = feature;
        // Makes callbacks from requests already sent stale.
        this.requestGeneration++;
        // Cleared so that a request still in flight for the old feature does not block the first
        // request for the new one.
        this.loading = false;
        this.initPending = true;
        this.hasMore = true;
        this.page = 0;

        if (!this.viewCreated) {
            return;
        }

        this.headView.setEmptyViewMode(ListViewGeneralEmptyView.Mode.LOADING);
        this.headView.setEmptyViewVisible(true);

        // initPending is cleared only here, once the load actually starts.
        this.initPending = false;
        this.adapter.clear();
        this.adapter.setAroundFeatureEntity(feature);
        // With page 0 and hasMore true, this requests page 1.
        this.loadNextPage();
    }

    private void loadProducts(int targetPage) {
        if (!hasMore) {
            return;
        }
        if (loading) {
            return;
        }
        // Only a page beyond those already loaded is requested.
        if (targetPage <= page) {
            return;
        }
        loading = true;
        // While the request runs the footer stays in place but is disabled, and overscroll loading
        // is switched off.
        this.disableLoadMore(false);
        // With no feature the search uses the map mode's city code; otherwise it uses the
        // feature's city and coordinates.
        if (this.feature == null) {
            ProductSearchManager.getInstance().getProduct(
                    MainMapStatusManager.getMapModeCityCode(), targetPage,
                    callbackFor(this.requestGeneration));
            return;
        }
        ProductSearchManager.getInstance().getNearProduct(this.feature.getCityCode(),
                this.feature.geometry.lat(), this.feature.geometry.lng(), targetPage,
                callbackFor(this.requestGeneration));
    }

    /**
     * Wraps productCallback with the generation captured at send time; a reply whose generation no
     * longer equals requestGeneration is discarded, leaving loading and page untouched.
     */
    private ProductSearchManager.ProductCallback callbackFor(final int generation) {
        return new ProductSearchManager.ProductCallback() {
            @Override
            public void onFail() {
                if (generation == requestGeneration) {
                    productCallback.onFail();
                }
            }

            @Override
            public void onSuccess(ProductsResultEntity productsResult) {
                if (generation == requestGeneration) {
                    productCallback.onSuccess(productsResult);
                }
            }
        };
    }

    private ProductSearchManager.ProductCallback productCallback =
            new ProductSearchManager.ProductCallback() {
                @Override
                public void onFail() {
                    loading = false;
                    // When the first page fails, the list is emptied and an error empty view is
                    // shown: OTHER_ERROR if the network monitor reports the network OK, NET_ERROR
                    // otherwise. Tapping it retries through onEmptyViewClicked. On later pages the
                    // footer comes back instead, so the user can retry.
                    if (page == 0) {
                        adapter.clear();
                        headView.setEmptyViewMode(
                                NetworkMonitor.getInstance().isNetworkOK() ?
                                        ListViewGeneralEmptyView.Mode.OTHER_ERROR :
                                        ListViewGeneralEmptyView.Mode.NET_ERROR);
                        headView.setEmptyViewVisible(true);
                    } else {
                        enableLoadMore();
                        headView.setEmptyViewVisible(false);
                    }
                }

                @Override
                public void onSuccess(ProductsResultEntity productsResult) {
                    headView.setEmptyViewVisible(false);
                    loading = false;
                    // page counts successful replies, so the first success makes it 1.
                    page++;
                    hasMore = productsResult.local.has_more;
                    // The footer and overscroll loading stay on only if the server reports more
                    // and this reply had local items; otherwise the footer is removed.
                    if (hasMore && !productsResult.local.isEmpty()) {
                        SearchProductFragment.this.enableLoadMore();
                    } else {
                        SearchProductFragment.this.disableLoadMore(true);
                    }
                    // On the first page the header gets the general products and the local section
                    // title, which is hidden when local is empty, and the adapter's contents are
                    // replaced; later pages are appended.
                    if (page == 1) {
                        headView.setData(productsResult.general);
                        headView.setLocProductTitleVisible(!productsResult.local.isEmpty());
                        headView.setLocProductTitle(productsResult.local.title);
                        adapter.replaceAllData(productsResult.local.products);
                    } else {
                        adapter.addData(productsResult.local.products);
                    }
                }
            };

    @Override
    public void onDestroyView() {
        this.unbindListeners();
        super.onDestroyView();
    }

    private void unbindListeners() {
        // Undoes each registration made in bindListeners and empties the header and the adapter.
        EventPublisher.removeObserver(this);
        this.placeHolderLayout.setEventListener(null);
        this.placeHolderLayout.setOnClickListener(null);
        this.loadMoreView.setOnClickListener(null);
        this.headView.clear();
        this.adapter.clear();
    }

    public void setEventListener(SearchProductListener listener) {
        this.listener = listener;
    }

    /**
     * Every load trigger calls this; the guards in loadProducts decide whether a request goes out.
     */
    void loadNextPage() {
        this.loadProducts(this.page + 1);
    }

    private void hideLoadMore() {
        this.disableLoadMore(true);
    }

    /**
     * Passing true removes the footer, while false only disables it; in both cases overscroll
     * loading is turned off.
     */
    private void disableLoadMore(boolean removeFooterView) {
        this.loadMoreView.setEnabled(false);
        if (removeFooterView && this.listView.getFooterViewsCount() > 0) {
            this.listView.removeFooterView(this.loadMoreView);
        }
        this.listView.setOnOverScrollListener(null);
    }

    /**
     * The footer is added only when the list has none, so repeated calls do not stack copies of
     * it.
     */
    private void enableLoadMore() {
        this.loadMoreView.setEnabled(true);
        if (this.listView.getFooterViewsCount() == 0) {
            this.listView.addFooterView(this.loadMoreView);
        }
        this.listView.setOnOverScrollListener(this);
    }

    /**
     * Items that are not a ProductEntity are ignored.
     */
    private static void launchProduct(Object item, WeChatManager.LaunchMPFrom from) {
        if (item instanceof ProductEntity) {
            LaunchMPTransitView.launchMiniProgram((ProductEntity) item, from);
        }
    }

    @Override
    public void onOverScrollMax(boolean top) {
        // Only overscroll at the bottom with the footer present loads more. The listener is
        // detached first so that further overscroll events do not fire during the request;
        // enableLoadMore reattaches it.
        if (top) {
            return;
        }
        if (this.placeHolderLayout.getOverScrollListView().getFooterViewsCount() <= 0) {
            return;
        }
        this.placeHolderLayout.getOverScrollListView().setOnOverScrollListener(null);
        this.loadNextPage();
    }

    @Override
    public void onListItemClicked(Object item) {
        // The source tag follows the search mode: city-wide with no feature, nearby otherwise.
        WeChatManager.LaunchMPFrom from = (this.feature == null) ?
                WeChatManager.LaunchMPFrom.SEARCH_LOCAL : WeChatManager.LaunchMPFrom.SEARCH_NEAR_LOCAL;
        launchProduct(item, from);
    }

    @Override
    public void onCategoryItemClicked(CategoryConfigEntity.CategoryEntity category) {
        if (this.listener == null) {
            return;
        }
        this.listener.onCategoryItemClicked(category);
    }

    @Override
    public void onGeneralProductsItemClicked(Object item) {
        launchProduct(item, WeChatManager.LaunchMPFrom.SEARCH_GENERAL);
    }

    @Override
    public void onEmptyViewClicked(ListViewGeneralEmptyView.Mode mode) {
        if (this.listener != null) {
            this.listener.onProductEmptyViewClicked();
        }
        // Only the two error modes trigger a retry; the listener is notified in every mode.
        if (mode == ListViewGeneralEmptyView.Mode.NET_ERROR
                || mode == ListViewGeneralEmptyView.Mode.OTHER_ERROR) {
            this.loadNextPage();
        }
    }

    @Override
    public void onListScrolled() {
        if (this.listener == null) {
            return;
        }
        this.listener.onProductListScrolled();
    }

    @Override
    public void onObserverEvent(String event, Object object) {
        // Only the event registered in bindListeners is handled.
        if (event.equals("NetworkStatusChanged")) {
            this.loadNextPage();
        }
    }

    /**
     * Implemented by the host to react to taps and scrolls in this list.
     */
    public interface SearchProductListener {
        void onProductContentViewClicked();
        void onProductEmptyViewClicked();
        void onProductListScrolled();
        void onCategoryItemClicked(CategoryConfigEntity.CategoryEntity category);
    }
}
