/*
 * Runs a map search screen. Typing runs a paged place search through PoiSearchManager, and when
 * the box is empty a tab pager shows category and history/favorite lists instead. Each edit flows
 * afterTextChanged → refreshSearchState → doSearch, and results return through a callback that is
 * ignored unless its tag still equals lastSearchTime, so only the newest request updates the list.
 * searchMode moves from NORMAL to NAME to ADDRESS on each search-button press, and switches to
 * LATLNG when the text parses as coordinates. Input starting with "/" goes to a three-words
 * fragment, and chosen results, records or cities are handed to MainActivity's map as a feature
 * array.
 */
package com.garmetro.map.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.garmetro.map.R;
import com.garmetro.map.activity.main.MainActivity;
import com.garmetro.map.activity.post.PostsForRegionActivity;
import com.garmetro.map.activity.post.PostsForSingleOneActivity;
import com.garmetro.map.activity.post.PostsForTopicActivity;
import com.garmetro.map.adapter.FragmentTabsAdapter;
import com.garmetro.map.adapter.PoiSearchAdapter;
import com.garmetro.map.cache.PoiManager;
import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.entity.CategoryConfigEntity;
import com.garmetro.map.entity.CityEntity;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.fragment.PoiTypeSearchResultFragment;
import com.garmetro.map.fragment.SearchProductFragment;
import com.garmetro.map.fragment.SearchRecordFragment;
import com.garmetro.map.fragment.ThreeWordsSearchFragment;
import com.garmetro.map.manager.MainMapStatusManager;
import com.garmetro.map.manager.PoiEventRecordManager;
import com.garmetro.map.manager.PoiSearchManager;
import com.garmetro.map.manager.PoiSearchManager.PoiSearchCallback;
import com.garmetro.map.manager.PoiSearchManager.PoiSearchResult;
import com.garmetro.map.manager.WeChatManager;
import com.garmetro.map.manager.data.RecordManager;
import com.garmetro.map.manager.data.RecordType;
import com.garmetro.map.network.BaseRequest;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.ReportApi;
import com.garmetro.map.network.SearchRequest;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.KeyboardUtil;
import com.garmetro.map.utils.PoiTypesConfig;
import com.garmetro.map.view.InputKeySearchResultEmptyView;
import com.garmetro.map.view.KeySearchResultEmptyView;
import com.garmetro.map.view.KeySearchResultTipsView;
import com.garmetro.map.view.ListViewWithPlaceHolderLayout;
import com.garmetro.map.view.OverScrollListView;
import com.garmetro.map.view.TextAwesome;
import com.google.android.material.tabs.TabLayout;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Request;

/**
 * Handles keyword, coordinate, category and history search. It acts as listener for its own text
 * box, list, tabs, footer and child fragments, and onInternalDestroy releases the listeners that
 * onInternalCreate sets.
 */
