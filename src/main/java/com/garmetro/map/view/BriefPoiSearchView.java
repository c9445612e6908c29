/*
 * Shows keyword POI search results in a paged list with category tabs, an empty state and an
 * assistant shortcut, and reports picked items and touches to an OnBriefPoiSearchListener. The
 * host calls onSearchConditionChanged with area, city, location and keyword. resetSearchCondition
 * then picks the mode, and doSearch sends the request for that mode, whose callback fills the list
 * through refreshPoiListView and setSearchResultVisible. When the selected collection is flagged
 * is_all, the search button steps NORMAL to NAME to ADDRESS, and back press returns to NORMAL,
 * while a keyword that parses as coordinates switches to LATLNG, where no request is sent.
 * requestTimestamp is shared state: it is renewed on each search, reset, back press and detach,
 * and callbacks apply results only while their tag still matches it.
 */
package com.garmetro.map.view;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.garmetro.map.R;
import com.garmetro.map.activity.BasePoiSearchActivity;
import com.garmetro.map.adapter.BriefPoiResultAdapter;
import com.garmetro.map.adapter.SearchTypeTabAdapter;
import com.garmetro.map.cache.PoiManager;
import com.garmetro.map.entity.BriefPoiEntity;
import com.garmetro.map.entity.BriefPoiResultEntity;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.PoiTypesCollectionEntity;
import com.garmetro.map.entity.chat.RcAccountEntity;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.manager.ChatManager;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.SearchRequest;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.PoiTypesConfig;
import com.garmetro.map.view.main.MainUnreadAssistantHud;
import com.garmetro.map.view.webkit.LinearSmoothScrollerSimpleRecyclerView;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

public class BriefPoiSearchView extends FrameLayout implements SearchTypeTabAdapter.OnSelectedTabChangedListener, InputKeySearchResultEmptyView.OnSearchBtnClickListener, KeySearchResultTipsView.TipsEventListener, ListViewWithPlaceHolderLayout.ListEventListener, ListViewWithPlaceHolderLayout.SwipeEventListener, OverScrollListView.OnOverScrollListener {
    /**
     * Next page to request, 1-based; it is reset to 1 for each new search and advanced to the
     * returned page plus one only when the server reports more results.
     */
    private int page;
    private View typesTabContainer;
    private View emptyView;
    private TextView emptyTipView;
    private KeySearchResultTipsView searchResultTipsView;
    private OnBriefPoiSearchListener eventListener;
    private LinearSmoothScrollerSimpleRecyclerView typesTabListView;
    private ListViewWithPlaceHolderLayout resultLayout;
    private OverScrollListView resultListView;
    private TextView loadMoreView;
    private KeySearchResultEmptyView emptyResultView;
    private MainUnreadAssistantHud assistantHud;
    private ProgressBar progressBar;
    private SearchTypeTabAdapter typeTabAdapter;
    private PoiTypesCollectionEntity selectedTypeCollection;
    private String city;
    private String area;
    private String keyword;
    private LatLng location;
    /**
     * Current search mode; null until the first resetSearchCondition, and changed only through
     * setSearchMode.
     */
    private BasePoiSearchActivity.KeySearchMode keySearchMode;
    private BriefPoiResultAdapter resultAdapter;
    /**
     * Marks the current request generation; the callback's isRequestCurrent check compares against
     * it.
     */
    private long requestTimestamp;
    /**
     * Copied from the last non-empty response; doSearch(false) does nothing while it is false.
     */
    private boolean hasMore;
    /**
     * True while a request is outstanding; onSearchBtnClicked ignores clicks until it clears.
     */
    private boolean searching;
    private View.OnTouchListener touchListener;

    public BriefPoiSearchView(Context context) {
        this(context, null);
    }

