/*
 * Shows a region-by-region content browser with three parts: a row of region tabs, a row of
 * content tabs for the selected region, and a ViewPager whose pages are filled by paged network
 * requests. Choosing a region runs refreshTabsData, which either reuses that region's cached tabs
 * result or fetches it through SurfApi, and then refreshTabsView fills the tab row and the pager.
 * Choosing a content tab runs refreshSurfData, which either shows the cached TabViewStatusEntity
 * or requests the first page. Nearly every handler reads regionTabs.get(selectedRegionIndex), so
 * the static index must stay inside the static list. Network callbacks are tagged with a region or
 * a request key, and they update the cache even when the view has moved on.
 */
package com.garmetro.map.view.surf;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.garmetro.map.R;
import com.garmetro.map.adapter.RegionTabAdapter;
import com.garmetro.map.adapter.SurfTabsAdapter;
import com.garmetro.map.adapter.SurfTabsPagerAdapter;
import com.garmetro.map.entity.RegionEntity;
import com.garmetro.map.entity.SurfResultBaseEntity;
import com.garmetro.map.entity.posts.PostsResultEntity;
import com.garmetro.map.entity.surf.RegionTabEntity;
import com.garmetro.map.entity.surf.SurfDataRequestKeyEntity;
import com.garmetro.map.entity.surf.SurfTabsResultEntity;
import com.garmetro.map.entity.surf.SurfTopicsResultEntity;
import com.garmetro.map.entity.surf.SurfVideosResultEntity;
import com.garmetro.map.entity.surf.TabViewStatusEntity;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.manager.RegionManager;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.SurfApi;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.AnimatorUtil;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.webkit.LinearSmoothScrollerSimpleRecyclerView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

/**
 * One object is the listener for the pager, the tab adapter, the empty view and each page cell, so
 * every user event flows through the methods below.
 */
public class SurfView extends RelativeLayout implements ViewPager.OnPageChangeListener, SurfTabsAdapter.OnSelectedTabChangedListener, SurfEmptyView.EmptyViewListener, SurfViewPageCellView.EventListener, SurfViewPageCellView.ScrollListener {
    /**
     * Static, so it is shared by every instance. It holds one entry per selected region in display
     * order, and each entry caches its tabs result, its selected tab position and the page state
     * of each tab.
     */
    public static List<RegionTabEntity> regionTabs;
    /**
     * Index into regionTabs. It is assigned only in onSelectedRegionTabChanged(int), after that
     * method checks the index against the adapter's data size.
     */
    public static int selectedRegionIndex;
    /**
     * Static count of successful, current content responses, kept across all instances and used
     * only for analytics.
     */
    private static int worldContentBrowseCount;
    private View moreOptionButton;
    private TextView regionNameView;
    private LinearSmoothScrollerSimpleRecyclerView regionTabsListView;
    private RegionTabAdapter regionTabAdapter;
    private LinearSmoothScrollerSimpleRecyclerView tabsListView;
    private SurfTabsAdapter tabsAdapter;
    private ViewPager viewPager;
    private SurfTabsPagerAdapter pageAdapter;
    private SurfEmptyView emptyView;
    private SurfViewEventListener eventListener;
    private SurfPushPostBnt pushPostButton;
    private View tabRefreshContainer;
    private View tvRefreshTabsView;
    private View taRefreshTabsView;
    /**
     * Created on the first refresh-tabs click and reused afterwards. It is stopped only when a
     * current content request succeeds or fails.
     */
    private ObjectAnimator loadingAnimator;

    public SurfView(Context context) {
        this(context, null);
    }

