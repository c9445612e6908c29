/*
 * Shows a paged product search list, either city-wide or around a chosen map feature, with a
 * header that holds general results, category buttons and an empty or error view. initData starts
 * a query by resetting paging and swapping in a new callback. loadNextPage requests page + 1, and
 * the callback either replaces the list for the first page or appends later pages. The footer
 * button, bottom over-scroll, error retry and network changes all share page, hasMore and loading
 * through loadNextPage. Host actions go out through PoiTypeListener, and product taps launch a
 * WeChat mini program.
 */
package com.garmetro.map.fragment;

import android.graphics.Color;
import android.os.Bundle;
import androidx.annotation.Nullable;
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
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.LaunchMPTransitView;
import com.garmetro.map.view.ListViewGeneralEmptyView;
import com.garmetro.map.view.ListViewWithPlaceHolderLayout;
import com.garmetro.map.view.OverScrollListView;
import com.garmetro.map.view.SearchProductListHeadView;

public class SearchPoiTypeFragment extends BaseFragment implements EventObserver, ListViewWithPlaceHolderLayout.ListEventListener, OverScrollListView.OnOverScrollListener, SearchProductListHeadView.EventListener {

    public interface PoiTypeListener {
        void onProductEmptyViewClicked();
        void onProductListScrolled();
        void onProductContentViewClicked();
        void onPoiTypesButtonClicked(String poiType);
    }

    private View rootView;
    private OverScrollListView listView;
    private SearchProductListHeadView headView;
    private TextView loadMoreView;
    private SearchProductAdapter adapter;

    private PoiTypeListener listener;

    /**
     * Number of the last page that loaded successfully. 0 means nothing has loaded yet for the
     * current query, so the next request asks for page 1.
     */
    private int page;
    /**
     * Taken from the last successful response. It starts true for each query and makes
     * loadNextPage do nothing once the server reports no more pages.
     */
    private boolean hasMore;
    /**
     * Set while a request is in flight, so a second load cannot start until its callback answers
     * or a new query starts.
     */
    private boolean loading;

    /**
     * Null means a city-wide search by the map mode's city code. Otherwise products are searched
     * near this feature's coordinates.
     */
    private FeatureEntity featureEntity;

    private ListViewWithPlaceHolderLayout placeHolderLayout;