    public BriefPoiSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BriefPoiSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.page = 1;
        // Shared by the result list, empty view and tab list so any touch there notifies the
        // listener; returning false leaves the touch to be handled normally.
        this.touchListener = new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent motionEvent) {
                if (eventListener != null) {
                    eventListener.onBriefPoiSearchViewTouched();
                }
                return false;
            }
        };
        // Inflation must come before initView, which looks up the child views from this layout.
        View.inflate(context, R.layout.view_poi_brief_sesarch, this);
        this.initView();
        this.setAction();
    }

    /**
     * 初始化view
     */
    private void initView() {
        this.searchResultTipsView = this.findViewById(R.id.briefPoiSearchResultTipsView);
        this.initTypeTabs();
        this.initAssistant();
        this.initSearchResultView();
    }

    /**
     * 初始化搜索结果区域view
     */
    private void initSearchResultView() {
        this.progressBar = this.findViewById(R.id.briefPoiSearchProgressbar);

        this.resultLayout = this.findViewById(R.id.briefPoiSearchResultLayout);
        this.resultListView = this.resultLayout.getOverScrollListView();
        this.resultAdapter = new BriefPoiResultAdapter(this.getContext());
        this.resultListView.setAdapter(this.resultAdapter);

        // Inflated without a parent, so it has no layout params until setPlaceHolderView adds it;
        // the params are therefore read only after that call, as RelativeLayout params.
        this.emptyView = inflate(this.getContext(), R.layout.view_poi_brief_sesarch_empty, null);
        this.emptyTipView = this.emptyView.findViewById(R.id.tvTypeCollEmpty);
        this.emptyResultView = this.emptyView.findViewById(R.id.briefPoiSearchResultEmptyView);
        this.resultLayout.setPlaceHolderView(this.emptyView);
        RelativeLayout.LayoutParams emptyLayoutParams = (RelativeLayout.LayoutParams) this.emptyView.getLayoutParams();
        // The empty state fills the result area.
        emptyLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        emptyLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        this.emptyView.setLayoutParams(emptyLayoutParams);

        // Footer appended to the list by enableLoadMore and removed by disableLoadMore; clicking
        // it loads the next page.
        this.loadMoreView = new TextView(this.getContext());
        this.loadMoreView.setText(R.string.load_more);
        // The padding is in raw pixels.
        this.loadMoreView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0F);
        this.loadMoreView.setGravity(Gravity.CENTER);
        this.loadMoreView.setTextColor(Color.BLACK);
        this.loadMoreView.setPadding(0, 30, 0, 30);
    }

    /**
     * 初始化assistantHud
     */
    private void initAssistant() {
        this.assistantHud = this.findViewById(R.id.briefPoiSearchAssistantHud);
        assistantHud.setNewMessageVisible(false);
        assistantHud.setBackgroundResourceId(R.drawable.assistant_reminder_right_bg);
        RcAccountEntity rcAccountEntity = ChatManager.getInstance().getRcAccountEntity();
        // Without an account the icon URL is null.
        String iconUrl = rcAccountEntity == null ? null : rcAccountEntity.customService.csPortrait;
        assistantHud.refreshIcon(iconUrl);
        assistantHud.refreshAssistantName(getResources().getString(R.string.assistant_hud_text));
    }

    /**
     * 初始化搜索类型tab
     */
    private void initTypeTabs() {
        this.typesTabContainer = this.findViewById(R.id.briefPoiSearchTypesTabContainer);
        this.typesTabListView = this.findViewById(R.id.briefPoiSearchTabListView);
        List<PoiTypesCollectionEntity> typeCollections = PoiTypesConfig.getInstance().getPostTypeCollections();
        // Tab names keep the order of the collection list, so a tab index is also an index into
        // getPostTypeCollections, which onSelectedTabChanged relies on.
        List<String> typeNames = new ArrayList<String>(typeCollections.size());
        for (PoiTypesCollectionEntity entity : typeCollections) {
            typeNames.add(entity.name);
        }

        this.typeTabAdapter = new SearchTypeTabAdapter();
        this.typeTabAdapter.setEventListener(this);
        // Empty header and footer text views act as 8 dp spacers before the first tab and after
        // the last.
        this.typeTabAdapter.addHeaderView(new TextView(this.getContext()));
        View headerView = this.typeTabAdapter.getHeaderLayout();
        ViewGroup.LayoutParams layoutParams = headerView.getLayoutParams();
        layoutParams.width = CKUtil.dip2px(8.0F);
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        headerView.setLayoutParams(layoutParams);
        this.typeTabAdapter.addFooterView(new TextView(this.getContext()));
        View footerView = this.typeTabAdapter.getFooterLayout();
        layoutParams = footerView.getLayoutParams();
        layoutParams.width = CKUtil.dip2px(8.0F);
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        footerView.setLayoutParams(layoutParams);
        this.typesTabListView.setAdapter(this.typeTabAdapter);

        this.typeTabAdapter.replaceData(typeNames);
        // Hidden when the config holds no collections; refreshTypesTabVisibility later also hides
        // it for an empty keyword or a non-NORMAL mode.
        this.typesTabContainer.setVisibility(typeNames.isEmpty() ? GONE : VISIBLE);
    }

    /**
     * 初始化事件监听
     */
    private void setAction() {
        this.emptyResultView.setEventListener(this);
        this.searchResultTipsView.setEventListener(this);
        this.loadMoreView.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Loads the next page; doSearch returns at once if hasMore is false.
                doSearch(false);
            }
        });
        this.resultListView.setOnTouchListener(this.touchListener);
        this.emptyView.setOnTouchListener(this.touchListener);
        this.typesTabListView.setOnTouchListener(this.touchListener);
        this.resultLayout.setEventListener(this);
        this.resultLayout.setSwipeEventListener(this);
    }

    /**
     * Treats the keyboard search action as the search button only while the list is empty; true
     * tells the caller the action was consumed.
     */
    public boolean onEditorActionSearch() {
        if (this.resultAdapter.isEmpty()) {
            this.onSearchBtnClicked();
            return true;
        }
        return false;
    }

    public void onSearchConditionChanged(String area, String city, LatLng location, String keyword) {
        this.city = city;
        this.area = area;
        this.location = location;
        this.keyword = keyword;

        // The location tip row is shown only for a non-empty keyword.
        this.searchResultTipsView.setVisibility(TextUtils.isEmpty(keyword) ? GONE : VISIBLE);

        // Reset first so the mode is chosen from the new keyword before the tip and tabs, which
        // both depend on the mode, are refreshed.
        this.resetSearchCondition();
        this.refreshKeySearchTip();
        this.refreshTypesTabVisibility();
        // A coordinate keyword only shows the current result area; any other keyword starts a new
        // search from page 1.
        if (keySearchMode == BasePoiSearchActivity.KeySearchMode.LATLNG) {
            this.setSearchResultVisible(true);
        } else {
            this.doSearch(true);
        }
        // With an empty keyword the first tab is selected again.
        if (TextUtils.isEmpty(keyword)) {
            this.typeTabAdapter.onSelectedItemChanged(0);
        }
    }

    /**
     * 重置数据刷新ui
     */
    private void resetSearchCondition() {
        // A keyword that CKUtil accepts as a latitude/longitude string selects LATLNG; everything
        // else, including a keyword typed while in NAME or ADDRESS, falls back to NORMAL.
        if (CKUtil.isValidLatLngString(keyword)) {
            this.setSearchMode(BasePoiSearchActivity.KeySearchMode.LATLNG);
        } else {
            this.setSearchMode(BasePoiSearchActivity.KeySearchMode.NORMAL);
        }
        this.refreshEmptyView();
        // Renewing the timestamp makes any response from the previous search be ignored.
        this.requestTimestamp = SystemClock.elapsedRealtimeNanos();
        this.page = 1;
        this.hasMore = false;
        this.disableLoadMore();
    }

    /**
     * 刷新结果为空的view
     */
    private void refreshEmptyView() {
        // With no tab selected the plain tip shows empty text; the is_all collection uses the
        // richer empty view, which handles mode and keyword; a specific collection gets a sentence
        // naming the keyword and collection.
        if (this.selectedTypeCollection == null) {
            this.emptyTipView.setText("");
            this.emptyResultView.setVisibility(GONE);
            this.emptyTipView.setVisibility(VISIBLE);
        } else if (this.selectedTypeCollection.is_all) {
            this.emptyResultView.refreshView(keySearchMode, keyword);
            this.emptyResultView.setVisibility(VISIBLE);
            this.emptyTipView.setVisibility(GONE);
        } else {
            SpannableStringBuilder builder = new SpannableStringBuilder("没有找到 “");
            // Example: keyword 咖啡 and collection 餐厅 give 没有找到 “咖啡”相关的餐厅; positionBegin is 6, just
            // after the opening quote, and positionEnd is 8, so the span covers the two keyword
            // characters.
            int positionBegin = builder.length();
            builder.append(!TextUtils.isEmpty(this.keyword) ? this.keyword : "");
            int positionEnd = builder.length();
            builder.append("”相关的")
                    .append(this.selectedTypeCollection.name);
            // Only the keyword between the quotes is coloured.
            builder.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.bleu_de_france)), positionBegin, positionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            this.emptyTipView.setText(builder);
            this.emptyResultView.setVisibility(GONE);
            this.emptyTipView.setVisibility(VISIBLE);
        }
    }

    public void setEventListener(OnBriefPoiSearchListener eventListener) {
        this.eventListener = eventListener;
    }

    public boolean onBackPressed() {
        // Renewing the timestamp and clearing searching drops any response still in flight, even
        // when back is not consumed here.
        this.requestTimestamp = SystemClock.elapsedRealtimeNanos();
        this.searching = false;

        // Only NAME and ADDRESS are a step deeper than NORMAL; back from them returns to NORMAL
        // and reports the press as handled, otherwise false lets the caller handle it.
        if (this.keySearchMode == BasePoiSearchActivity.KeySearchMode.NAME || this.keySearchMode == BasePoiSearchActivity.KeySearchMode.ADDRESS) {
            if (!this.resultAdapter.isEmpty()) {
                this.resultAdapter.clearAllData();
                this.setSearchResultVisible(true);
            }
            this.hideProgressBar();
            this.setSearchMode(BasePoiSearchActivity.KeySearchMode.NORMAL);
            // Refreshed after setSearchMode so the empty view reflects the restored NORMAL mode.
            this.emptyResultView.refreshView(this.keySearchMode, this.keyword);
            return true;
        } else {
            return false;
        }
    }

    private void setSearchMode(BasePoiSearchActivity.KeySearchMode keySearchMode) {
        // Repeated calls with the same mode do nothing, so the refreshes below run only on a real
        // change.
        if (this.keySearchMode == keySearchMode) {
            return;
        }
        this.keySearchMode = keySearchMode;

        this.refreshTypesTabVisibility();
        this.refreshKeySearchTip();
        // The assistant shortcut appears only while the empty-result view is showing in NAME or
        // ADDRESS mode.
        this.setAssistantHudVisible(this.emptyResultView.getVisibility() == VISIBLE && (keySearchMode == BasePoiSearchActivity.KeySearchMode.NAME || keySearchMode == BasePoiSearchActivity.KeySearchMode.ADDRESS));

        // Coordinate mode sends no request, so old results, the searching flag and the progress
        // bar are cleared here.
        if (keySearchMode == BasePoiSearchActivity.KeySearchMode.LATLNG) {
            this.resultAdapter.clearAllData();
            this.searching = false;
            this.hideProgressBar();
        }
    }

    /**
     * 刷新 poi分类tab 的显示状态
     */
    private void refreshTypesTabVisibility() {
        // Tabs show only in NORMAL mode with a non-empty keyword and at least one tab.
        this.typesTabContainer.setVisibility(typeTabAdapter.isEmpty() || TextUtils.isEmpty(keyword) || this.keySearchMode != BasePoiSearchActivity.KeySearchMode.NORMAL ? GONE : VISIBLE);
    }

    /**
     * 刷新关键字搜索提示
     */
    private void refreshKeySearchTip() {
        String hint;
        String locationName;
        // ADDRESS shows a fixed hint with no place name; NORMAL names the city, or the area when
        // no city is set; NAME and LATLNG name the area.
        if (this.keySearchMode == BasePoiSearchActivity.KeySearchMode.ADDRESS) {
            locationName = "";
            hint = "按地址搜索";
        } else if (this.keySearchMode == BasePoiSearchActivity.KeySearchMode.NORMAL) {
            locationName = TextUtils.isEmpty(this.city) ? AreasManager.getAreaName(this.area) : AreasManager.getCityName(this.city);
            hint = getResources().getString(R.string.poi_search_result_hint, locationName);
        } else {
            locationName = AreasManager.getAreaName(this.area);
            hint = getResources().getString(R.string.poi_search_result_hint, locationName);
        }
        this.searchResultTipsView.setText(locationName, hint);
    }

    private void startAssistantChat() {
        // The chat source separates NORMAL searches from every other mode.
        ChatManager.getInstance().startAssistantChat(this.getContext(), this.keySearchMode == BasePoiSearchActivity.KeySearchMode.NORMAL ? ChatManager.ChatFrom.POST_SEARCH_POI : ChatManager.ChatFrom.POST_SEARCH_POI_FOR_MORE);
    }

    private void showProgressBar() {
        if (this.progressBar == null) {
            return;
        }
        this.progressBar.setVisibility(VISIBLE);
    }

    private void hideProgressBar() {
        if (this.progressBar == null) {
            return;
        }
        this.progressBar.setVisibility(GONE);
    }

    private void setAssistantHudVisible(boolean visible) {
        this.assistantHud.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * 设置是否显示搜索结果的ui
     */
    private void setSearchResultVisible(boolean visible) {
        // When shown, an empty adapter switches to the placeholder and refreshes its text; hiding
        // calls updateView(false) as for a non-empty result and hides the assistant.
        if (visible) {
            boolean resultEmpty = this.resultAdapter.isEmpty();
            this.resultLayout.updateView(resultEmpty);
            if (resultEmpty) {
                this.refreshEmptyView();
            }
            this.setAssistantHudVisible(resultEmpty && (this.keySearchMode == BasePoiSearchActivity.KeySearchMode.NAME || this.keySearchMode == BasePoiSearchActivity.KeySearchMode.ADDRESS));
        } else {
            this.resultLayout.updateView(false);
            this.setAssistantHudVisible(false);
        }
    }

    /**
     * 更新搜索结果列表
     */
    private void refreshPoiListView(BriefPoiResultEntity resultEntity) {
        // The first page replaces the list; later pages append.
        if (resultEntity.page == 1) {
            this.resultAdapter.clearAllData();
        }
        // The callback sets hasMore from this response before this runs; e.g. page 1 with hasMore
        // true sets page to 2 and shows the load-more footer.
        if (this.hasMore) {
            this.page = resultEntity.page + 1;
            this.enableLoadMore();
        } else {
            this.disableLoadMore();
        }
        this.resultAdapter.addData(resultEntity.features, this.keyword, this.keySearchMode);

        // After a first page the list scrolls back to the top, and an empty list gets its empty
        // text refreshed.
        if (resultEntity.page == 1) {
            this.resultLayout.getOverScrollListView().setSelectionAfterHeaderView();
            if (this.resultAdapter.isEmpty()) {
                this.refreshEmptyView();
            }
        }
    }

    /**
     * 去除加载更多
     */
    private void disableLoadMore() {
        this.disableLoadMore(true);
    }

    /**
     * With removeLoadMore false the footer stays visible but disabled, which doSearch uses while a
     * page loads; clearing the over-scroll listener stops automatic loads until enableLoadMore
     * sets it again.
     */
    private void disableLoadMore(boolean removeLoadMore) {
        OverScrollListView overScrollListView = this.resultLayout.getOverScrollListView();
        this.loadMoreView.setEnabled(false);
        if (removeLoadMore && overScrollListView.getFooterViewsCount() > 0) {
            overScrollListView.removeFooterView(this.loadMoreView);
        }
        overScrollListView.setOnOverScrollListener(null);
    }

    /**
     * 启用展示加载更多
     */
    private void enableLoadMore() {
        OverScrollListView overScrollListView = this.resultLayout.getOverScrollListView();
        this.loadMoreView.setEnabled(true);
        // The count check keeps the footer from being added twice.
        if (overScrollListView.getFooterViewsCount() == 0) {
            overScrollListView.addFooterView(this.loadMoreView);
        }
        overScrollListView.setOnOverScrollListener(this);
    }

    private void doSearch(boolean fromBeginning) {
        // A fresh search clears the list but not page; callers reset page to 1 beforehand.
        if (fromBeginning) {
            this.resultAdapter.clearAllData();
        }
        // Load-more with no further pages does nothing and keeps the current timestamp.
        if (!fromBeginning && !this.hasMore) {
            return;
        }
        this.requestTimestamp = SystemClock.elapsedRealtimeNanos();
        // An empty keyword sends nothing and hides the results.
        if (TextUtils.isEmpty(this.keyword)) {
            this.hideProgressBar();
            this.resultAdapter.clearAllData();
            this.setSearchResultVisible(false);
            return;
        }
        this.searching = true;
        this.setAssistantHudVisible(false);
        // The footer is kept but disabled so a second load cannot start before this one answers.
        this.disableLoadMore(false);
        this.showProgressBar();

        // Without a location, latitude and longitude are sent as null.
        String lat = this.location == null ? null : String.valueOf(this.location.getLatitude());
        String lng = this.location == null ? null : String.valueOf(this.location.getLongitude());
        if (this.keySearchMode == BasePoiSearchActivity.KeySearchMode.NORMAL) {
            // Only NORMAL filters by the selected collection; the type is null when no tab is
            // selected.
            String collectionType = this.selectedTypeCollection == null ? null : this.selectedTypeCollection.type_coll;
            SearchRequest.searchPostBriefPoi(this.keyword, this.area, this.city, collectionType, lat, lng, page, this.getRequestCallBack());
        } else if (this.keySearchMode == BasePoiSearchActivity.KeySearchMode.NAME) {
            SearchRequest.searchPostNameBriefPoi(this.keyword, this.area, this.city, lat, lng, page, this.getRequestCallBack());
        } else if (this.keySearchMode == BasePoiSearchActivity.KeySearchMode.ADDRESS) {
            SearchRequest.searchPostAddressBriefPoi(this.keyword, this.area, this.city, lat, lng, page, this.getRequestCallBack());
        }
    }

    private ResultCallback<CKHTTPJsonResponse> getRequestCallBack() {
        // The callback is created with the timestamp of this request.
        return new ResultCallback<CKHTTPJsonResponse>(this.requestTimestamp) {
            @Override
            public final void onError(Request request, Exception e) {
                if (!isRequestCurrent()) {
                    return;
                }
                setSearchResultVisible(true);
                searching = false;
                hideProgressBar();
                this.showErrorInfoHud(e);
                // page only advances on success, so page 1 here means the first page failed and
                // the empty state is shown; on a later page the footer is re-enabled so the user
                // can retry.
                if (page == 1) {
                    refreshEmptyView();
                } else {
                    enableLoadMore();
                }
            }

            @Override
            public final void onResponse(CKHTTPJsonResponse result) {
                if (!isRequestCurrent()) {
                    return;
                }
                searching = false;
                hideProgressBar();

                BriefPoiResultEntity resultEntity = JSON.toJavaObject(result.data, BriefPoiResultEntity.class);
                // A missing or empty feature list is handled like the error path and leaves
                // hasMore unchanged.
                if (resultEntity == null || resultEntity.features == null || resultEntity.features.isEmpty()) {
                    setSearchResultVisible(true);
                    if (page == 1) {
                        refreshEmptyView();
                    } else {
                        enableLoadMore();
                    }
                } else {
                    // hasMore must be set before refreshPoiListView, which reads it to advance
                    // page.
                    hasMore = resultEntity.hasMore;
                    refreshPoiListView(resultEntity);
                    setSearchResultVisible(true);
                }
            }

            private boolean isRequestCurrent() {
                // Compares with the field as it is now, so any later renewal makes this callback
                // stale.
                return this.tag != null && this.tag.equals(requestTimestamp);
            }
        };
    }

    @Override
    public void onOverScrollMax(boolean top) {
        // Only reaching the bottom with a load-more footer present triggers a load; the listener
        // is removed first so repeated over-scroll events cannot start duplicate requests.
        if (top || resultLayout.getOverScrollListView().getFooterViewsCount() <= 0) {
            return;
        }
        this.resultLayout.getOverScrollListView().setOnOverScrollListener(null);
        this.doSearch(false);
    }

    @Override
    public void onSelectedTabChanged(int index) {
        // An index past the end of the collection list is ignored.
        List<PoiTypesCollectionEntity> collectionEntityList = PoiTypesConfig.getInstance().getPostTypeCollections();
        if (index >= collectionEntityList.size()) {
            return;
        }
        if (this.typesTabListView != null) {
            this.typesTabListView.smoothScrollToPositionWithOffset(index, 0);
        }
        this.selectedTypeCollection = collectionEntityList.get(index);
        // resultAdapter is null only before initSearchResultView runs, so a tab change arriving
        // that early only records the selection.
        if (this.resultAdapter != null) {
            this.resetSearchCondition();
            this.doSearch(true);
        }
    }

    @Override
    public void onHelpClicked() {
        this.startAssistantChat();
    }

    @Override
    public void onSearchBtnClicked() {
        // The listener hears about the click even when a search is running.
        if (eventListener != null) {
            eventListener.onBriefPoiSearchViewTouched();
        }
        if (this.searching) {
            return;
        }
        // LATLNG opens the typed coordinates as a custom location, reported like a tapped list
        // item; NORMAL steps to NAME and NAME to ADDRESS, each restarting from page 1, but only
        // when the selected collection is is_all.
        if (this.keySearchMode == BasePoiSearchActivity.KeySearchMode.LATLNG) {
            LatLng point = CKUtil.formatStringToLatLng(this.keyword);
            if (point != null) {
                FeatureEntity featureEntity = FeatureEntity.CustomLocationPoiEntity((float) point.getLatitude(), (float) point.getLongitude(), null);
                // The entity is cached before it is reported to the listener.
                PoiManager.getInstance().cacheFeatureEntity(featureEntity);
                this.onListItemClicked(new BriefPoiEntity().formatFeatureEntity(featureEntity));
            }
        } else if (this.keySearchMode == BasePoiSearchActivity.KeySearchMode.NAME) {
            if (this.selectedTypeCollection == null || !this.selectedTypeCollection.is_all) {
                return;
            }
            this.setSearchMode(BasePoiSearchActivity.KeySearchMode.ADDRESS);
            this.page = 1;
            this.hasMore = false;
            this.doSearch(true);
        } else if (this.keySearchMode == BasePoiSearchActivity.KeySearchMode.NORMAL) {
            if (this.selectedTypeCollection == null || !this.selectedTypeCollection.is_all) {
                return;
            }
            this.setSearchMode(BasePoiSearchActivity.KeySearchMode.NAME);
            this.page = 1;
            this.hasMore = false;
            this.doSearch(true);
        }
    }

    @Override
    public void onListItemClicked(Object clickedItem) {
        if (this.eventListener != null) {
            this.eventListener.onBriefPoiItemClicked((BriefPoiEntity) clickedItem);
        }
    }

    @Override
    public void onListScrolled() {
    }

    @Override
    public void onQuestionBntClicked() {
    }

    @Override
    public void swipeToLeft() {
        // Swipes change tabs only in NORMAL mode, where tabs can be visible.
        if (this.typeTabAdapter == null || this.keySearchMode != BasePoiSearchActivity.KeySearchMode.NORMAL) {
            return;
        }
        this.typeTabAdapter.selectNextItem();
    }

    @Override
    public void swipeToRight() {
        if (this.typeTabAdapter == null || this.keySearchMode != BasePoiSearchActivity.KeySearchMode.NORMAL) {
            return;
        }
        this.typeTabAdapter.selectPreItem();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Renewing the timestamp makes responses arriving after detach be ignored.
        this.requestTimestamp = SystemClock.elapsedRealtimeNanos();
        super.onDetachedFromWindow();
    }

    /**
     * Implemented by the host to receive the picked POI and each touch on the lists, plus each
     * search button click.
     */
    public interface OnBriefPoiSearchListener {
        void onBriefPoiItemClicked(BriefPoiEntity item);

        void onBriefPoiSearchViewTouched();
    }
}