    public SurfView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * init runs after inflation because every findViewById in initView needs the inflated layout.
     */
    public SurfView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_surf_view, this);
        init();
    }

    private void init() {
        initView();
        // setAction must come after initView, because it registers listeners on views and adapters
        // that initView creates.
        setAction();
    }

    private void initView() {
        emptyView = findViewById(R.id.surfEmptyView);
        // The button is created in code and added after inflation, so it sits above the inflated
        // children. The cast works because addView gives it RelativeLayout params.
        pushPostButton = new SurfPushPostBnt(getContext());
        addView(pushPostButton);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pushPostButton.getLayoutParams();
        params.width = getResources().getDimensionPixelSize(R.dimen.push_post_bnt_width);
        params.height = getResources().getDimensionPixelSize(R.dimen.push_post_bnt_height);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
        pushPostButton.setLayoutParams(params);

        // The pager and tab views are set up before the region tabs, because initRegionTabsView
        // ends by selecting a region. That selection calls refreshTabsData, which uses emptyView,
        // viewPager, tabsListView and tabRefreshContainer.
        initViewPager();
        initTabsView();
        initRegionTabsView();
    }

    private void initRegionTabsView() {
        List<RegionEntity> selectedRegionList = RegionManager.getInstance().getSelectedRegionList(true);
        regionTabs = new ArrayList<>(selectedRegionList.size());
        for (RegionEntity each : selectedRegionList) {
            regionTabs.add(new RegionTabEntity(each));
        }
        moreOptionButton = findViewById(R.id.moreOptionBnt);
        regionTabsListView = findViewById(R.id.regionTabsListView);
        regionTabAdapter = new RegionTabAdapter();

        // The first region with isMapModeCity wins. Otherwise the final pass picks the first
        // map-mode-area index above 0, or 0. For example, [other, area, city] selects 2, and
        // [other, area, other] selects 1. With an empty list, the change handler below returns at
        // its size check.
        int selectedPos = 0;
        int maxCityIndex = 0;
        for (int i = 0; i < selectedRegionList.size(); i++) {
            RegionEntity regionEntity = selectedRegionList.get(i);
            if (regionEntity.isMapModeCity()) {
                selectedPos = i;
                break;
            }
            if (regionEntity.isMapModeArea() && maxCityIndex == 0) {
                maxCityIndex = i;
            }
            if (i == selectedRegionList.size() - 1) {
                selectedPos = maxCityIndex;
            }
        }

        regionTabAdapter.setData(selectedRegionList, selectedPos);
        regionTabsListView.setAdapter(regionTabAdapter);
        onSelectedRegionTabChanged(selectedPos);
    }

    private void initTabsView() {
        tabRefreshContainer = findViewById(R.id.tabRefreshContainer);
        tvRefreshTabsView = findViewById(R.id.tvRefreshTabs);
        taRefreshTabsView = findViewById(R.id.taRefreshTabs);
        regionNameView = findViewById(R.id.tvRegionName);
        tabsListView = findViewById(R.id.tabsListView);
        tabsAdapter = new SurfTabsAdapter();
        tabsListView.setAdapter(tabsAdapter);

        // A 6dp header and a 6dp footer pad both ends of the horizontal tab row. The header also
        // fills the row's height.
        tabsAdapter.addHeaderView(new TextView(getContext()));
        ViewGroup headerLayout = tabsAdapter.getHeaderLayout();
        ViewGroup.LayoutParams headerLayoutParams = headerLayout.getLayoutParams();
        headerLayoutParams.width = CKUtil.dip2px(6.0f);
        headerLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        headerLayout.setLayoutParams(headerLayoutParams);

        tabsAdapter.addFooterView(new View(getContext()));
        ViewGroup footerLayout = tabsAdapter.getFooterLayout();
        ViewGroup.LayoutParams footerLayoutParams = footerLayout.getLayoutParams();
        footerLayoutParams.width = CKUtil.dip2px(6.0f);
        footerLayout.setLayoutParams(footerLayoutParams);
    }

    private void initViewPager() {
        viewPager = findViewById(R.id.viewPager);
        // Keeps up to three pages on each side of the current one attached, so getCellView has
        // more live cells to find.
        viewPager.setOffscreenPageLimit(3);
        pageAdapter = new SurfTabsPagerAdapter(this);
        viewPager.setAdapter(pageAdapter);
    }

    private void setAction() {
        moreOptionButton.setOnClickListener(clickListener);
        taRefreshTabsView.setOnClickListener(clickListener);
        tvRefreshTabsView.setOnClickListener(clickListener);
        pushPostButton.setOnClickListener(clickListener);

        regionTabAdapter.setOnItemClickListener((adapter, view, position) -> {
            // refreshSelected updates the highlight using the tapped cell before the selection
            // logic runs.
            regionTabAdapter.refreshSelected(position, (RegionTabCellView) view);
            onSelectedRegionTabChanged(position);
        });
        tabsAdapter.setEventListener(this);
        viewPager.addOnPageChangeListener(this);
        emptyView.setEventListener(this);
    }

    public void setEventListener(SurfViewEventListener listener) {
        eventListener = listener;
    }

    private void setPostPushBntVisibility(int visibility) {
        pushPostButton.setVisibility(visibility);
    }


    /**
     * Re-syncs regionTabs with the manager's current selection, in the manager's order. Regions
     * that stay selected keep their existing entry, with its cached tabs and pages. New regions
     * get a fresh entry. The previously selected entry is found again by identity. If it was
     * removed, indexOf returns -1 and the index is clamped to 0. For example, if [A, B, C] with B
     * selected becomes [C, B], B is selected at position 1.
     */
    public void onRegionTabsChanged() {
        List<RegionEntity> selectedRegionList = RegionManager.getInstance().getSelectedRegionList(false);
        List<RegionTabEntity> removeItems = new ArrayList<>();
        // The selected entry is captured before the list changes. An out-of-range index gives
        // null, and that later turns into position 0.
        RegionTabEntity selectedTab = selectedRegionIndex < regionTabs.size() ? regionTabs.get(selectedRegionIndex) : null;
        for (RegionTabEntity each : regionTabs) {
            if (!selectedRegionList.contains(each.regionEntity)) {
                removeItems.add(each);
            }
        }
        regionTabs.removeAll(removeItems);

        List<RegionTabEntity> newRegionTabs = new ArrayList<>();
        for (RegionEntity eachEntity : selectedRegionList) {
            boolean isFound = false;
            for (RegionTabEntity each : regionTabs) {
                if (each.regionEntity.equals(eachEntity)) {
                    isFound = true;
                    newRegionTabs.add(each);
                    break;
                }
            }
            if (!isFound) {
                newRegionTabs.add(new RegionTabEntity(eachEntity));
            }
        }
        regionTabs = newRegionTabs;

        int selectedPos = regionTabs.indexOf(selectedTab);
        selectedPos = Math.max(selectedPos, 0);
        regionTabAdapter.setData(selectedRegionList, selectedPos);
        onSelectedRegionTabChanged(selectedPos);
    }

    /**
     * Returns early when the position is negative (for example, an indexOf miss from the overload
     * below), when the views are not built yet, or when the position is past the adapter data. The
     * push button is reset to visible here, and the tab and data code may hide it again. reload is
     * false, so any cached tabs are reused.
     */
    private void onSelectedRegionTabChanged(int position) {
        if (position < 0) {
            return;
        }

        if (regionTabsListView == null || regionTabAdapter == null) {
            return;
        }

        if (position >= regionTabAdapter.getData().size()) {
            return;
        }

        setPostPushBntVisibility(View.VISIBLE);
        selectedRegionIndex = position;
        if (regionTabsListView != null) {
            regionTabsListView.smoothScrollToPositionWithOffset(position, 1);
        }
        refreshTabsData(false);
    }

    public void onSelectedRegionTabChanged(RegionEntity regionEntity) {
        if (regionEntity == null) {
            return;
        }

        // If the entity is not in the adapter data, itemPos is -1 and the int overload returns
        // without changing the selection.
        int itemPos = regionTabAdapter.getData().indexOf(regionEntity);
        regionTabAdapter.refreshSelected(itemPos, null);
        regionTabAdapter.notifyDataSetChanged();
        onSelectedRegionTabChanged(itemPos);
    }

    private void refreshTabsData(boolean reload) {
        // The loading state shows and the tabs and pager hide before the cache check, so every
        // path starts from the same state.
        emptyView.setVisibility(View.VISIBLE);
        emptyView.refreshView(SurfEmptyView.Status.LOADING, true);
        viewPager.setVisibility(View.GONE);
        tabsListView.setVisibility(View.GONE);

        RegionTabEntity selectedRegion = regionTabs.get(selectedRegionIndex);
        tabRefreshContainer.setVisibility(selectedRegion.regionEntity.isRandom() ? View.VISIBLE : View.GONE);
        // The cache is used whenever a tabs result exists, unless this is a forced reload of a
        // random region. A reload of a non-random region with cached tabs still does not hit the
        // network.
        if ((!reload || !selectedRegion.regionEntity.isRandom()) && selectedRegion.tabsResultEntity != null) {
            refreshTabsView(selectedRegion);
            return;
        }

        // The callback is tagged with the region entity. isCurrentRegion compares that tag with
        // the currently selected region, so a late response cannot redraw a different region.
        SurfApi.getSurfTabs(selectedRegion.regionEntity.getAreaCode(), selectedRegion.regionEntity.getCityCode(), new ResultCallback<CKHTTPJsonResponse>(selectedRegion.regionEntity) {
            @Override
            public void onError(Request request, Exception e) {
                if (!isCurrentRegion()) {
                    return;
                }

                onRequestTabsDataFail();
            }

            @Override
            public void onResponse(CKHTTPJsonResponse response) {
                if (!response.isRespOK()) {
                    onRequestTabsDataFail();
                    return;
                }

                SurfTabsResultEntity surfResult = JSONObject.toJavaObject(response.data, SurfTabsResultEntity.class);
                // The result is stored on the entry matching the tag even when that region is no
                // longer selected, so a later visit finds it cached.
                for (RegionTabEntity tab : regionTabs) {
                    if (!tab.regionEntity.equals(tag)) {
                        continue;
                    }

                    tab.setTabsResultEntity(surfResult);
                    break;
                }

                if (isCurrentRegion()) {
                    refreshTabsView(selectedRegion);
                }
            }

            private boolean isCurrentRegion() {
                return tag != null && tag.equals(regionTabs.get(selectedRegionIndex).regionEntity);
            }
        });

    }

    /**
     * Clears the tab row and switches the empty view to its error state. Tapping reload there
     * calls refreshTabsData again.
     */
    private void onRequestTabsDataFail() {
        tabsAdapter.replaceData(new ArrayList<>(0));
        tabRefreshContainer.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        emptyView.refreshView(SurfEmptyView.Status.ERROR);
        viewPager.setVisibility(View.GONE);
    }

    /**
     * Requires a non-null tabsResultEntity. An empty or null tab list shows the EMPTY state and
     * hides the push button, and tabsListView stays hidden from refreshTabsData.
     */
    private void refreshTabsView(RegionTabEntity regionTab) {
        SurfTabsResultEntity tabsResult = regionTab.tabsResultEntity;
        if (tabsResult.tabs == null || tabsResult.tabs.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.refreshView(SurfEmptyView.Status.EMPTY, true);
            setPostPushBntVisibility(View.GONE);
            viewPager.setVisibility(View.GONE);
            return;
        }

        emptyView.setVisibility(View.GONE);
        tabsListView.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.VISIBLE);

        if (pageAdapter != null) {
            // The pager receives the region and the selected tab's type, with an empty string when
            // no tab is selected.
            pageAdapter.replaceData(regionTab, regionTab.getSelectedSurfTab() == null ? "" : regionTab.getSelectedSurfTab().type);
        }
        tabsAdapter.replaceData(tabsResult.tabs);
        if (regionTab.regionEntity.isRandom()) {
            tabRefreshContainer.setVisibility(View.VISIBLE);
            // The title is a fixed prefix followed by the region name in bold. The city name is
            // preferred, and the area name is used when the citycode is empty or its lookup
            // returns an empty name. The span runs from start to the end, so only the name is
            // bold.
            SpannableStringBuilder builder = new SpannableStringBuilder("漫游 · ");
            String regionName = TextUtils.isEmpty(tabsResult.citycode) ? "" : AreasManager.getCityName(tabsResult.citycode);
            regionName = TextUtils.isEmpty(regionName) ? AreasManager.getAreaName(tabsResult.areacode) : regionName;
            int start = builder.length();
            builder.append(regionName);
            builder.setSpan(new StyleSpan(Typeface.BOLD), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            regionNameView.setText(builder);
        } else {
            tabRefreshContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSelectedTabChanged(int tabIndex) {
        if (tabIndex < 0) {
            return;
        }

        if (tabsListView != null) {
            tabsListView.smoothScrollToPositionWithOffset(tabIndex, 0);
        }

        RegionTabEntity selectedRegion = regionTabs.get(selectedRegionIndex);
        selectedRegion.selectedTabPosition = tabIndex;

        viewPager.setCurrentItem(tabIndex, false);
        SurfViewPageCellView pageCellView = pageAdapter.getCellView(selectedRegion.selectedTabPosition);
        if (pageCellView != null) {
            pageCellView.setEventListener(this);
            pageCellView.setOnScrolledListener(this);
            pageCellView.onSelectedTabChanged(selectedRegion.getSelectedSurfTab() == null ? "" : selectedRegion.getSelectedSurfTab().type);
        }
        refreshSurfData();
    }

    private void refreshSurfData() {
        RegionTabEntity selectedRegion = regionTabs.get(selectedRegionIndex);
        if (selectedRegion.getSelectedSurfTab() == null) {
            return;
        }

        TabViewStatusEntity tabViewStatus = selectedRegion.getSelectedTabViewStatus();
        if (tabViewStatus == null) {
            return;
        }

        // An empty cache that may still have data triggers a first-page request. An empty cache
        // with hasMore false is shown as it is, below.
        if (tabViewStatus.isEmpty() && tabViewStatus.hasMore) {
            requestSurfDataFromService(true);
            return;
        }

        SurfViewPageCellView pageCellView = pageAdapter.getCellView(selectedRegion.selectedTabPosition);
        if (pageCellView != null) {
            String tabType = selectedRegion.getSelectedSurfTab().type;
            // An empty tab type counts as the posts tab. The push button is hidden only when a
            // posts tab has no items.
            boolean isPostTab = (TextUtils.isEmpty(tabType) || tabType.equals("posts"));
            setPostPushBntVisibility(tabViewStatus.dataList.isEmpty() && isPostTab ? View.GONE : View.VISIBLE);
            pageCellView.replaceViewStatus(tabViewStatus);
        }
    }

    /**
     * Builds the request key. A reload asks for page 1; otherwise the next page after
     * lastRequestPage is requested, so lastRequestPage 2 gives page 3. A key equal to the one
     * already in flight is dropped. If a different request for this tab is still loading, the cell
     * is told its request was ignored.
     */
    private void requestSurfDataFromService(boolean reload) {
        RegionTabEntity selectedRegion = regionTabs.get(selectedRegionIndex);
        TabViewStatusEntity tabViewStatus = selectedRegion.getSelectedTabViewStatus();
        if (tabViewStatus == null) {
            return;
        }

        RegionEntity regionEntity = selectedRegion.regionEntity;
        SurfTabsResultEntity.SurfTabEntity tabEntity = selectedRegion.getSelectedSurfTab();
        if (tabEntity == null) {
            return;
        }
        SurfDataRequestKeyEntity requestKeyEntity = null;
        if (reload) {
            requestKeyEntity = new SurfDataRequestKeyEntity(regionEntity, tabEntity, 1);
        } else {
            requestKeyEntity = new SurfDataRequestKeyEntity(regionEntity, tabEntity, tabViewStatus.lastRequestPage + 1);
        }
        if (requestKeyEntity.equals(tabViewStatus.requestKey)) {
            return;
        }

        if (tabViewStatus.status == TabViewStatusEntity.RequestStatus.LOADING) {
            SurfViewPageCellView pageCellView = pageAdapter.getCellView(selectedRegion.selectedTabPosition);
            if (pageCellView != null) {
                pageCellView.onRequestBeIgnored();
            }
            return;
        }
        // The key and the LOADING status are set before dispatch. The callbacks match on this key
        // and clear it when they finish.
        tabViewStatus.requestKey = requestKeyEntity;
        tabViewStatus.status = TabViewStatusEntity.RequestStatus.LOADING;
        // For a random region, the codes come from the tabs result the server returned rather than
        // from the region entity itself.
        String areacode = regionEntity.isRandom() ? selectedRegion.tabsResultEntity.areacode : regionEntity.getAreaCode();
        String citycode = regionEntity.isRandom() ? selectedRegion.tabsResultEntity.citycode : regionEntity.getCityCode();
        int pageValue = requestKeyEntity.page;
        switch (TextUtils.isEmpty(requestKeyEntity.tabEntity.type) ? "posts" : requestKeyEntity.tabEntity.type) {
            case "posts":
                SurfApi.getSurfPosts(areacode, citycode, pageValue, getCallBack(requestKeyEntity));
                break;
            case "videos":
                SurfApi.getSurfVideos(areacode, citycode, pageValue, getCallBack(requestKeyEntity));
                break;
            case "more_topics":
                SurfApi.getMoreTopics(areacode, citycode, pageValue, getCallBack(requestKeyEntity));
                break;
            case "hot_topics":
                SurfApi.getHotSurfTopics(areacode, citycode, pageValue, getCallBack(requestKeyEntity));
                break;
            case "topic":
                SurfApi.getTopicsPosts(areacode, citycode, requestKeyEntity.tabEntity.name, pageValue, getCallBack(requestKeyEntity));
                break;
        }
    }

    /**
     * The callback is tagged with its request key. getTabViewStatus finds the cached state by
     * region and tab, so a response still updates the right cache after the user switches region
     * or tab.
     */
    private ResultCallback getCallBack(SurfDataRequestKeyEntity requestKeyEntity) {
        return new ResultCallback<CKHTTPJsonResponse>(requestKeyEntity) {
            @Override
            public void onError(Request request, Exception e) {
                SurfDataRequestKeyEntity requestKeyEntity = (SurfDataRequestKeyEntity) tag;
                TabViewStatusEntity tabViewStatus = getTabViewStatus(requestKeyEntity);
                if (tabViewStatus == null) {
                    return;
                }
                // isCurrentRequest is read before requestKey is cleared, because after clearing
                // the tag could never equal the stored key.
                boolean isCurrentRequest = isCurrentRequest();
                tabViewStatus.status = TabViewStatusEntity.RequestStatus.ERROR;
                tabViewStatus.requestKey = null;
                if (!isCurrentRequest) {
                    return;
                }

                AnimatorUtil.stopAnimator(loadingAnimator);
                RegionTabEntity selectedRegion = regionTabs.get(selectedRegionIndex);
                SurfViewPageCellView pageCellView = pageAdapter.getCellView(selectedRegion.selectedTabPosition);
                if (pageCellView != null) {
                    pageCellView.onFail(tabViewStatus);
                }
            }

            @Override
            public void onResponse(CKHTTPJsonResponse response) {
                SurfDataRequestKeyEntity requestKeyEntity = (SurfDataRequestKeyEntity) tag;
                TabViewStatusEntity tabViewStatus = getTabViewStatus(requestKeyEntity);
                if (tabViewStatus == null) {
                    return;
                }
                boolean isCurrentRequest = isCurrentRequest();
                tabViewStatus.status = TabViewStatusEntity.RequestStatus.SUCCESS;
                tabViewStatus.requestKey = null;
                if (!isCurrentRequest) {
                    return;
                }

                AnimatorUtil.stopAnimator(loadingAnimator);
                RegionTabEntity selectedRegion = regionTabs.get(selectedRegionIndex);
                SurfViewPageCellView pageCellView = pageAdapter.getCellView(selectedRegion.selectedTabPosition);
                // A non-OK response overrides the SUCCESS status set above with ERROR, and the
                // cell shows the failure.
                if (!response.isRespOK()) {
                    tabViewStatus.status = TabViewStatusEntity.RequestStatus.ERROR;
                    if (pageCellView != null) {
                        pageCellView.onFail(tabViewStatus);
                    }
                    return;
                }

                onWorldContentBrowseSucceed();
                SurfResultBaseEntity surfResult = null;
                // Each result type copies its own list into the shared data field, so the code
                // below handles every type the same way. Posts and topic share PostsResultEntity,
                // and hot and more topics share the topics result.
                switch (TextUtils.isEmpty(requestKeyEntity.tabEntity.type) ? "posts" : requestKeyEntity.tabEntity.type) {
                    case "posts":
                    case "topic":
                        PostsResultEntity postsResult = JSONObject.toJavaObject(response.data, PostsResultEntity.class);
                        postsResult.data = postsResult.posts;
                        surfResult = postsResult;
                        break;
                    case "videos":
                        SurfVideosResultEntity videosResult = JSONObject.toJavaObject(response.data, SurfVideosResultEntity.class);
                        videosResult.data = videosResult.videos;
                        surfResult = videosResult;
                        break;
                    case "hot_topics":
                    case "more_topics":
                        SurfTopicsResultEntity topicsResult = JSONObject.toJavaObject(response.data, SurfTopicsResultEntity.class);
                        topicsResult.data = topicsResult.topics;
                        surfResult = topicsResult;
                        break;
                }
                if (surfResult == null) {
                    return;
                }

                // A page-1 response over existing items clears them first, so pull-down refresh
                // and reload replace the list instead of appending to it.
                if (!tabViewStatus.dataList.isEmpty() && surfResult.page == 1) {
                    tabViewStatus.clear();
                }

                tabViewStatus.hasMore = surfResult.has_more;
                tabViewStatus.canResurf = surfResult.can_resurf;
                tabViewStatus.lastRequestPage = surfResult.page;
                tabViewStatus.dataList.addAll(surfResult.data);
                if (pageCellView != null) {
                    String selectedTabType = selectedRegion.getSelectedSurfTab().type;
                    boolean isPostTab = (TextUtils.isEmpty(selectedTabType) || selectedTabType.equals("posts"));
                    setPostPushBntVisibility(tabViewStatus.isEmpty() && isPostTab ? View.GONE : View.VISIBLE);
                    // Page 1 hands the cell the whole state. Later pages pass only the new items
                    // to be appended.
                    if (tabViewStatus.lastRequestPage == 1) {
                        pageCellView.replaceViewStatus(tabViewStatus);
                    } else {
                        pageCellView.addData(surfResult.data, surfResult.has_more, surfResult.can_resurf);
                    }
                }
            }

            private boolean isCurrentRequest() {
                TabViewStatusEntity tabViewStatus = regionTabs.get(selectedRegionIndex).getSelectedTabViewStatus();
                return tag != null && tabViewStatus != null && tag.equals(tabViewStatus.requestKey);
            }
        };
    }

    // 第 1 到 5、10、20、30 次成功加载内容时上报此事件。
    private void onWorldContentBrowseSucceed() {
        worldContentBrowseCount++;
        // For example, the third success sends funnel_world_content_browse_page_3, and the seventh
        // sends nothing.
        if (worldContentBrowseCount <= 5 && worldContentBrowseCount > 0 || worldContentBrowseCount == 10 || worldContentBrowseCount == 20 || worldContentBrowseCount == 30) {
            Analytics.onEvent(String.format("funnel_world_content_browse_page_%s", worldContentBrowseCount));
        }
    }

    /**
     * Returns null when the region has left regionTabs (for example after onRegionTabsChanged) or
     * when the tab has no cached state. The callbacks then discard the response.
     */
    private TabViewStatusEntity getTabViewStatus(SurfDataRequestKeyEntity requestKeyEntity) {
        RegionTabEntity target = null;
        for (RegionTabEntity each : regionTabs) {
            if (each.regionEntity.equals(requestKeyEntity.regionEntity)) {
                target = each;
                break;
            }
        }

        if (target == null) {
            return null;
        }

        for (TabViewStatusEntity each : target.cacheTabPageStatus) {
            if (each.tabEntity.equals(requestKeyEntity.tabEntity)) {
                return each;
            }
        }

        return null;
    }

    @Override
    public void onEmptyViewPushPostBntClicked() {
        onPushPostBntClicked();
    }

    @Override
    public void onEmptyViewReload() {
        // Retries with reload false. After a tabs failure nothing was cached, so this fetches
        // again.
        refreshTabsData(false);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // A swipe in the pager moves the tab adapter's selection to match.
        tabsAdapter.onSelectedItemChanged(position);
    }

    /**
     * The push button is matched by reference because it is created in code, while the other
     * buttons are matched by layout id.
     */
    private SingleClickListener clickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            if (view == pushPostButton && eventListener != null) {
                eventListener.onPushPostBntClicked();
                return;
            }

            switch (view.getId()) {
                case R.id.taRefreshTabs:
                case R.id.tvRefreshTabs:
                    // The animator is created once, on the first click, for the refresh view with
                    // the value 500, and then reused.
                    if (loadingAnimator == null) {
                        loadingAnimator = AnimatorUtil.getLoadingAnimator(taRefreshTabsView, 500);
                    }
                    AnimatorUtil.startAnimator(loadingAnimator);
                    // reload true forces a new tabs fetch when the selected region is random.
                    refreshTabsData(true);
                    break;
                case R.id.moreOptionBnt:
                    if (eventListener != null) {
                        eventListener.onMoreOptionBntClicked();
                    }
                    break;
            }
        }
    };

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onScrolled(int distanceY) {

    }

    @Override
    public void onDropDownRefresh() {
        // Pull-down refresh restarts the current tab at page 1.
        requestSurfDataFromService(true);
    }

    @Override
    public void loadMore() {
        // Asks for the page after lastRequestPage. The duplicate and loading guards in
        // requestSurfDataFromService stop repeated calls while a request is in flight.
        requestSurfDataFromService(false);
    }

    @Override
    public void reload() {
        requestSurfDataFromService(true);
    }

    /**
     * Saves the page's scroll position on the cached status, the same object later passed to
     * replaceViewStatus when the tab is shown again.
     */
    @Override
    public void onScrollStateChanged(int firstVisibleItem, int firstVisibleItemOffset) {
        RegionTabEntity selectedRegion = regionTabs.get(selectedRegionIndex);
        TabViewStatusEntity cacheStatus = selectedRegion.getSelectedTabViewStatus();
        if (cacheStatus == null) {
            return;
        }
        cacheStatus.firstVisibleItem = firstVisibleItem;
        cacheStatus.firstVisibleItemOffset = firstVisibleItemOffset;
    }

    @Override
    public void onPushPostBntClicked() {
        if (eventListener == null) {
            return;
        }
        eventListener.onPushPostBntClicked();
    }

    /**
     * Implemented by the host to handle the more-options click and the push-post click, whether
     * they come from the floating button or the empty view.
     */
    public interface SurfViewEventListener {
        void onMoreOptionBntClicked();

        void onPushPostBntClicked();
    }
}