    /**
     * viewCreated and pendingInit let initData be called before onCreateView. The query is stored
     * and runs once the views exist.
     */
    private boolean viewCreated;
    private boolean pendingInit;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_search_classification, container, false);

        // Footer button built in code. showLoadMore and hideLoadMore add, disable or remove it as
        // a list footer, and tapping it loads the next page.
        loadMoreView = new TextView(getContext());
        loadMoreView.setText(R.string.load_more);
        loadMoreView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        loadMoreView.setGravity(Gravity.CENTER);
        loadMoreView.setTextColor(Color.BLACK);
        loadMoreView.setPadding(0, 30, 0, 30);

        placeHolderLayout = rootView.findViewById(R.id.listViewWithPlaceHolderLayout);
        listView = placeHolderLayout.getOverScrollListView();

        headView = new SearchProductListHeadView(getContext());
        headView.setEventListener(this);
        // The header is added before setAdapter, which older ListView versions require.
        listView.addHeaderView(headView);

        adapter = new SearchProductAdapter(getContext());
        listView.setAdapter(adapter);

        // Set before the pending query runs, because initData only touches the views when
        // viewCreated is true.
        viewCreated = true;
        if (pendingInit) {
            initData(featureEntity);
        }

        // A network status change makes onObserverEvent try loading again.
        EventPublisher.addObserver(this, "NetworkStatusChanged");

        placeHolderLayout.setEventListener(this);

        placeHolderLayout.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (listener != null) {
                    listener.onProductContentViewClicked();
                }
            }
        });

        loadMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadNextPage();
            }
        });

        return rootView;
    }

    private void initViews() {
        loadMoreView = new TextView(getContext());
        loadMoreView.setText(R.string.load_more);
        loadMoreView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        loadMoreView.setGravity(Gravity.CENTER);
        loadMoreView.setTextColor(Color.BLACK);
        loadMoreView.setPadding(0, 30, 0, 30);

        placeHolderLayout = rootView.findViewById(R.id.listViewWithPlaceHolderLayout);
        listView = placeHolderLayout.getOverScrollListView();

        headView = new SearchProductListHeadView(getContext());
        headView.setEventListener(this);
        listView.addHeaderView(headView);

        adapter = new SearchProductAdapter(getContext());
        listView.setAdapter(adapter);

        viewCreated = true;
        if (pendingInit) {
            initData(featureEntity);
        }
    }

    private void initListeners() {
        EventPublisher.addObserver(this, "NetworkStatusChanged");

        placeHolderLayout.setEventListener(this);

        placeHolderLayout.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (listener != null) {
                    listener.onProductContentViewClicked();
                }
            }
        });

        loadMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadNextPage();
            }
        });
    }

    // Loading is deferred until the view has been created.
    public void initData(FeatureEntity feature) {
        this.featureEntity = feature;
        this.pendingInit = true;
        this.hasMore = true;
        this.page = 0;
        this.loading = false;
        // A new callback object means any response still arriving for the previous query fails the
        // identity check in the callback and is dropped.
        this.requestCallback = newRequestCallback();
        if (viewCreated) {
            // The header shows its loading state until the first response replaces it.
            headView.setEmptyViewMode(ListViewGeneralEmptyView.Mode.LOADING);
            headView.setEmptyViewVisible(true);
            this.pendingInit = false;
            adapter.clear();
            adapter.setAroundFeatureEntity(feature);
            loadNextPage();
        }
    }

    private void loadPage(final int requestPage) {
        if (hasMore && !loading && requestPage > page) {
            loading = true;
            hideLoadMore(false);
            if (featureEntity == null) {
                ProductSearchManager.getInstance().getProduct(MainMapStatusManager.getMapModeCityCode(), requestPage, requestCallback);
            } else {
                ProductSearchManager.getInstance().getNearProduct(featureEntity.getCityCode(), featureEntity.geometry.lat(), featureEntity.geometry.lng(), requestPage, requestCallback);
            }
        }
    }

    public void setEventListener(PoiTypeListener listener) {
        this.listener = listener;
    }

    /**
     * One callback serves every request of a query. page grows only on success, so a failed page is requested
     * again with the same number.
     */
    private ProductSearchManager.ProductCallback requestCallback = newRequestCallback();

    private ProductSearchManager.ProductCallback newRequestCallback() {
        return new ProductSearchManager.ProductCallback() {
        @Override
        public void onSuccess(ProductsResultEntity entity) {
            // Responses that carry an older query's callback are ignored, so they cannot change
            // paging or the list.
            if (this != requestCallback) {
                return;
            }
            headView.setEmptyViewVisible(false);
            loading = false;
            // Example: the first success moves page from 0 to 1. If the server reports has_more
            // but this page has no local products, the footer is still removed, so an empty page
            // does not keep offering more.
            page++;
            hasMore = entity.local.has_more;
            if (hasMore && !entity.local.isEmpty()) {
                showLoadMore();
            } else {
                finishLoading();
            }
            // Page 1 fills the header with general results and the local title, and replaces the
            // adapter data. Later pages are appended.
            if (page == 1) {
                headView.setData(entity.general);
                headView.setLocProductTitleVisible(!entity.local.isEmpty());
                headView.setLocProductTitle(entity.local.title);
                adapter.replaceAllData(entity.local.products);
            } else {
                adapter.addData(entity.local.products);
            }
        }

        @Override
        public void onFail() {
            if (this != requestCallback) {
                return;
            }
            loading = false;
            // Nothing has loaded yet, so the list is cleared and the header shows an error view.
            // It uses NET_ERROR when the monitor reports no network and OTHER_ERROR otherwise.
            // Tapping it retries through onEmptyViewClicked.
            if (page == 0) {
                adapter.clear();
                headView.setEmptyViewMode(NetworkMonitor.getInstance().isNetworkOK() ? ListViewGeneralEmptyView.Mode.OTHER_ERROR : ListViewGeneralEmptyView.Mode.NET_ERROR);
                headView.setEmptyViewVisible(true);
            } else {
                // A later page failed and page did not grow, so the footer is enabled again and
                // the same page number can be retried.
                showLoadMore();
                headView.setEmptyViewVisible(false);
            }
        }
    };
    }

    /**
     * Requests the page after the last successful one. It does nothing when the query has no more
     * pages or a request is in flight, so the footer, over-scroll, retry and network triggers
     * cannot send a second request at once.
     */
    void loadNextPage() {
        int requestPage = page + 1;
        if (hasMore && !loading && requestPage > page) {
            loading = true;
            // Disables the footer and stops over-scroll loading while the request runs, but leaves
            // the footer in the list.
            hideLoadMore(false);
            if (featureEntity == null) {
                ProductSearchManager.getInstance().getProduct(MainMapStatusManager.getMapModeCityCode(), requestPage, requestCallback);
            } else {
                ProductSearchManager.getInstance().getNearProduct(featureEntity.getCityCode(), featureEntity.geometry.lat(), featureEntity.geometry.lng(), requestPage, requestCallback);
            }
        }
    }

    private void finishLoading() {
        hideLoadMore(true);
    }

    /**
     * isLast true removes the footer for the rest of the query. False only disables it while a
     * request runs. The over-scroll listener is removed in both cases.
     */
    private void hideLoadMore(boolean isLast) {
        loadMoreView.setEnabled(false);
        if (isLast && listView.getFooterViewsCount() > 0) {
            listView.removeFooterView(loadMoreView);
        }
        listView.setOnOverScrollListener(null);
    }

    private void showLoadMore() {
        loadMoreView.setEnabled(true);
        // The footer is added only when the list has none, so repeated calls do not stack copies.
        if (listView.getFooterViewsCount() == 0) {
            listView.addFooterView(loadMoreView);
        }
        // Re-enables bottom over-scroll loading, which hideLoadMore and onOverScrollMax turn off.
        listView.setOnOverScrollListener(this);
    }

    /**
     * Objects that are not ProductEntity are ignored.
     */
    private static void launchMiniProgram(Object object, WeChatManager.LaunchMPFrom from) {
        if (object instanceof ProductEntity) {
            LaunchMPTransitView.launchMiniProgram((ProductEntity) object, from);
        }
    }

    @Override
    public void onOverScrollMax(boolean isTop) {
        // Only a bottom over-scroll while a footer is shown loads more. The listener is cleared
        // first so further over-scroll events before the response do not call again, and
        // showLoadMore restores it.
        if (!isTop && placeHolderLayout.getOverScrollListView().getFooterViewsCount() > 0) {
            placeHolderLayout.getOverScrollListView().setOnOverScrollListener(null);
            loadNextPage();
        }
    }

    @Override
    public void onCategoryItemClicked(CategoryConfigEntity.CategoryEntity category) {
        if (listener != null) {
            // The category's type is passed to the host, which decides what to do with it.
            listener.onPoiTypesButtonClicked(category.type);
        }
    }

    @Override
    public void onGeneralProductsItemClicked(Object object) {
        // Taps on general products in the header use the SEARCH_GENERAL launch source.
        launchMiniProgram(object, WeChatManager.LaunchMPFrom.SEARCH_GENERAL);
    }

    @Override
    public void onEmptyViewClicked(ListViewGeneralEmptyView.Mode mode) {
        if (listener != null) {
            listener.onProductEmptyViewClicked();
        }
        // Only the error modes retry. With page still 0, this requests page 1 again.
        if (mode == ListViewGeneralEmptyView.Mode.NET_ERROR || mode == ListViewGeneralEmptyView.Mode.OTHER_ERROR) {
            loadNextPage();
        }
    }

    @Override
    public void onListScrolled() {
        if (listener != null) {
            listener.onProductListScrolled();
        }
    }

    @Override
    public void onObserverEvent(String eventName, Object dataObject) {
        // Any network status change tries the next page. The loadNextPage guards make this do
        // nothing if a request is running or nothing more is left.
        if (eventName.equals("NetworkStatusChanged")) {
            loadNextPage();
        }
    }

    @Override
    public void onListItemClicked(Object object) {
        // The launch source depends on whether the search is city-wide or near a feature.
        launchMiniProgram(object, featureEntity == null ? WeChatManager.LaunchMPFrom.SEARCH_LOCAL :  WeChatManager.LaunchMPFrom.SEARCH_NEAR_LOCAL);
    }
}
