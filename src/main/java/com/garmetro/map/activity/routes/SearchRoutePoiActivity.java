/*
 * Lets the user choose a start or end point for a route, by typing a keyword, picking a history or
 * favorite record, using the current location, or placing a point on a map, and then returns that
 * point to the caller as the activity result. Typing resets the paging state and starts a search
 * through PoiSearchManager. Results arrive in callbacks that are ignored unless their tag still
 * equals lastActionNanos, so every user action that refreshes that timestamp makes older responses
 * stale. A NORMAL search can be widened to NAME and then to ADDRESS mode, and the back key steps
 * back through those modes before the activity closes. Paging state is shared across doSearch, the
 * callbacks and the load-more footer.
 */
package com.garmetro.map.activity.routes;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.garmetro.map.R;
import com.garmetro.map.activity.BasePoiSearchActivity;
import com.garmetro.map.adapter.FragmentTitlePagerAdapter;
import com.garmetro.map.adapter.PoiForRouteAdapter;
import com.garmetro.map.adapter.SearchTypeTabAdapter;
import com.garmetro.map.cache.PoiManager;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.PoiTypesCollectionEntity;
import com.garmetro.map.fragment.FavoriteRecordFragment;
import com.garmetro.map.fragment.LocationPickerFragment;
import com.garmetro.map.fragment.PoiLocationConfirmFragment;
import com.garmetro.map.fragment.PoiRouteHistoryFragment;
import com.garmetro.map.fragment.RecordListFragment;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.manager.LocationToCityManager;
import com.garmetro.map.manager.MainMapStatusManager;
import com.garmetro.map.manager.PoiSearchManager;
import com.garmetro.map.manager.data.RecordManager;
import com.garmetro.map.manager.data.RecordType;
import com.garmetro.map.network.BaseRequest;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.SearchRequest;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.LocationMonitor;
import com.garmetro.map.utils.PoiTypesConfig;
import com.garmetro.map.view.InputKeySearchResultEmptyView;
import com.garmetro.map.view.KeySearchResultEmptyView;
import com.garmetro.map.view.KeySearchResultTipsView;
import com.garmetro.map.view.ListViewWithPlaceHolderLayout;
import com.garmetro.map.view.OverScrollListView;
import com.garmetro.map.view.TextAwesome;
import com.garmetro.map.view.webkit.LinearSmoothScrollerSimpleRecyclerView;
import com.google.android.material.tabs.TabLayout;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Request;

public class SearchRoutePoiActivity extends BasePoiSearchActivity implements View.OnClickListener, SearchTypeTabAdapter.OnSelectedTabChangedListener, PoiForRouteAdapter.ConfirmLocationListener, LocationPickerFragment.PickLocationListener, PoiLocationConfirmFragment.PickerListener, RecordListFragment.RecordItemClickListener, InputKeySearchResultEmptyView.OnSearchBtnClickListener, KeySearchResultTipsView.TipsEventListener, ListViewWithPlaceHolderLayout.ListEventListener, ListViewWithPlaceHolderLayout.SwipeEventListener, OverScrollListView.OnOverScrollListener, TabLayout.OnTabSelectedListener {
    /**
     * Both lists follow the same order, history first and then favorites, so the pager's titles
     * line up with its fragments.
     */
    private ArrayList<RecordListFragment> recordFragments = new ArrayList<>(2);
    private ArrayList<String> recordTitles = new ArrayList<>(2);
    private FavoriteRecordFragment favoriteFragment = new FavoriteRecordFragment();
    private PoiRouteHistoryFragment historyFragment = new PoiRouteHistoryFragment();
    View editRightContainer;
    private TabLayout tabLayout;
    private LinearLayout recordLayout;
    private TextAwesome backButton;
    private View clearButton, myLocationButton, locationPickerButton, buttonContainer;
    /**
     * Which route end is being chosen, read from the "start_or_end" extra: 0 is the start and 1 is
     * the end. The value is sent back unchanged with the result.
     */
    private int pointType = 0;
    private RelativeLayout searchInputLayout;

    // poi for route
    private ListViewWithPlaceHolderLayout resultListLayout;

    private TextView loadMoreFooter;
    private ProgressBar progressBar;
    PoiForRouteAdapter resultAdapter;
    private KeySearchResultTipsView searchResultTipsView;

    // brief search result
    private SearchTypeTabAdapter typeTabAdapter;
    private View poiSearchTypesTabContainer, placeHolderView, keySearchResultContainer;
    private TextView emptyHintText;
    private KeySearchResultEmptyView briefEmptyView;
    private LinearSmoothScrollerSimpleRecyclerView typeTabListView;