public class SearchboxActivity extends BasePoiSearchActivity implements TextWatcher, View.OnClickListener,
        SearchProductFragment.SearchProductListener, SearchRecordFragment.SearchRecordListener,
        InputKeySearchResultEmptyView.OnSearchBtnClickListener, KeySearchResultTipsView.TipsEventListener,
        ListViewWithPlaceHolderLayout.ListEventListener, OverScrollListView.OnOverScrollListener, TabLayout.OnTabSelectedListener {
    private static final String LOG_TAG = "SearchboxActivity";
    /////////params for activity transition
    public static final String EXTRA_FEATURE_ARRAY = "search_result_feature_array";
    /**
     * Extra key for the chosen feature's position within that array; favorite picks do not send
     * it.
     */
    public static final String EXTRA_TARGET_INDEX = "search_result_target_index";
    /**
     * Extra key for the PoiEventRecordManager.PoiSource of the pick: search key, history or
     * favorite.
     */
    public static final String EXTRA_SOURCE = "search_result_source";
    /**
     * Centre feature for a nearby search; null means searching the whole map-mode city. It is
     * assigned only when an intent carries "reset" set to true.
     */
    private FeatureEntity featureEntity;
    /**
     * Value of the "from" extra, forwarded to keyword and category searches; a later reset intent
     * without "from" keeps the previous value.
     */
    private String fromSource;

    /**
     * Tags let findFragmentByTag return the same fragment instance, so repeated shows and hides
     * reuse it instead of stacking new ones.
     */
    private static final String THREE_WORDS_FRAGMENT_TAG = "fragment_three_words_search_tag";
    private static final String POI_TYPE_FRAGMENT_TAG = "fragment_poi_type_search_tag";
    /**
     * First page number. searchPage returns to it whenever the text changes, and a result for this
     * page replaces the list instead of extending it.
     */
    public static final int DEFAULT_PAGE = 1;
    //widgets
    PoiSearchAdapter poiSearchAdapter;
    /**
     * Footer built in code; it is attached to the list only while the last result reported more
     * pages.
     */
    private TextView loadMoreView;
    private LinearLayout searchButtonsLayout;
    private View keySearchResultContainer;
    private View threeWordsContainer;
    private RelativeLayout searchInputLayout;
    private KeySearchResultTipsView keySearchTipsView;
    private ProgressBar progressBar;
    private KeySearchResultEmptyView keySearchEmptyView;

    private View editRightLayout;
    private View cleanButton;
    private TextAwesome backButton;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private ListViewWithPlaceHolderLayout listLayout;

    private SearchProductFragment categoryFragment;
    private SearchRecordFragment historyFragment;
    private ArrayList<Fragment> pagerFragments;
    //params
    private long lastSearchTime;
    /**
     * True from the start of a request until its callback handles it; while true,
     * onSearchBtnClicked does nothing.
     */
    private boolean isSearching;
    /**
     * Copied from the last successful result; doSearch(false) returns at once while it is false.
     */
    private boolean hasMoreResults;
    /**
     * Trimmed text of the request in flight, passed to the adapter along with the results.
     */
    private String searchKeyword;
    /**
     * Page the next request asks for; it advances to page + 1 only after a success that reports
     * more results.
     */
    int searchPage = DEFAULT_PAGE;

    @Override
    public void onInternalCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_searchbox);
        // The load-more footer is a plain TextView made here because it is added to and removed
        // from the list as the paging state changes; the padding is in pixels.
        loadMoreView = new TextView(this);
        loadMoreView.setText(R.string.load_more);
        loadMoreView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        loadMoreView.setGravity(Gravity.CENTER);
        loadMoreView.setTextColor(Color.BLACK);
        loadMoreView.setPadding(0, 30, 0, 30);

        progressBar = findViewById(R.id.progressbar);
        threeWordsContainer = findViewById(R.id.threeWordsFragmentContainer);
        listLayout = findViewById(R.id.poi_search_list_layout);
        searchButtonsLayout = findViewById(R.id.ll_search_buttons);
        searchInputLayout = findViewById(R.id.rl_searchbox_search_input);
        keySearchResultContainer = findViewById(R.id.keySearchResultContainer);
        keySearchTipsView = findViewById(R.id.keySearchResultTipsView);
        keySearchEmptyView = new KeySearchResultEmptyView(this);

        // The empty view becomes the list's placeholder; the cast that follows expects its params
        // to be RelativeLayout params, which are then stretched to fill the list area.
        listLayout.setPlaceHolderView(keySearchEmptyView);
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) keySearchEmptyView.getLayoutParams();
        layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        keySearchEmptyView.setLayoutParams(layoutParams);
        viewPager = findViewById(R.id.vp_viewpager);
        tabLayout = findViewById(R.id.tabLayout);

        // Titles "Category" and "History/Favorites", in the same order as pagerFragments, which
        // onTabSelected and onClick look up by index.
        ArrayList<String> tabTitles = new ArrayList<>(2);
        tabTitles.add("分类");
        tabTitles.add("历史/收藏");

        // Both pager fragments report scrolls, clicks and item picks back to this activity through
        // its listener interfaces.
        categoryFragment = new SearchProductFragment();
        categoryFragment.setEventListener(this);
        historyFragment = new SearchRecordFragment();
        historyFragment.setEventListener(this);

        pagerFragments = new ArrayList<>(2);
        pagerFragments.add(categoryFragment);
        pagerFragments.add(historyFragment);

        FragmentTabsAdapter pagerAdapter = new FragmentTabsAdapter(getSupportFragmentManager(), pagerFragments, tabTitles);

        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        searchEditText = findViewById(R.id.edittext_searchbox_search_input);
        cleanButton = findViewById(R.id.iv_searchbox_search_clean);
        editRightLayout = findViewById(R.id.ll_edit_right);
        backButton = findViewById(R.id.iv_back);

        tabLayout.addOnTabSelectedListener(this);

        // The hud is set up before setSearchMode, which can change its visibility, and before a
        // click listener is bound to it further down.
        initAssistantHud();
        setSearchMode(KeySearchMode.NORMAL);

        searchEditText.setFocusable(true);
        searchEditText.requestFocus();
        /////////bind listeners
        loadMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSearch(false);
            }
        });

        listLayout.setEventListener(this);
        listLayout.getOverScrollListView().setOnOverScrollListener(this);

        keySearchEmptyView.setEventListener(this);

        searchEditText.addTextChangedListener(this);
        // Handles the keyboard's search action. Text starting with "/" opens three-words search.
        // Otherwise a search runs: on page 1 it restarts the query, and past page 1 it asks for
        // the next page. Empty text then shows a toast, and an empty list in NORMAL mode goes on
        // to the name search. Returning true consumes the action.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (searchEditText.getText().toString().trim().startsWith("/")) {
                        showThreeWordsFragment();
                        return true;
                    } else {
                        doSearch(searchPage == DEFAULT_PAGE);
                        if (TextUtils.isEmpty(searchEditText.getText().toString().trim())) {
                            Toast.makeText(SearchboxActivity.this, R.string.search_content_null, Toast.LENGTH_SHORT).show();
                            return true;
                        } else if (poiSearchAdapter.isEmpty() && searchMode == KeySearchMode.NORMAL) {
                            onSearchBtnClicked();
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        cleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSearchInput();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        searchInputLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping anywhere in the input row opens the keyboard for the text box.
                showKeyboard(searchEditText);
            }
        });

        keySearchTipsView.setEventListener(this);

        assistantHud.setOnClickListener(this);
        searchEditText.setOnClickListener(this);

        // handleIntent runs last, so the fragments, views and listeners it touches already exist.
        handleIntent();
    }

    @Override
    protected final void onInternalDestroy() {
        // Restamping lastSearchTime makes any callback still in flight fail isTagValid and leave
        // the destroyed views alone. The search callback and the requests tied to this activity
        // are then dropped.
        lastSearchTime = SystemClock.elapsedRealtimeNanos();
        KeyboardUtil.hideImmForced();
        tabLayout.removeOnTabSelectedListener(this);

        assistantHud.setOnClickListener(null);

        listLayout.getOverScrollListView().setOnOverScrollListener(null);
        listLayout.setEventListener(null);

        loadMoreView.setOnClickListener(null);

        searchEditText.removeTextChangedListener(this);
        searchEditText.setOnEditorActionListener(null);
        searchEditText.setOnClickListener(null);

        cleanButton.setOnClickListener(null);

        backButton.setOnClickListener(null);

        searchInputLayout.setOnClickListener(null);

        keySearchTipsView.setEventListener(null);

        keySearchEmptyView.setEventListener(null);

        poiSearchAdapter = null;

        PoiSearchManager.getInstance().removeSearchCallback(this);

        BaseRequest.cancelRequests(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The keyboard is hidden on resume despite requestFocus in create, so it appears only when
        // the user taps the input.
        hideKeyboard(searchEditText);
    }

    @Override
    public void onStop() {
        hideKeyboard(searchEditText);
        super.onStop();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes handleIntent's getIntent read the new extras instead of those from the
        // launching intent.
        setIntent(intent);
        handleIntent();
    }

    /**
     * Only an intent with "reset" set to true rebuilds the screen. It closes the category result
     * fragment, takes the optional "from" source and the centre feature, builds a new adapter,
     * clears results and resets paging. Any other intent only refreshes the hint for the current
     * centre, for example after the map city changed.
     */
    private void handleIntent() {
        Intent intent = getIntent();
        if (intent.getBooleanExtra("reset", false)) {
            if (getPoiTypeFragment() != null && !getPoiTypeFragment().isHidden()) {
                hidePoiTypeFragment();
            }
            String from = (String) getIntent().getSerializableExtra("from");
            if (from != null) {
                fromSource = from;
            }
            // This is assigned even when the extra is absent, so a reset without "featureEntity"
            // turns the screen into a city-wide search.
            featureEntity = (FeatureEntity) getIntent().getSerializableExtra("featureEntity");
            categoryFragment.initData(featureEntity);
            setupAdapter();
            clearSearchResults();
            refreshSearchState();
        } else {
            updateHint(featureEntity != null);
        }

        updateTitleHint();
    }

    /**
     * A fresh adapter per reset discards the previous results together with the old adapter, and
     * the input is emptied for the new centre.
     */
    private void setupAdapter() {
        boolean isNearBySearch = featureEntity != null;
        poiSearchAdapter = new PoiSearchAdapter(this);
        listLayout.getOverScrollListView().setAdapter(poiSearchAdapter);
        resetSearchInput(isNearBySearch);
    }

    private void resetSearchInput(boolean isNearBySearch) {
        searchEditText.setText("");
        setResultsVisible(false);
        updateHint(isNearBySearch);
    }

    /**
     * Builds the coloured hint as search_in + centre + suffix + "(foreign languages too)". The
     * centre name is coloured from len to len + its length; for example, a 2-char prefix and a
     * 3-char city colour chars 2 to 4. The 7-char bracketed note is coloured from len2 to the end
     * of the hint.
     */
    private void updateHint(boolean isNearBySearch) {
        String searchIn = getString(R.string.search_in);
        int len = searchIn.length();
        String searchCenter;
        String hintText;
        if (isNearBySearch) {
            // A nearby search names the centre feature and appends the search_around string; a
            // city search names the map-mode city and appends "搜索".
            searchCenter = getFeatureTitle();
            hintText = searchIn + searchCenter + getString(R.string.search_around);
        } else {
            searchCenter = MainMapStatusManager.getMapModeCityEntity().city;
            hintText = searchIn + searchCenter + "搜索";
        }
        int len2 = hintText.length();
        String hint = hintText + "(外语也能搜)";
        SpannableString spannableString = new SpannableString(hint);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ruddy)), len, searchCenter.length() + len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.moonstone_blue)), len2, hint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        searchEditText.setHint(spannableString);
    }

    private String getFeatureTitle() {
        // Reads the title from featureEntity; callers reach it only when featureEntity is
        // non-null.
        return featureEntity.properties.title;
    }

    private PoiTypeSearchResultFragment getPoiTypeFragment() {
        return (PoiTypeSearchResultFragment) getSupportFragmentManager().findFragmentByTag(POI_TYPE_FRAGMENT_TAG);
    }

    /**
     * Hiding rather than removing keeps the fragment and its state for the next category tap; it
     * does nothing if the fragment was never created.
     */
    private void hidePoiTypeFragment() {
        if (getPoiTypeFragment() == null) {
            return;
        }
        getSupportFragmentManager().beginTransaction().hide(getPoiTypeFragment()).commit();

    }

    private ThreeWordsSearchFragment getThreeWordsFragment() {
        return (ThreeWordsSearchFragment) getSupportFragmentManager().findFragmentByTag(THREE_WORDS_FRAGMENT_TAG);
    }

    /**
     * Reuses the tagged fragment, showing it if hidden, or creates it through replace. In each
     * case the current text is passed to it and the container is made visible. afterTextChanged
     * calls this for every edit that starts with "/".
     */
    final void showThreeWordsFragment() {
        ThreeWordsSearchFragment mFragment = getThreeWordsFragment();
        if (mFragment == null) {
            mFragment = new ThreeWordsSearchFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.threeWordsFragmentContainer, mFragment, THREE_WORDS_FRAGMENT_TAG).commit();
        } else if (mFragment.isHidden()) {
            getSupportFragmentManager().beginTransaction().show(mFragment).commit();
        }
        mFragment.onThreeWordsSearchKeyWordChanged(searchEditText.getText().toString());
        threeWordsContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing when the fragment was never created, so the container keeps its current
     * visibility in that case.
     */
    private void hideThreeWordsFragment() {
        if (getThreeWordsFragment() == null) {
            return;
        }
        getSupportFragmentManager().beginTransaction().hide(getThreeWordsFragment()).commit();
        threeWordsContainer.setVisibility(View.GONE);
    }

    private void initViews() {
        loadMoreView = new TextView(this);
        loadMoreView.setText(R.string.load_more);
        loadMoreView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        loadMoreView.setGravity(Gravity.CENTER);
        loadMoreView.setTextColor(Color.BLACK);
        loadMoreView.setPadding(0, 30, 0, 30);

        progressBar = findViewById(R.id.progressbar);
        threeWordsContainer = findViewById(R.id.threeWordsFragmentContainer);
        listLayout = findViewById(R.id.poi_search_list_layout);
        searchButtonsLayout = findViewById(R.id.ll_search_buttons);
        searchInputLayout = findViewById(R.id.rl_searchbox_search_input);
        keySearchResultContainer = findViewById(R.id.keySearchResultContainer);
        keySearchTipsView = findViewById(R.id.keySearchResultTipsView);
        keySearchEmptyView = new KeySearchResultEmptyView(this);

        listLayout.setPlaceHolderView(keySearchEmptyView);
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) keySearchEmptyView.getLayoutParams();
        layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        keySearchEmptyView.setLayoutParams(layoutParams);

        viewPager = findViewById(R.id.vp_viewpager);
        tabLayout = findViewById(R.id.tabLayout);


        ArrayList<String> tabTitles = new ArrayList<>(2);
        tabTitles.add("分类");
        tabTitles.add("历史/收藏");

        categoryFragment = new SearchProductFragment();
        categoryFragment.setEventListener(this);
        historyFragment = new SearchRecordFragment();
        historyFragment.setEventListener(this);

        pagerFragments = new ArrayList<>(2);
        pagerFragments.add(categoryFragment);
        pagerFragments.add(historyFragment);

        FragmentTabsAdapter pagerAdapter = new FragmentTabsAdapter(getSupportFragmentManager(), pagerFragments, tabTitles);

        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        searchEditText = findViewById(R.id.edittext_searchbox_search_input);
        cleanButton = findViewById(R.id.iv_searchbox_search_clean);
        editRightLayout = findViewById(R.id.ll_edit_right);
        backButton = findViewById(R.id.iv_back);

        tabLayout.addOnTabSelectedListener(this);

        initAssistantHud();
        setSearchMode(KeySearchMode.NORMAL);

        searchEditText.setFocusable(true);
        searchEditText.requestFocus();

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Runs on every edit. It shows the clear button for non-empty text, then refreshSearchState
     * restamps and resets paging before the text is routed. Coordinates show the cleared result
     * area without querying, "/" input opens three-words search, and anything else restarts the
     * keyword search from page 1.
     */
    @Override
    public void afterTextChanged(Editable s) {
        String key = searchEditText.getText().toString().trim();
        editRightLayout.setVisibility(TextUtils.isEmpty(key) ? View.GONE : View.VISIBLE);
        refreshSearchState();
        if (searchMode == KeySearchMode.LATLNG) {
            setResultsVisible(true);
            hideThreeWordsFragment();
        } else if (key.startsWith("/")) {
            showThreeWordsFragment();
        } else {
            hideThreeWordsFragment();
            doSearch(true);
        }
    }

    /**
     * Picks LATLNG or NORMAL from the text, so any edit drops a NAME or ADDRESS mode back to
     * NORMAL. Restamping here invalidates responses for the previous text before the new request
     * starts. Paging returns to page 1 with no footer.
     */
    private void refreshSearchState() {
        if (CKUtil.isValidLatLngString(searchEditText.getText().toString())) {
            setSearchMode(KeySearchMode.LATLNG);
        } else {
            setSearchMode(KeySearchMode.NORMAL);
        }
        keySearchEmptyView.refreshView(searchMode, searchEditText.getText().toString().trim());
        lastSearchTime = SystemClock.elapsedRealtimeNanos();
        searchPage = DEFAULT_PAGE;
        hasMoreResults = false;
        hideLoadMoreFooter();
    }

    private void hideLoadMoreFooter() {
        removeLoadMore(true);
    }

    /**
     * Disables the footer and detaches the overscroll listener on every call, so neither can start
     * another page load. With clear set, it also removes the footer. doSearch passes false,
     * keeping the footer visible but inert while a page loads.
     */
    private void removeLoadMore(boolean clear) {
        OverScrollListView listView = listLayout.getOverScrollListView();
        loadMoreView.setEnabled(false);
        if (clear && listView.getFooterViewsCount() > 0) {
            listView.removeFooterView(loadMoreView);
        }
        listView.setOnOverScrollListener(null);
    }

    /**
     * Reverses removeLoadMore. The footer-count check keeps the footer from being added twice, and
     * the overscroll listener is reattached so pulling past the bottom loads again.
     */
    private void addLoadMoreFooter() {
        OverScrollListView listView = listLayout.getOverScrollListView();
        loadMoreView.setEnabled(true);
        if (listView.getFooterViewsCount() == 0) {
            listView.addFooterView(loadMoreView);
        }
        listView.setOnOverScrollListener(this);
    }

    private void bindListeners() {
        loadMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSearch(false);
            }
        });

        listLayout.setEventListener(this);
        listLayout.getOverScrollListView().setOnOverScrollListener(this);

        keySearchEmptyView.setEventListener(this);
        searchEditText.addTextChangedListener(this);

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (searchEditText.getText().toString().trim().startsWith("/")) {
                        showThreeWordsFragment();
                        return true;
                    } else {
                        doSearch(searchPage == DEFAULT_PAGE);
                        if (TextUtils.isEmpty(searchEditText.getText().toString().trim())) {
                            Toast.makeText(SearchboxActivity.this, R.string.search_content_null, Toast.LENGTH_SHORT).show();
                            return true;
                        } else if (poiSearchAdapter.isEmpty() && searchMode == KeySearchMode.NORMAL) {
                            onSearchBtnClicked();
                            return true;
                        }
                    }
                }

                return false;
            }
        });

        cleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSearchInput();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        searchInputLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showKeyboard(searchEditText);
            }
        });

        keySearchTipsView.setEventListener(this);

        assistantHud.setOnClickListener(this);
        searchEditText.setOnClickListener(this);
    }

    private void unbindListeners() {
        tabLayout.removeOnTabSelectedListener(this);

        assistantHud.setOnClickListener(null);

        listLayout.getOverScrollListView().setOnOverScrollListener(null);
        listLayout.setEventListener(null);

        loadMoreView.setOnClickListener(null);

        searchEditText.removeTextChangedListener(this);
        searchEditText.setOnEditorActionListener(null);
        searchEditText.setOnClickListener(null);

        cleanButton.setOnClickListener(null);

        backButton.setOnClickListener(null);

        searchInputLayout.setOnClickListener(null);

        keySearchTipsView.setEventListener(null);

        keySearchEmptyView.setEventListener(null);
    }

    /**
     * With reset true, it requests the current searchPage, which callers set to page 1 first. With
     * reset false, it is a load-more and needs hasMoreResults. Empty text clears and hides the
     * results instead of querying.
     */
    final void doSearch(final boolean reset) {
        if (!reset && !hasMoreResults) {
            return;
        }
        // The stamp must come before createSearchCallback, which captures lastSearchTime as the
        // new callback's tag.
        lastSearchTime = SystemClock.elapsedRealtimeNanos();
        searchKeyword = searchEditText.getText().toString().trim();
        if (TextUtils.isEmpty(searchKeyword)) {
            hideSearchProgress();
            clearSearchResults();
            setResultsVisible(false);
            return;
        }
        isSearching = true;
        setAssistantHudVisible(false);
        keySearchResultContainer.setVisibility(View.VISIBLE);
        // The footer stays attached but inert until the response decides whether another page
        // exists.
        removeLoadMore(false);
        String cityCode;
        String cityFullCode;
        double queryLatitude = 0;
        double queryLongitude = 0;
        final String centerPoiId;
        final String centerPoiType;
        // A nearby search uses the centre feature's coordinates, id, type, area code and city
        // code. A city search uses the map-mode city codes, leaves latitude and longitude at 0 and
        // sends no centre poi.
        boolean isNearBySearch = featureEntity != null;
        if (isNearBySearch) {
            queryLatitude = featureEntity.geometry.lat();
            queryLongitude = featureEntity.geometry.lng();
            centerPoiId = featureEntity.properties.id;
            centerPoiType = featureEntity.getPoiTypesEntity().type;
            cityFullCode = featureEntity.getAreaCode();
            cityCode = featureEntity.getCityCode();
        } else {
            cityCode = MainMapStatusManager.getMapModeCityCode();
            cityFullCode = MainMapStatusManager.getMapModeCityEntity().areacode;
            centerPoiId = null;
            centerPoiType = null;
        }
        showSearchProgress();
        // Each keyword mode calls a different PoiSearchManager method. LATLNG and any other mode
        // send nothing and only clear the busy state, because coordinates are handled by
        // onSearchBtnClicked.
        if (searchMode == KeySearchMode.NORMAL) {
            PoiSearchManager.getInstance().searchPoi(this, cityFullCode, cityCode, searchKeyword, null, centerPoiId, centerPoiType, fromSource, isNearBySearch, queryLatitude, queryLongitude, searchPage, false, createSearchCallback());
        } else if (searchMode == KeySearchMode.NAME) {
            PoiSearchManager.getInstance().searchMoreNamePoi(this, SearchRequest.MorePoiSearchFor.NORMAL, cityCode, searchKeyword, searchPage, isNearBySearch, queryLatitude, queryLongitude, createSearchCallback());
        } else if (searchMode == KeySearchMode.ADDRESS) {
            PoiSearchManager.getInstance().searchMoreAddressPoi(this, SearchRequest.MorePoiSearchFor.NORMAL, cityCode, searchKeyword, searchPage, isNearBySearch, queryLatitude, queryLongitude, createSearchCallback());
        } else {
            isSearching = false;
            hideSearchProgress();
        }
    }

    private void showSearchProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideSearchProgress() {
        progressBar.setVisibility(View.GONE);
    }

    private void clearSearchResults() {
        if (poiSearchAdapter == null) {
            return;
        }
        poiSearchAdapter.clearAllData();
    }

    /**
     * A page-1 result replaces the list. The callback has already set hasMoreResults. For example,
     * page 1 with more results sets searchPage to 2 and shows the footer, while a last page
     * removes the footer. Page 1 also scrolls back to the top and refreshes the empty view when
     * nothing came back.
     */
    private void addSearchResults(PoiSearchResult result) {
        final int page = result.getPage();
        if (page == DEFAULT_PAGE) {
            clearSearchResults();
        }
        if (hasMoreResults) {
            searchPage = page + 1;
            addLoadMoreFooter();
        } else {
            removeLoadMore(true);
        }
        poiSearchAdapter.addData(result.getFeatures(), searchKeyword, featureEntity, searchMode);

        if (page == DEFAULT_PAGE) {
            OverScrollListView listView = listLayout.getOverScrollListView();
            listView.setSelectionAfterHeaderView();
            if (poiSearchAdapter.isEmpty()) {
                keySearchEmptyView.refreshView(searchMode, searchEditText.getText().toString().trim());
            }
        }
    }

    @Override
    protected final void setSearchMode(KeySearchMode aSearchMode) {
        if (searchMode == aSearchMode) {
            return;
        }
        searchMode = aSearchMode;
        updateTitleHint();
        // The assistant hud shows only while the empty view is visible and the search has moved on
        // to NAME or ADDRESS.
        setAssistantHudVisible(keySearchEmptyView.getVisibility() == View.VISIBLE && (searchMode == KeySearchMode.NAME || searchMode == KeySearchMode.ADDRESS));
        if (aSearchMode == KeySearchMode.LATLNG) {
            isSearching = false;
            hideSearchProgress();
            clearSearchResults();
            setResultsVisible(true);
        }
    }

    /**
     * ADDRESS mode shows a fixed "search by address" text with no city. Other modes format a
     * resource string with the map city, or with the centre feature's title for a nearby search.
     */
    private void updateTitleHint() {
        String city;
        String hint;
        if (searchMode == KeySearchMode.ADDRESS) {
            city = "";
            hint = "按地址搜索";
        } else {
            if (featureEntity == null) {
                city = MainMapStatusManager.getMapModeCityEntity().city;
            } else {
                city = featureEntity.properties.title;
            }
            hint = getResources().getString(featureEntity == null ? R.string.poi_search_result_hint : R.string.poi_near_search_result_hint, city);
        }
        keySearchTipsView.setText(city, hint);
    }

    /**
     * setText fires afterTextChanged synchronously, which already empties the results. The extra
     * hide and restamp keep the result area closed and invalidate any search started before.
     */
    final void clearSearchInput() {
        searchEditText.setText("");
        setResultsVisible(false);
        lastSearchTime = SystemClock.elapsedRealtimeNanos();
    }

    @Override
    public void onBackPressed() {
        if (getPoiTypeFragment() != null && !getPoiTypeFragment().isHidden()) {
            hidePoiTypeFragment();
            return;
        }
        if (keySearchResultContainer.getVisibility() == View.VISIBLE) {
            // Restamping makes the callback of a search still in flight be ignored.
            lastSearchTime = SystemClock.elapsedRealtimeNanos();
            if (searchMode == KeySearchMode.NAME || searchMode == KeySearchMode.ADDRESS) {
                clearSearchResults();
                setResultsVisible(true);
                isSearching = false;
                hideSearchProgress();
                setSearchMode(KeySearchMode.NORMAL);
                keySearchEmptyView.refreshView(searchMode, searchEditText.getText().toString().trim());
                return;
            }
            isSearching = false;
            clearSearchInput();
            return;
        }
        // REORDER_TO_FRONT brings an existing MainActivity forward with the map target, and this
        // screen then finishes.
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        i.putExtra("key_intent_target", MainActivity.INTENT_TARGET.MAP);
        startActivity(i);
        finish();
    }

    /**
     * The result container and the search buttons area are shown alternately. Showing results
     * reads poiSearchAdapter, so the adapter must exist by then.
     */
    private void setResultsVisible(boolean visible) {
        keySearchResultContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        searchButtonsLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
        if (visible) {
            boolean isEmpty = poiSearchAdapter.isEmpty();
            listLayout.updateView(isEmpty);
            if (isEmpty) {
                keySearchEmptyView.refreshView(searchMode, searchEditText.getText().toString().trim());
            }
            setAssistantHudVisible(isEmpty && (searchMode == KeySearchMode.NAME || searchMode == KeySearchMode.ADDRESS));
        } else {
            listLayout.updateView(false);
            setAssistantHudVisible(false);
        }
    }

    private void openRecordEntity(FeatureEntity entity, RecordType<FeatureEntity> type) {
        if (entity == null) {
            return;
        }
        if (PoiTypesConfig.isInfoCategory(entity)) {
            openPoiWeb(entity);
            return;
        }
        if (!MainMapStatusManager.getMapModeCityCode().equals(entity.getCityCode())) {
            MainMapStatusManager.getMapModeStatus().setCityCode(entity.getCityCode(), "click_history");
            resetSearchInput(featureEntity != null);
        }
        RecordManager.getManagerForType(type).add(entity);
        ArrayList<FeatureEntity> entityArrayList = getSearchResultActivityArray(null, entity);
        int index = entityArrayList.indexOf(entity);
        if (type == RecordType.SEARCH_RECORD) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra(EXTRA_FEATURE_ARRAY, entityArrayList);
            intent.putExtra(EXTRA_TARGET_INDEX, index);
            intent.putExtra(EXTRA_SOURCE, PoiEventRecordManager.PoiSource.HISTORY);
            intent.putExtra("key_intent_target", MainActivity.INTENT_TARGET.MAP);
            startActivity(intent);
        } else if (type == RecordType.FAVORITE_RECORD) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra(EXTRA_FEATURE_ARRAY, entityArrayList);
            intent.putExtra(EXTRA_SOURCE, PoiEventRecordManager.PoiSource.FAVORITE);
            intent.putExtra("key_intent_target", MainActivity.INTENT_TARGET.MAP);
            startActivity(intent);
        }
    }

    /**
     * Info-category entries open a web page. A city entry switches the map city, clears activities
     * above MainActivity and finishes this screen. Any other entry switches the city if needed and
     * is saved to search history only when the input has text. It is then sent to the map with its
     * array and index, and the array is cached in PoiManager.
     */
    @Override
    public void onListItemClicked(Object object) {
        FeatureEntity entity = (FeatureEntity) object;
        if (PoiTypesConfig.isInfoCategory(entity)) {
            openPoiWeb(entity);
            return;
        }
        List<FeatureEntity> entityList = poiSearchAdapter.getData();
        ArrayList<FeatureEntity> entityArrayList = getSearchResultActivityArray(entityList, entity);
        int index = entityArrayList.indexOf(entity);
        if (entity.isCityType()) {
            if (!MainMapStatusManager.getMapModeCityCode().equals(entity.getCityCode())) {
                MainMapStatusManager.getMapModeStatus().setCityCode(entity.getCityCode(), "search_city");
            }
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra(EXTRA_FEATURE_ARRAY, entityArrayList);
            intent.putExtra(EXTRA_TARGET_INDEX, index);
            intent.putExtra("key_intent_target", MainActivity.INTENT_TARGET.MAP);
            startActivity(intent);
            finish();
        } else {
            if (!MainMapStatusManager.getMapModeCityCode().equals(entity.getCityCode())) {
                MainMapStatusManager.getMapModeStatus().setCityCode(entity.getCityCode(), "search_poi");
            }
            if (!searchEditText.getText().toString().equals("")) {
                RecordManager.searchRecordManager().add(entity);
            }

            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra(EXTRA_FEATURE_ARRAY, entityArrayList);
            intent.putExtra(EXTRA_TARGET_INDEX, index);
            intent.putExtra(EXTRA_SOURCE, PoiEventRecordManager.PoiSource.SEARCH_KEY);
            intent.putExtra("key_intent_target", MainActivity.INTENT_TARGET.MAP);
            startActivity(intent);
            PoiManager.getInstance().cacheFeatureEntity(entityArrayList.toArray(new FeatureEntity[entityArrayList.size()]));
        }
    }

    /**
     * Returns the features the map should show for a pick. A city entry, a call without a list, or
     * a pick missing from the list each yield just the pick. Otherwise it copies the window from
     * index - backupCount to index + forwardCount. With both counts at 0, picking item 3 of 10
     * gives a one-item list holding item 3, so the caller's indexOf returns 0.
     */
    public static ArrayList<FeatureEntity> getSearchResultActivityArray(List<FeatureEntity> entityList, FeatureEntity inputEntity) {
        if (inputEntity.isCityType()) {
            ArrayList<FeatureEntity> entities = new ArrayList<>(1);
            entities.add(inputEntity);
            return entities;
        }
        if (entityList == null) {
            ArrayList<FeatureEntity> entities = new ArrayList<>(1);
            entities.add(inputEntity);
            return entities;
        }
        for (int i = entityList.size() - 1; i >= 0; i--) {
            if (inputEntity.isCityType()) {
                entityList.remove(i);
            }
        }

        int index = entityList.indexOf(inputEntity);
        if (index < 0) {
            ArrayList<FeatureEntity> entities = new ArrayList<>(1);
            entities.add(inputEntity);
            return entities;
        }
        int backupCount = 0;
        int forwardCount = 0;
        ArrayList<FeatureEntity> entities = new ArrayList<>(1);
        if (index - backupCount < 0) {
            for (int i = 0; i <= backupCount && i < entityList.size(); i++) {
                entities.add(entityList.get(i));
            }
        } else if (index + forwardCount >= entityList.size()) {
            for (int i = Math.max(entityList.size() - 1, 0); i < entityList.size(); i++) {
                entities.add(entityList.get(i));
            }
        } else {
            for (int i = index - backupCount; i <= index + forwardCount; i++) {
                entities.add(entityList.get(i));
            }
        }
        return entities;
    }

    /**
     * Opens the entry's web detail page, tagged "poi_web_type_detail".
     */
    private void openPoiWeb(FeatureEntity entity) {
        PoiWebActivity.startActivity(this, entity, "poi_web_type_detail");
    }

    /**
     * Pulling past the bottom loads the next page only while the footer is attached. The listener
     * is detached first so repeated overscroll events in the same drag cannot send duplicate
     * requests; addLoadMoreFooter reattaches it.
     */
    @Override
    public void onOverScrollMax(boolean isTop) {
        if (!isTop) {
            if (listLayout.getOverScrollListView().getFooterViewsCount() > 0) {
                listLayout.getOverScrollListView().setOnOverScrollListener(null);
                doSearch(false);
            }
        }
    }

    @Override
    public void onRecordFragmentScrolled() {
        // Scrolls and clicks in the lists and pager hide the keyboard so it does not cover the
        // content.
        hideKeyboard(searchEditText);
    }

    @Override
    public void onPageChanged() {
        hideKeyboard(searchEditText);
    }

    @Override
    public void onProductListScrolled() {
        hideKeyboard(searchEditText);
    }

    @Override
    public void onProductEmptyViewClicked() {
        hideKeyboard(searchEditText);
    }

    @Override
    public void onProductContentViewClicked() {
        hideKeyboard(searchEditText);
    }

    @Override
    public void onListScrolled() {
        hideKeyboard(searchEditText);
    }

    /**
     * Only selecting the category tab hides the keyboard; moving to the history tab, as onClick
     * does, leaves it open.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if (tab.getPosition() == pagerFragments.indexOf(categoryFragment)) {
            hideKeyboard(SearchboxActivity.this.searchEditText);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Dispatches on the action string. "search" shows or updates the tagged category result
     * fragment and logs an analytics event. Other actions open a mini program, an in-app page
     * built from WEB_BASE_URL + path plus params, the system browser (only when a url is set), or
     * post screens. Unknown actions show a toast asking for an app update, and the click is
     * reported for every action.
     */
    @Override
    public void onCategoryItemClicked(CategoryConfigEntity.CategoryEntity categoryEntity) {
        hideKeyboard(SearchboxActivity.this.searchEditText);
        switch (categoryEntity.action) {
            case "search": {
                String order = categoryEntity.default_order;
                // The fragment is created once through replace under its tag; later clicks show it
                // if hidden and give it the new search type.
                if (getPoiTypeFragment() == null) {
                    PoiTypeSearchResultFragment mFragment = new PoiTypeSearchResultFragment();
                    mFragment.setSearchType(categoryEntity, featureEntity, fromSource, order);
                    getSupportFragmentManager().beginTransaction().replace(R.id.search_result_fragment_container, mFragment, POI_TYPE_FRAGMENT_TAG).commit();
                } else {
                    if (getPoiTypeFragment().isHidden()) {
                        getSupportFragmentManager().beginTransaction().show(getPoiTypeFragment()).commit();
                    }
                    getPoiTypeFragment().setSearchType(categoryEntity, featureEntity, fromSource, order);
                }
                HashMap<String, String> map = new HashMap<>(1);
                map.put("type", categoryEntity.type);
                Analytics.onEvent("type_clicked", map);
                break;
            }
            case "open_mp": {
                String miniPath = WeChatManager.getMPPath(categoryEntity.path, WeChatManager.LaunchMPFrom.SEARCH_CATEGORY, categoryEntity.params);
                WeChatManager.launchMiniProgram(categoryEntity.mp_id, miniPath);
                break;
            }

            case "webview": {
                String webUrl = AppConstants.WEB_BASE_URL + categoryEntity.path;
                webUrl = BaseRequest.getRequestUrl(webUrl, categoryEntity.params);
                CKWebActivity.startGeneralActivity(this, webUrl, true, null);
                break;
            }
            case "system_webview": {
                if (!TextUtils.isEmpty(categoryEntity.url)) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(categoryEntity.url));
                    startActivity(i);
                }
                break;
            }
            case "post": {
                PostsForSingleOneActivity.startActivity(SearchboxActivity.this, categoryEntity.post_id, false, false);
                break;
            }
            case "post_topic": {
                PostsForTopicActivity.startActivity(this, categoryEntity.post_id, categoryEntity.topic);
                break;
            }
            case "post_city": {
                PostsForRegionActivity.startActivity(SearchboxActivity.this, "category", categoryEntity.area, categoryEntity.city, null, null);
                break;
            }
            default: {
                CKUtil.showCenterShortToast(getApplicationContext(), "暂不支持的操作，请更新应用");
                break;
            }
        }
        CityEntity cityEntity = MainMapStatusManager.getMapModeCityEntity();
        ReportApi.reportCategoryClick(cityEntity.areacode, cityEntity.citycode, categoryEntity.name);
    }

    private void openCategorySearch(CategoryConfigEntity.CategoryEntity categoryEntity, String order) {
        if (getPoiTypeFragment() == null) {
            PoiTypeSearchResultFragment mFragment = new PoiTypeSearchResultFragment();
            mFragment.setSearchType(categoryEntity, featureEntity, fromSource, order);
            getSupportFragmentManager().beginTransaction().replace(R.id.search_result_fragment_container, mFragment, POI_TYPE_FRAGMENT_TAG).commit();
        } else {
            if (getPoiTypeFragment().isHidden()) {
                getSupportFragmentManager().beginTransaction().show(getPoiTypeFragment()).commit();
            }
            getPoiTypeFragment().setSearchType(categoryEntity, featureEntity, fromSource, order);
        }
        HashMap<String, String> map = new HashMap<>(1);
        map.put("type", categoryEntity.type);
        Analytics.onEvent("type_clicked", map);
    }

    /**
     * Ignored while a request is in flight. In keyword modes, each press moves on NORMAL → NAME →
     * ADDRESS and restarts from page 1; in ADDRESS a press does nothing. In LATLNG it builds a
     * custom location from the parsed text, caches it and opens it as if it were picked from the
     * list; text that does not parse does nothing.
     */
    @Override
    public void onSearchBtnClicked() {
        if (isSearching) {
            return;
        }
        setSearchFocus(false);
        if (searchMode == KeySearchMode.LATLNG) {
            LatLng latLng = CKUtil.formatStringToLatLng(searchEditText.getText().toString().trim());
            if (latLng != null) {
                // The factory takes floats, so the parsed coordinates are narrowed before the
                // entity is built.
                FeatureEntity entity = FeatureEntity.CustomLocationPoiEntity((float) latLng.getLatitude(), (float) latLng.getLongitude(), null);
                PoiManager.getInstance().cacheFeatureEntity(entity);
                onListItemClicked(entity);
            }
        } else if (searchMode == KeySearchMode.NAME) {
            setSearchMode(KeySearchMode.ADDRESS);
            searchPage = DEFAULT_PAGE;
            hasMoreResults = false;
            doSearch(true);
        } else if (searchMode == KeySearchMode.NORMAL) {
            setSearchMode(KeySearchMode.NAME);
            searchPage = DEFAULT_PAGE;
            hasMoreResults = false;
            doSearch(true);
        }
    }

    @Override
    public void onHelpClicked() {
        openAssistantChat();
    }

    @Override
    public void onQuestionBntClicked() {

    }

    /**
     * Each callback is tagged with lastSearchTime at creation, and every handler first checks
     * isTagValid. After any later restamp (an edit, a clear, back or destroy), a late response is
     * dropped, leaving isSearching and the progress bar to the newer request.
     */
    private PoiSearchCallback<CKHTTPJsonResponse> createSearchCallback() {
        return new PoiSearchCallback<CKHTTPJsonResponse>(lastSearchTime) {
            @Override
            public void onSuccess(PoiSearchResult result) {
                if (isTagValid()) {
                    // hasMoreResults must be set before addSearchResults, which reads it to pick
                    // the next page and to decide whether to show the footer.
                    hasMoreResults = result.hasMore();
                    isSearching = false;
                    hideSearchProgress();
                    addSearchResults(result);
                    setResultsVisible(true);
                }
            }

            @Override
            public void onFail(CKHTTPJsonResponse errorResponse) {
                handleFailure(errorResponse);
            }

            @Override
            public void onError(Request request, Exception exception) {
                if (isTagValid()) {
                    isSearching = false;
                    hideSearchProgress();
                    showErrorInfoHud(exception);
                    // searchPage still holds the failed page, because it advances only on success.
                    // On page 1, NORMAL mode hides the result area and other modes show the empty
                    // view. On later pages the footer is re-added so the user can retry.
                    if (searchPage == DEFAULT_PAGE) {
                        if (searchMode == KeySearchMode.NORMAL) {
                            setResultsVisible(false);
                        } else {
                            keySearchEmptyView.refreshView(searchMode, searchEditText.getText().toString().trim());
                        }
                    } else {
                        addLoadMoreFooter();
                    }
                }
            }

            private void handleFailure(CKHTTPJsonResponse errorResponse) {
                if (isTagValid()) {
                    isSearching = false;
                    hideSearchProgress();
                    // The server's message is shown as a toast before the same page-dependent
                    // handling as onError.
                    Toast.makeText(SearchboxActivity.this, errorResponse.msg, Toast.LENGTH_SHORT).show();
                    if (searchPage == DEFAULT_PAGE) {
                        if (searchMode == KeySearchMode.NORMAL) {
                            setResultsVisible(false);
                        } else {
                            keySearchEmptyView.refreshView(searchMode, searchEditText.getText().toString().trim());
                        }
                    } else {
                        addLoadMoreFooter();
                    }
                }
            }

            // only handle responses belonging to the latest search
            private boolean isTagValid() {
                // The tag stored at creation is compared with equals against the current
                // lastSearchTime, so any restamp since then makes this false.
                return this.tag != null && this.tag.equals(lastSearchTime);
            }
        };
    }

    @Override
    public void onClick(View v) {
        // The hud opens the assistant chat. Tapping the input switches from the category tab to
        // the history tab and gives the search box focus.
        if (v == assistantHud) {
            openAssistantChat();
        } else if (v == searchEditText) {
            if (viewPager.getCurrentItem() == pagerFragments.indexOf(categoryFragment)) {
                viewPager.setCurrentItem(pagerFragments.indexOf(historyFragment));
            }
            setSearchFocus(true);
        }
    }

    /**
     * Opens a history or favorite entry. Info categories go to the web page. If the entry's city
     * differs from the map city, the map city switches and the input is reset for it. The entry is
     * re-added to its own record list, then MainActivity gets a one-item array. History picks
     * carry an index and the HISTORY source; favorites carry only the FAVORITE source.
     */
    @Override
    public void onRecordItemClicked(FeatureEntity entity, RecordType<FeatureEntity> type) {
        if (entity == null) {
            return;
        }
        if (PoiTypesConfig.isInfoCategory(entity)) {
            openPoiWeb(entity);
            return;
        }
        if (!MainMapStatusManager.getMapModeCityCode().equals(entity.getCityCode())) {
            MainMapStatusManager.getMapModeStatus().setCityCode(entity.getCityCode(), "click_history");
            resetSearchInput(featureEntity != null);
        }
        RecordManager.getManagerForType(type).add(entity);
        ArrayList<FeatureEntity> entityArrayList = getSearchResultActivityArray(null, entity);
        int index = entityArrayList.indexOf(entity);
        if (type == RecordType.SEARCH_RECORD) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra(EXTRA_FEATURE_ARRAY, entityArrayList);
            intent.putExtra(EXTRA_TARGET_INDEX, index);
            intent.putExtra(EXTRA_SOURCE, PoiEventRecordManager.PoiSource.HISTORY);
            intent.putExtra("key_intent_target", MainActivity.INTENT_TARGET.MAP);
            startActivity(intent);
        } else if (type == RecordType.FAVORITE_RECORD) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra(EXTRA_FEATURE_ARRAY, entityArrayList);
            intent.putExtra(EXTRA_SOURCE, PoiEventRecordManager.PoiSource.FAVORITE);
            intent.putExtra("key_intent_target", MainActivity.INTENT_TARGET.MAP);
            startActivity(intent);
        }
    }
}