    /**
     * Type filter chosen in the tab strip. While it is null, NORMAL searches send no type key, and
     * onSearchBtnClicked will not widen the search.
     */
    private PoiTypesCollectionEntity selectedTypeCollection;
    /**
     * searchInProgress makes onSearchBtnClicked ignore presses while a request is out.
     * hasMoreResults is the last response's hasMore flag, and it is the only thing that lets
     * doSearch(false) load another page.
     */
    private boolean searchInProgress, hasMoreResults;
    private String searchKeyword;

    /**
     * Page to request next. It is reset to 1 on every new search and moves to page + 1 only after
     * a successful page that reports more results.
     */
    private int nextPage = 1;
    /**
     * Stamp of the latest user action. Each search callback captures it, and any later update
     * makes earlier callbacks discard their results.
     */
    long lastActionNanos;

    /**
     * Hides the keyboard on any touch, but returns false so the touched view still handles the
     * event itself.
     */
    private View.OnTouchListener hideKeyboardOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            hideKeyboard(searchEditText);
            return false;
        }
    };

    @Override
    public void onInternalCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_search_route_poi);

        initRecordTitles();
        initRecordFragments();
        initViews();
        bindListeners();
    }

    @Override
    public final void onInternalDestroy() {
        // Refreshing the stamp before cancelling means any callback that still arrives fails
        // isCurrentRequest and leaves the views alone.
        lastActionNanos = SystemClock.elapsedRealtimeNanos();
        unbindListeners();
        PoiSearchManager.getInstance().removeSearchCallback(this);
        BaseRequest.cancelRequests(this);
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    /**
     * Tab titles for the record pager, in the same order as recordFragments.
     */
    private void initRecordTitles() {
        recordTitles.add("\u5386\u53f2\u8bb0\u5f55");
        recordTitles.add("\u6536\u85cf\u7684\u70b9");
    }

    private void initRecordFragments() {
        favoriteFragment.setOnRecordItemClickedListener(this);
        historyFragment.setOnRecordItemClickedListener(this);

        recordFragments.add(historyFragment);
        recordFragments.add(favoriteFragment);
    }

    /**
     * Wires the record pager, the buttons and the search box, and sets the hint from pointType.
     * Values other than 0 or 1 keep the layout's own hint.
     */
    private void initViews() {
        ViewPager viewPager = findViewById(R.id.vp_viewpager);
        tabLayout = findViewById(R.id.tabLayout);
        viewPager.setAdapter(new FragmentTitlePagerAdapter(getSupportFragmentManager(), recordFragments, recordTitles));
        tabLayout.setupWithViewPager(viewPager);

        buttonContainer = findViewById(R.id.bntContainer);
        myLocationButton = findViewById(R.id.awesomeButtonMyLocation);
        locationPickerButton = findViewById(R.id.awesomeButtonLocationPicker);
        myLocationButton.setOnClickListener(this);
        locationPickerButton.setOnClickListener(this);

        searchInputLayout = (RelativeLayout) findViewById(R.id.rl_searchbox_search_input);
        backButton = (TextAwesome) findViewById(R.id.iv_back);
        clearButton = findViewById(R.id.iv_searchbox_search_clean);
        editRightContainer = findViewById(R.id.ll_edit_right);
        searchEditText = (EditText) findViewById(R.id.edittext_searchbox_search_input);
        recordLayout = (LinearLayout) findViewById(R.id.ll_record);

        pointType = getIntent().getIntExtra("start_or_end", 0);
        if (pointType == 0) {
            searchEditText.setHint(R.string.activity_route_hint_start_point);
        } else if (pointType == 1) {
            searchEditText.setHint(R.string.activity_route_hint_end_point);
        }

        initSearchViews();

        initAssistantHud();
        initTypeTabs();

        showKeyboard(searchEditText);
        setSearchMode(KeySearchMode.NORMAL);
    }

    /**
     * Builds the load-more footer and the empty placeholder, attaches the result adapter, and
     * makes scrolling or touching the results area hide the keyboard.
     */
    private void initSearchViews() {
        progressBar = findViewById(R.id.progress_bar);
        loadMoreFooter = new TextView(this);
        loadMoreFooter.setGravity(Gravity.CENTER);
        loadMoreFooter.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        loadMoreFooter.setPadding(0, 30, 0, 30);
        loadMoreFooter.setText(R.string.load_more);

        keySearchResultContainer = findViewById(R.id.keySearchResultContainer);
        searchResultTipsView = (KeySearchResultTipsView) findViewById(R.id.keySearchResultTipsView);

        placeHolderView = View.inflate(SearchRoutePoiActivity.this, R.layout.view_poi_brief_sesarch_empty, null);
        emptyHintText = (TextView) placeHolderView.findViewById(R.id.tvTypeCollEmpty);
        briefEmptyView = (KeySearchResultEmptyView) placeHolderView.findViewById(R.id.briefPoiSearchResultEmptyView);

        resultListLayout = (ListViewWithPlaceHolderLayout) findViewById(R.id.poi_search_for_route_list);
        resultListLayout.setPlaceHolderView(placeHolderView);

        // Must follow setPlaceHolderView, because a view inflated with a null parent has no layout
        // params until it is added to a parent.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) placeHolderView.getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        placeHolderView.setLayoutParams(params);

        resultListLayout.getOverScrollListView().addFooterView(loadMoreFooter);
        resultAdapter = new PoiForRouteAdapter(this, this);
        resultListLayout.getOverScrollListView().setAdapter(resultAdapter);

        keySearchResultContainer.setOnTouchListener(hideKeyboardOnTouch);
        resultListLayout.getOverScrollListView().setOnTouchListener(hideKeyboardOnTouch);
        placeHolderView.setOnTouchListener(hideKeyboardOnTouch);
    }

    @SuppressWarnings("unchecked")
    private void initTypeTabs() {
        poiSearchTypesTabContainer = findViewById(R.id.poiSearchTypesTabContainer);
        typeTabListView = (LinearSmoothScrollerSimpleRecyclerView) findViewById(R.id.poiSearchTabListView);
        List<PoiTypesCollectionEntity> routeCollectionsEntities = PoiTypesConfig.getInstance().getRouteCollectionsEntities();
        List<String> names = new ArrayList<>(routeCollectionsEntities.size());
        for (PoiTypesCollectionEntity entity : routeCollectionsEntities) {
            names.add(entity.name);
        }

        typeTabAdapter = new SearchTypeTabAdapter();
        typeTabAdapter.setEventListener(this);

        // An empty 8dp-wide header, and a matching footer below, pad both ends of the tab strip.
        typeTabAdapter.addHeaderView(new TextView(this));
        ViewGroup headerLayout = typeTabAdapter.getHeaderLayout();

        ViewGroup.LayoutParams layoutParams = headerLayout.getLayoutParams();
        layoutParams.width = CKUtil.dip2px(8);
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        headerLayout.setLayoutParams(layoutParams);

        typeTabAdapter.addFooterView(new TextView(this));
        ViewGroup footerLayout = typeTabAdapter.getFooterLayout();

        ViewGroup.LayoutParams layoutParams2 = footerLayout.getLayoutParams();

        layoutParams2.width = CKUtil.dip2px(8);
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        footerLayout.setLayoutParams(layoutParams2);

        typeTabListView.setAdapter(typeTabAdapter);

        typeTabAdapter.replaceData(names);
        typeTabListView.setOnTouchListener(hideKeyboardOnTouch);

        // With no collections configured, the strip is hidden from the start.
        poiSearchTypesTabContainer.setVisibility(names.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void bindListeners() {
        tabLayout.addOnTabSelectedListener(this);
        resultListLayout.setEventListener(this);
        resultListLayout.setSwipeEventListener(this);
        // The footer loads the next page. doSearch(false) returns at once when the last response
        // reported no more results.
        loadMoreFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSearch(false);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refreshing the stamp drops any pending response. Setting empty text then runs
                // the text watcher, which sees no keyword and returns to the record view.
                lastActionNanos = SystemClock.elapsedRealtimeNanos();
                searchEditText.setText("");
            }
        });
        briefEmptyView.setEventListener(this);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // For the search key: a blank keyword shows a toast, and an empty result list runs
                // the same step as the empty view's search button. Any other case returns false so
                // the default editor handling applies.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String keyword = searchEditText.getText().toString().trim();
                    if (TextUtils.isEmpty(keyword)) {
                        Toast.makeText(SearchRoutePoiActivity.this, R.string.search_content_null, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    if (resultAdapter.isEmpty()) {
                        onSearchBtnClicked();
                        return true;
                    }
                }
                return false;
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Every edit starts over. resetSearch picks LATLNG or NORMAL mode from the text, then
            // LATLNG just shows the results panel, while other modes send a fresh page-1 search.
            public void afterTextChanged(Editable s) {
                String keyword = searchEditText.getText().toString().trim();
                editRightContainer.setVisibility(TextUtils.isEmpty(keyword) ? View.GONE : View.VISIBLE);
                resetSearch();
                if (searchMode == KeySearchMode.LATLNG) {
                    showSearchResults(true);
                } else {
                    doSearch(true);
                }
            }
        });

        searchInputLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showKeyboard(searchEditText);
            }
        });
        searchResultTipsView.setEventListener(this);
        assistantHud.setOnClickListener(this);
        searchEditText.setOnClickListener(this);
    }

    private void unbindListeners() {
        tabLayout.removeOnTabSelectedListener(this);
        resultListLayout.getOverScrollListView().setOnOverScrollListener(null);
        resultListLayout.setSwipeEventListener(null);
        resultListLayout.setEventListener(null);
        loadMoreFooter.setOnClickListener(null);
        backButton.setOnClickListener(null);
        clearButton.setOnClickListener(null);
        searchInputLayout.setOnClickListener(null);
    }

    /**
     * Records the chosen feature with the RecordManager for the given type, except for the
     * current-location entity, and then returns it. A null feature does nothing.
     */
    private void addAndReturn(FeatureEntity feature, RecordType<FeatureEntity> type) {
        if (feature == null)
            return;

        if (!feature.isMyLocation()) {
            RecordManager manager = RecordManager.getManagerForType(type);
            manager.add(feature);
        }

        returnResult(feature);
    }

    /**
     * Reuses the launching intent, so its original extras go back along with the point type and
     * the chosen feature.
     */
    private void returnResult(FeatureEntity feature) {
        Intent intent = getIntent();
        intent.putExtra("start_or_end", pointType);
        intent.putExtra("feature_entry", feature);
        setResult(RESULT_OK, intent);
        finish();
        CKUtil.recordActionEvent(feature, "searched_for_route");
    }

    private void removeLoadMoreFooter() {
        disableLoadMore(true);
    }

    /**
     * Disables the footer and detaches the over-scroll listener, so neither can ask for another
     * page. With removeFooter false the footer stays visible but inactive while a request is
     * running.
     */
    private void disableLoadMore(boolean removeFooter) {
        OverScrollListView listView = resultListLayout.getOverScrollListView();
        loadMoreFooter.setEnabled(false);
        if (removeFooter && listView.getFooterViewsCount() > 0) {
            listView.removeFooterView(loadMoreFooter);
        }
        listView.setOnOverScrollListener(null);
    }

    /**
     * Undoes disableLoadMore. The footer is added only if none is present, so repeated calls never
     * add it twice.
     */
    private void enableLoadMore() {
        OverScrollListView listView = resultListLayout.getOverScrollListView();
        loadMoreFooter.setEnabled(true);
        if (listView.getFooterViewsCount() == 0) {
            listView.addFooterView(loadMoreFooter);
        }
        listView.setOnOverScrollListener(this);
    }

    /**
     * Starts a new search context. The mode comes from whether the raw text parses as a lat/lng
     * string. The stamp is refreshed so earlier responses are dropped, paging goes back to page 1
     * with no more results, the footer is removed and the list is emptied.
     */
    final void resetSearch() {
        if (CKUtil.isValidLatLngString(searchEditText.getText().toString())) {
            setSearchMode(KeySearchMode.LATLNG);
        } else {
            setSearchMode(KeySearchMode.NORMAL);
        }
        updateEmptyView();
        updateTypeTabVisibility();
        lastActionNanos = SystemClock.elapsedRealtimeNanos();
        nextPage = 1;
        hasMoreResults = false;
        disableLoadMore(true);
        resultAdapter.clearAllData();
    }


    /**
     * The type tabs show only when there are tabs, the keyword is non-blank and the mode is
     * NORMAL. Both null checks make this safe to call before the views exist.
     */
    private void updateTypeTabVisibility() {
        if (searchEditText == null)
            return;
        if (poiSearchTypesTabContainer == null)
            return;

        String keyword = searchEditText.getText().toString().trim();
        poiSearchTypesTabContainer.setVisibility(
                !typeTabAdapter.isEmpty() && !TextUtils.isEmpty(keyword) && searchMode == KeySearchMode.NORMAL ? View.VISIBLE : View.GONE
        );
    }

    /**
     * Page 1 replaces the list, and later pages append to it. Paging uses hasMoreResults, which
     * the success callback sets before calling here. For example, page 2 with more results sets
     * nextPage to 3 and keeps the footer, while page 2 without more results removes it.
     */
    private void handleSearchResult(PoiSearchManager.PoiSearchResult searchResult) {
        int page = searchResult.getPage();
        if (page == 1) {
            resultAdapter.clearAllData();
        }
        ArrayList<FeatureEntity> pois = new ArrayList<>(searchResult.getFeatures());

        if (hasMoreResults) {
            enableLoadMore();
            nextPage = page + 1;
        } else {
            removeLoadMoreFooter();
        }
        resultAdapter.addData(pois, searchKeyword);
        // A fresh first page scrolls back to the top, and if it came back empty, the placeholder
        // text is refreshed.
        if (page == 1) {
            resultListLayout.getOverScrollListView().setSelectionAfterHeaderView();
            if (resultAdapter.isEmpty()) {
                updateEmptyView();
            }
        }
    }

    /**
     * Swaps the record view and its buttons for the results container, or the reverse. When
     * results are shown and empty, the placeholder appears, and the assistant HUD appears only in
     * NAME or ADDRESS mode.
     */
    final void showSearchResults(boolean show) {
        recordLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        buttonContainer.setVisibility(show ? View.GONE : View.VISIBLE);
        keySearchResultContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            boolean resultsEmpty = resultAdapter.isEmpty();
            resultListLayout.updateView(resultsEmpty);
            if (resultsEmpty) {
                updateEmptyView();
            }
            setAssistantHudVisible(resultsEmpty && (searchMode == KeySearchMode.NAME || searchMode == KeySearchMode.ADDRESS));
        } else {
            resultListLayout.updateView(false);
            setAssistantHudVisible(false);
        }
    }

    /**
     * resetSearch true starts from the current nextPage, which callers have already set to 1.
     * false means a load-more request that goes ahead only while hasMoreResults holds. A blank
     * keyword clears the results and shows the record view again instead of sending a request.
     */
    final void doSearch(boolean resetSearch) {
        if (!hasMoreResults && !resetSearch) {
            return;
        }

        lastActionNanos = SystemClock.elapsedRealtimeNanos();

        searchKeyword = searchEditText.getText().toString().trim();
        if (TextUtils.isEmpty(searchKeyword)) {
            hideProgress();
            resultAdapter.clearAllData();
            showSearchResults(false);
            return;
        }
        searchInProgress = true;

        setAssistantHudVisible(false);
        keySearchResultContainer.setVisibility(View.VISIBLE);

        // The footer stays in place but is disabled during the request. The error callbacks
        // re-enable it if earlier pages were already shown.
        disableLoadMore(false);
        showProgress();
        String cityCode = MainMapStatusManager.getMapModeCityCode();
        // Only NORMAL, NAME and ADDRESS send a request. NORMAL also passes the area code for the
        // map city and the selected type key.
        if (searchMode == KeySearchMode.NORMAL) {
            String typeCollKey = selectedTypeCollection == null ? null : selectedTypeCollection.type_coll;
            PoiSearchManager.getInstance()
                    .searchRoutePoi(this, AreasManager.getAreaCode(cityCode), cityCode, searchKeyword, typeCollKey, nextPage, createSearchCallback());
        } else if (searchMode == KeySearchMode.NAME) {
            PoiSearchManager.getInstance()
                    .searchMoreNamePoi(this, SearchRequest.MorePoiSearchFor.ROUTE, cityCode, searchKeyword, nextPage, false, 0, 0, createSearchCallback());
        } else if (searchMode == KeySearchMode.ADDRESS) {
            PoiSearchManager.getInstance()
                    .searchMoreAddressPoi(this, SearchRequest.MorePoiSearchFor.ROUTE, cityCode, searchKeyword, nextPage, false, 0, 0, createSearchCallback());
        }
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Picking a search result counts as a "search" selection and is saved to route-point history
     * before returning.
     */
    @Override
    public void onListItemClicked(Object clickedItem) {
        trackSelection("search");
        addAndReturn((FeatureEntity) clickedItem, RecordType.POI_FOR_ROUTE_RECORD);
    }

    @Override
    public void onListScrolled() {
        hideKeyboard(searchEditText);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        hideKeyboard(searchEditText);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Fires while a pull past the end is still held, and only when the footer is present. The
     * listener is detached first so one pull requests only one page, and enableLoadMore attaches
     * it again.
     */
    @Override
    public void onOverScrollMax(boolean isRelease) {
        if (!isRelease && resultListLayout.getOverScrollListView().getFooterViewsCount() > 0) {
            resultListLayout.getOverScrollListView().setOnOverScrollListener(null);
            doSearch(false);
        }
    }

    @Override
    public void onRecordItemClicked(RecordListFragment fragment, Object listItem) {
        if (fragment == favoriteFragment) {
            trackSelection("favorite");
            addAndReturn((FeatureEntity) listItem, RecordType.FAVORITE_RECORD);
        } else if (fragment == historyFragment) {
            trackSelection("history");
            addAndReturn((FeatureEntity) listItem, RecordType.POI_FOR_ROUTE_RECORD);
        }
    }

    @Override
    public void onRecordFragmentScrolled(RecordListFragment fragment) {
        hideKeyboard(searchEditText);
    }

    @Override
    public void onClick(View v) {
        // The current location is returned directly, without being recorded. When there is no fix
        // yet, a toast is shown and the activity stays open.
        if (myLocationButton == v) {
            LatLng location = LocationMonitor.getInstance().getLatLng();
            if (location != null) {
                trackSelection("my_location");
                FeatureEntity myLocation = FeatureEntity.MyLocationEntity(location.getLatitude(), location.getLongitude());
                returnResult(myLocation);
            } else {
                Toast.makeText(getApplicationContext(), R.string.activity_route_tips_no_my_location, Toast.LENGTH_SHORT).show();
            }
        } else if (locationPickerButton == v) {
            hideKeyboard(searchEditText);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            String fragName = LocationPickerFragment.class.getSimpleName();
            LocationPickerFragment fragment = new LocationPickerFragment();
            fragment.setOnPickLocationListener(this);
            Intent intent = getIntent();
            LatLng startLatLng = intent.getParcelableExtra("start_poi_latlng");
            LatLng endLatLng = intent.getParcelableExtra("end_poi_latlng");
            if (pointType == 0) {
                setPickerMapCenter(fragment, startLatLng, endLatLng);
            } else if (pointType == 1) {
                setPickerMapCenter(fragment, endLatLng, startLatLng);
            }
            ft.add(R.id.rootView, fragment, fragName);
            ft.addToBackStack(null);
            ft.commit();
        } else if (v == assistantHud) {
            openAssistantChat();
        } else if (v == searchEditText) {
            setSearchFocus(true);
        }
    }

    @Override
    public void onPickLocation(FeatureEntity location) {
        // Pops the picker fragment first, then returns the picked point without recording it.
        onBackPressed();
        trackSelection("pick_point");
        returnResult(location);
    }

    /**
     * Sends one analytics event saying which end was chosen ("start" only for pointType 0) and by
     * which source.
     */
    private void trackSelection(String usingButton) {
        HashMap<String, String> selectionEventMap = new HashMap<>();
        selectionEventMap.put("for", pointType == 0 ? "start" : "end");
        selectionEventMap.put("using", usingButton);
        Analytics.onEvent("select_point_for_direction", selectionEventMap);
    }

    @Override
    public void onPickLocationCancel() {
        onBackPressed();
    }

    /**
     * Same centering as the picker branch of onClick: the point for this end is tried first, then
     * the other end.
     */
    private void centerPickerMap(LocationPickerFragment fragment) {
        Intent intent = getIntent();
        LatLng startLatLng = intent.getParcelableExtra("start_poi_latlng");
        LatLng endLatLng = intent.getParcelableExtra("end_poi_latlng");

        if (pointType == 0) {
            setPickerMapCenter(fragment, startLatLng, endLatLng);
        } else if (pointType == 1) {
            setPickerMapCenter(fragment, endLatLng, startLatLng);
        }
    }

    /**
     * The primary point is used if it is non-null and isInChina returns false for it, and the
     * secondary point is tried the same way after that. If neither qualifies, the picker keeps its
     * own default center.
     */
    private static void setPickerMapCenter(LocationPickerFragment fragment, LatLng primaryLatLng, LatLng secondaryLatLng) {
        if (primaryLatLng != null && !LocationToCityManager.getInstance().isInChina(primaryLatLng)) {
            fragment.setMapCenter(new LatLng(primaryLatLng));
        } else if (secondaryLatLng != null && !LocationToCityManager.getInstance().isInChina(secondaryLatLng)) {
            fragment.setMapCenter(new LatLng(secondaryLatLng));
        }
    }

    /**
     * ADDRESS mode shows a fixed hint with no area name. Other modes format the current map city's
     * area name into the hint resource.
     */
    private void updateSearchHint() {
        String hint, areaName;
        if (searchMode == KeySearchMode.ADDRESS) {
            areaName = "";
            hint = "按地址搜索";
        } else {
            areaName = AreasManager.getAreaName(MainMapStatusManager.getMapModeCityEntity().areacode);
            hint = this.getResources().getString(R.string.poi_search_result_hint, areaName);
        }
        searchResultTipsView.setText(areaName, hint);
    }

    /**
     * Three cases. With no type selected, the hint is blank. The all-types collection shows the
     * brief empty view for the current mode and keyword. A specific type builds a message with
     * only the keyword colored: for a prefix of n characters and keyword "abc", the span covers
     * [n, n+3).
     */
    private void updateEmptyView() {
        String key = searchEditText.getText().toString().trim();
        if (selectedTypeCollection == null) {
            emptyHintText.setText("");
            briefEmptyView.setVisibility(View.GONE);
            emptyHintText.setVisibility(View.VISIBLE);
        } else if (selectedTypeCollection.is_all) {
            briefEmptyView.refreshView(searchMode, key);
            briefEmptyView.setVisibility(View.VISIBLE);
            emptyHintText.setVisibility(View.GONE);
        } else {
            SpannableStringBuilder builder = new SpannableStringBuilder("没有找到 “");
            int keyStart = builder.length();
            builder.append(TextUtils.isEmpty(key) ? "" : key);
            int keyEnd = builder.length();
            builder.append("”相关的");
            builder.append(selectedTypeCollection.name);
            builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.bleu_de_france)), keyStart, keyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            emptyHintText.setText(builder);
            briefEmptyView.setVisibility(View.GONE);
            emptyHintText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the confirm fragment for the feature with the point type and keyword, on the back
     * stack. It reports back through onConfirmed or onCancel.
     */
    @Override
    public void onConfirmItemLocationButtonClicked(FeatureEntity feature) {
        hideKeyboard(searchEditText);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        String fragName = LocationPickerFragment.class.getSimpleName();
        PoiLocationConfirmFragment fragment = new PoiLocationConfirmFragment();
        fragment.setEventListener(this);
        String keyword = searchEditText.getText().toString().trim();
        fragment.setData(feature, pointType, keyword);
        ft.add(R.id.rootView, fragment, fragName);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * A null confirmation is ignored. Otherwise the confirm fragment is popped first, and the
     * feature is then recorded and returned like a search pick.
     */
    @Override
    public void onConfirmed(FeatureEntity featureEntity) {
        if (featureEntity == null) {
            return;
        }
        onCancel();
        trackSelection("search");
        addAndReturn(featureEntity, RecordType.POI_FOR_ROUTE_RECORD);
    }

    @Override
    public void onCancel() {
        onBackPressed();
    }

    @Override
    public void onQuestionBntClicked() {

    }

    @Override
    public void onHelpClicked() {
        openAssistantChat();
    }

    /**
     * Widens the search one step at a time, but only when the all-types collection is selected:
     * NORMAL goes to NAME, and NAME goes to ADDRESS, each restarting at page 1. In LATLNG mode the
     * typed coordinates become a cached custom point that goes to confirmation. Nothing happens if
     * they do not parse.
     */
    @Override
    public void onSearchBtnClicked() {
        if (searchInProgress) {
            return;
        }
        setSearchFocus(false);
        if (searchMode == KeySearchMode.LATLNG) {
            String keyword = searchEditText.getText().toString().trim();
            LatLng inputLatLng = CKUtil.formatStringToLatLng(keyword);
            if (inputLatLng != null) {
                FeatureEntity customPoi = FeatureEntity.CustomLocationPoiEntity((float) inputLatLng.getLatitude(), (float) inputLatLng.getLongitude(), null);
                PoiManager.getInstance().cacheFeatureEntity(customPoi);
                onConfirmItemLocationButtonClicked(customPoi);
            }
        } else if (searchMode == KeySearchMode.NORMAL) {
            if (selectedTypeCollection == null || !selectedTypeCollection.is_all) {
                return;
            }
            setSearchMode(KeySearchMode.NAME);
            nextPage = 1;
            hasMoreResults = false;
            doSearch(true);
        } else if (searchMode == KeySearchMode.NAME) {
            if (selectedTypeCollection == null || !selectedTypeCollection.is_all) {
                return;
            }
            setSearchMode(KeySearchMode.ADDRESS);
            nextPage = 1;
            hasMoreResults = false;
            doSearch(true);
        }
    }

    @Override
    public final void setSearchMode(KeySearchMode mode) {
        if (searchMode == mode) {
            return;
        }
        searchMode = mode;
        updateSearchHint();
        updateTypeTabVisibility();
        setAssistantHudVisible(
                briefEmptyView.getVisibility() == View.VISIBLE && (searchMode == KeySearchMode.NAME || searchMode == KeySearchMode.ADDRESS)
        );
        if (mode == KeySearchMode.LATLNG) {
            searchInProgress = false;
            hideProgress();
            resultAdapter.clearAllData();
            showSearchResults(true);
        }
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else if (keySearchResultContainer.getVisibility() == View.VISIBLE) {
            // Refreshing the stamp drops any response that is still on its way for the search
            // being left.
            lastActionNanos = SystemClock.elapsedRealtimeNanos();
            if (searchMode == KeySearchMode.NAME || searchMode == KeySearchMode.ADDRESS) {
                if (!resultAdapter.isEmpty()) {
                    resultAdapter.clearAllData();
                    showSearchResults(true);
                }
                searchInProgress = false;
                hideProgress();
                setSearchMode(KeySearchMode.NORMAL);
                briefEmptyView.refreshView(searchMode, searchEditText.getText().toString().trim());
            } else {
                searchInProgress = false;
                searchEditText.setText("");
                hideKeyboard(searchEditText);
                showSearchResults(false);
            }
        } else {
            finish();
        }
    }

    @Override
    public void onSelectedTabChanged(int position) {
        List<PoiTypesCollectionEntity> routeCollectionsEntities = PoiTypesConfig.getInstance().getRouteCollectionsEntities();
        if (position >= routeCollectionsEntities.size()) {
            return;
        }
        if (typeTabListView != null) {
            typeTabListView.smoothScrollToPositionWithOffset(position, 0);
        }
        selectedTypeCollection = routeCollectionsEntities.get(position);
        if (resultAdapter != null) {
            resetSearch();
            doSearch(true);
        }
    }

    @Override
    public void swipeToLeft() {
        if (typeTabAdapter != null && searchMode == KeySearchMode.NORMAL) {
            typeTabAdapter.selectNextItem();
        }
    }

    @Override
    public void swipeToRight() {
        if (typeTabAdapter != null && searchMode == KeySearchMode.NORMAL) {
            typeTabAdapter.selectPreItem();
        }
    }

    /**
     * Each callback is created with the stamp current at request time, and isCurrentRequest
     * compares its tag with the field's value now. So a reset, clear, back press or destroy after
     * the request makes the callback ignore its response.
     */
    private PoiSearchManager.PoiSearchCallback<CKHTTPJsonResponse> createSearchCallback() {
        return new PoiSearchManager.PoiSearchCallback<CKHTTPJsonResponse>(lastActionNanos) {
            @Override
            public void onSuccess(PoiSearchManager.PoiSearchResult result) {
                if (isCurrentRequest()) {
                    // hasMoreResults must be set before handleSearchResult, because that method
                    // reads it to decide on the next page and the footer.
                    hasMoreResults = result.hasMore();
                    searchInProgress = false;
                    hideProgress();
                    handleSearchResult(result);
                    showSearchResults(true);
                }
            }

            @Override
            public void onError(Request request, Exception e) {
                if (isCurrentRequest()) {
                    searchInProgress = false;
                    hideProgress();
                    showErrorInfoHud(e);
                    // nextPage is still 1 when no page has loaded since the last reset, so there
                    // is nothing to keep and the empty view is shown. Otherwise the footer is
                    // re-enabled so the failed page can be requested again.
                    if (nextPage == 1) { // no results -> empty view
                        updateEmptyView();
                    } else { // already has results -> enable load more button
                        enableLoadMore();
                    }
                    showSearchResults(true);
                }
            }

            @Override
            public void onFail(CKHTTPJsonResponse response) {
                // Same recovery as onError, but the server's message is shown in a toast instead
                // of the error HUD.
                if (isCurrentRequest()) {
                    searchInProgress = false;
                    hideProgress();
                    Toast.makeText(SearchRoutePoiActivity.this, response.msg, Toast.LENGTH_SHORT).show();
                    if (nextPage == 1) { // no results -> empty view
                        updateEmptyView();
                    } else { // already has results -> enable load more button
                        enableLoadMore();
                    }
                    showSearchResults(true);
                }
            }

            private boolean isCurrentRequest() {
                return tag != null && tag.equals(lastActionNanos);
            }
        };
    }
}
