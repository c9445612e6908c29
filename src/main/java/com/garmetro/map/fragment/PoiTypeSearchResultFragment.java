/*
 * Shows a paged list of places for one category, with recommend, distance and rating sort tabs.
 * setSearchType stores the category, centre feature, source and sort key, and onViewCreated (or
 * setSearchType once a view exists) runs initSearchState, which builds a new adapter and picks the
 * first sort. switchSortType clears the list and calls search. search tags each request with
 * requestTime, so only the latest response reaches refreshListView. refreshListView appends rows,
 * advances nextPage and shows or removes the load-more footer, whose click or an over-scroll loads
 * the next page.
 */
package com.garmetro.map.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garmetro.map.R;
import com.garmetro.map.activity.PoiWebActivity;
import com.garmetro.map.activity.SearchboxActivity;
import com.garmetro.map.activity.main.MainActivity;
import com.garmetro.map.adapter.PoiSearchResultAdapter;
import com.garmetro.map.cache.PoiManager;
import com.garmetro.map.entity.CategoryConfigEntity;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.PoiTypesEntity;
import com.garmetro.map.manager.MainMapStatusManager;
import com.garmetro.map.manager.PoiEventRecordManager;
import com.garmetro.map.manager.PoiSearchManager;
import com.garmetro.map.network.BaseRequest;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.LocationMonitor;
import com.garmetro.map.utils.PoiTypesConfig;
import com.garmetro.map.view.OverScrollListView;
import com.garmetro.map.view.TextAwesome;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;

import okhttp3.Request;

public final class PoiTypeSearchResultFragment extends BaseFragment implements OverScrollListView.OnOverScrollListener {

    private static final String LOG_TAG = "PoiTypeSearchResultFrag";

    private TextAwesome backButton;
    private TextAwesome searchButton;
    private TextView titleView;
    private TextView recommendTab;
    private TextView distanceTab;
    private TextView rateTab;
    private OverScrollListView resultListView;
    private TextView loadMoreView;
    private ProgressBar progressBar;
    /**
     * Created again by each initSearchState, so rows from an earlier category or centre are
     * dropped with the old adapter.
     */
    PoiSearchResultAdapter adapter;
    private CategoryConfigEntity.CategoryEntity category;
    /**
     * Reference point for distance sorting. switchSortType may replace a null value with a
     * current-location entity, which then stays for later searches, the title and the search
     * button.
     */
    FeatureEntity centerFeature;
    private String fromSource;
    private String sortKey;
    /**
     * Starts at 0, the same value as SortType.UNKNOWN, and holds the tab whose results are listed.
     */
    private int sortType;
    /**
     * Next page number to request. It is reset to 1 on every sort change and increased only after
     * a successful response.
     */
    private int nextPage;
    /**
     * Tag of the latest request. Callbacks whose tag differs belong to a request that a newer
     * search has replaced, and they return without touching the views.
     */
    private long requestTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.poi_type_search_result_fragment, container, false);
        backButton = (TextAwesome) rootView.findViewById(R.id.search_fragment_title_back);
        titleView = (TextView) rootView.findViewById(R.id.textTitle);
        recommendTab = (TextView) rootView.findViewById(R.id.recommend_priority);
        distanceTab = (TextView) rootView.findViewById(R.id.distance_priority);
        rateTab = (TextView) rootView.findViewById(R.id.grade_priority);
        resultListView = (OverScrollListView) rootView.findViewById(R.id.type_search_result);
        progressBar = (ProgressBar) rootView.findViewById(R.id.type_search_progress);
        searchButton = (TextAwesome) rootView.findViewById(R.id.awesomeSearch);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Footer for loading the next page, built in code. The text size is in dp, but the padding
        // is 30 raw pixels.
        loadMoreView = new TextView(getContext());
        loadMoreView.setText(R.string.load_more);
        loadMoreView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
        loadMoreView.setGravity(Gravity.CENTER);
        loadMoreView.setTextColor(0xFF000000);
        loadMoreView.setPadding(0, 30, 0, 30);

        // bind events
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), SearchboxActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("reset", true);
                // Passes the current centre, which may be null or the current-location entity made
                // by switchSortType.
                intent.putExtra("featureEntity", centerFeature);

                startActivity(intent);
            }
        });
        loadMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        recommendTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchSortType(SortType.RECOMMEND);
            }
        });
        distanceTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchSortType(SortType.DISTANCE);
            }
        });
        rateTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchSortType(SortType.RATE);
            }
        });
        resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Skips positions past the adapter's rows, such as the load-more footer added
                // after them.
                if (position >= adapter.getCount()) {
                    return;
                }

                FeatureEntity feature = (FeatureEntity) adapter.getItem(position);
                // Info-type categories open a web detail page. Every other result is shown on the
                // map.
                if (!PoiTypesConfig.isInfoCategory(feature)) {
                    // poi, search keyword or search type

                    // update cityCode
                    String cityCode = MainMapStatusManager.getMapModeCityCode();
                    // The map's city switches only when the tapped result lies in another city.
                    // The second argument records whether the result is a city or a place.
                    if (!cityCode.equals(feature.getCityCode())) {
                        if (feature.isCityType()) {
                            MainMapStatusManager.getMapModeStatus().setCityCode(feature.getCityCode(), "search_city");
                        } else {
                            MainMapStatusManager.getMapModeStatus().setCityCode(feature.getCityCode(), "search_poi");
                        }
                    }

                    // Builds the list that MainActivity receives and finds the tapped feature's
                    // index in it, so the map can open on that result.
                    ArrayList<FeatureEntity> features = SearchboxActivity.getSearchResultActivityArray(adapter.getData(), feature);
                    int targetIndex = features.indexOf(feature);

                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("search_result_feature_array", features);
                    intent.putExtra("search_result_target_index", targetIndex);
                    intent.putExtra("search_result_source", PoiEventRecordManager.PoiSource.SEARCH_TYPE);
                    intent.putExtra("key_intent_target", MainActivity.INTENT_TARGET.MAP);

                    startActivity(intent);
                    PoiManager.getInstance().cacheFeatureEntity(features.toArray(new FeatureEntity[features.size()]));
                } else {
                    // xxxInfo sub category
                    openPoiDetail(feature);
                }
            }
        });


        // Needs setSearchType to have been called first, because initSearchState reads category
        // through updateTitle.
        initSearchState();
    }

    @Override
    public void onDestroyView() {
        // unbind click events
        backButton.setOnClickListener(null);
        loadMoreView.setOnClickListener(null);
        recommendTab.setOnClickListener(null);
        distanceTab.setOnClickListener(null);
        rateTab.setOnClickListener(null);
        resultListView.setOnOverScrollListener(null);
        resultListView.setOnItemClickListener(null);

        // Cancels the requests that search started with this fragment as owner and drops its
        // search callbacks before the views are released.
        BaseRequest.cancelRequests(this);
        PoiSearchManager.getInstance().removeSearchCallback(this);
        super.onDestroyView();
    }

    @Override
    public void onOverScrollMax(boolean isMax) {
        // Requests the next page only while the footer is present. The over-scroll listener itself
        // is attached only by showLoadMoreFooter.
        if (!isMax && resultListView.getFooterViewsCount() > 0) {
            search();
        }
    }

    private void initSearchState() {
        updateTitle(category);

        // Centre for the adapter: the centre feature if set, otherwise the current location, which
        // may be null.
        LatLng centerLatLng = LocationMonitor.getInstance().getLatLng();
        if (centerFeature != null) {
            centerLatLng = centerFeature.getLatLng();
        }

        // init adapter and types state for new search
        adapter = new PoiSearchResultAdapter(centerLatLng);
        resultListView.setAdapter(adapter);
        nextPage = 1;
        // Setting UNKNOWN here keeps the same-type check in switchSortType from returning early,
        // so a new search always runs, even with the sort that was shown before.
        sortType = SortType.UNKNOWN;

        int sort = 0;
        // Maps the sort key to a sort. An unrecognised key, a null key, or "dist" with no centre
        // and no location leaves sort at 0 (UNKNOWN).
        if (sortKey != null) {
            switch (sortKey) {
                case "dist":
                    if (centerLatLng != null) {
                        sort = SortType.DISTANCE;
                    }
                    break;
                case "rate":
                    sort = SortType.RATE;
                    break;
                case "rec":
                    sort = SortType.RECOMMEND;
                    break;
            }
        }
        // Fallback: distance when a centre feature is given, recommend otherwise. For example,
        // "dist" with no centre feature and no location falls to RECOMMEND.
        if (sort == SortType.UNKNOWN) {
            if (centerFeature == null) {
                sort = SortType.RECOMMEND;
            } else {
                sort = SortType.DISTANCE;
            }
        }
        switchSortType(sort);
    }

    /**
     * Attaches the same listeners as onViewCreated. unbindClickListeners detaches them again.
     */
    private void bindClickListeners() {
        // bind events
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), SearchboxActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("reset", true);
                intent.putExtra("featureEntity", centerFeature);

                startActivity(intent);
            }
        });
        loadMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        recommendTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchSortType(SortType.RECOMMEND);
            }
        });
        distanceTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchSortType(SortType.DISTANCE);
            }
        });
        rateTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchSortType(SortType.RATE);
            }
        });
        resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= adapter.getCount()) {
                    return;
                }

                FeatureEntity feature = (FeatureEntity) adapter.getItem(position);
                if (!PoiTypesConfig.isInfoCategory(feature)) {
                    // poi, search keyword or search type

                    // update cityCode
                    String cityCode = MainMapStatusManager.getMapModeCityCode();
                    if (!cityCode.equals(feature.getCityCode())) {
                        if (feature.isCityType()) {
                            MainMapStatusManager.getMapModeStatus().setCityCode(feature.getCityCode(), "search_city");
                        } else {
                            MainMapStatusManager.getMapModeStatus().setCityCode(feature.getCityCode(), "search_poi");
                        }
                    }

                    ArrayList<FeatureEntity> features = SearchboxActivity.getSearchResultActivityArray(adapter.getData(), feature);
                    int targetIndex = features.indexOf(feature);

                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("search_result_feature_array", features);
                    intent.putExtra("search_result_target_index", targetIndex);
                    intent.putExtra("search_result_source", PoiEventRecordManager.PoiSource.SEARCH_TYPE);
                    intent.putExtra("key_intent_target", MainActivity.INTENT_TARGET.MAP);

                    startActivity(intent);
                    PoiManager.getInstance().cacheFeatureEntity(features.toArray(new FeatureEntity[features.size()]));
                } else {
                    // xxxInfo sub category
                    openPoiDetail(feature);
                }
            }
        });
    }

    /**
     * Resets paging, footer, list and tab highlights for the chosen sort, then requests page 1.
     * Choosing the sort already shown does nothing.
     */
    private void switchSortType(int type) {
        if (sortType == type) {
            return;
        }
        if (type == SortType.DISTANCE) {
            LatLng myLatLng = LocationMonitor.getInstance().getLatLng();
            // Distance sorting needs a reference point. With neither a centre nor a location, a
            // toast is shown and the tabs and list stay as they were.
            if (centerFeature == null && myLatLng == null) {
                Toast.makeText(getContext(), "暂时没有位置信息", Toast.LENGTH_SHORT).show();
                return;
            }
            // without a center feature, sort by distance from the current location
            if (centerFeature == null) {
                // The current location becomes the centre from now on, so search can read its
                // coordinates, ids and codes.
                centerFeature = FeatureEntity.MyLocationEntity(myLatLng.getLatitude(), myLatLng.getLongitude());
            }
        }
        nextPage = 1;
        // Removes the footer and detaches over-scroll before the list is cleared, so no old page
        // can be requested for the new sort.
        hideLoadMoreFooter(true);
        sortType = type;
        adapter.clearTypeSearchResultData();
        // Rank badges are shown only in the recommend order.
        adapter.setShowRank(type == SortType.RECOMMEND);
        recommendTab.setSelected(type == SortType.RECOMMEND);
        distanceTab.setSelected(type == SortType.DISTANCE);
        rateTab.setSelected(type == SortType.RATE);
        search();
    }

    private void unbindClickListeners() {
        // unbind click events
        backButton.setOnClickListener(null);
        loadMoreView.setOnClickListener(null);
        recommendTab.setOnClickListener(null);
        distanceTab.setOnClickListener(null);
        rateTab.setOnClickListener(null);
        resultListView.setOnOverScrollListener(null);
        resultListView.setOnItemClickListener(null);
    }

    /**
     * set search info and start search
     */
    public void setSearchType(CategoryConfigEntity.CategoryEntity poiCategory, FeatureEntity centerFeature, String fromSource, String sortKey) {
        this.category = poiCategory;
        this.centerFeature = centerFeature;
        this.fromSource = fromSource;
        this.sortKey = sortKey;

        if (getView() != null) {
            initSearchState();
        }
    }

    /**
     * Requests page nextPage for the current category and sort. The response is handled only if no
     * newer search has started since.
     */
    final void search() {
        double lat = 0;
        double lng = 0;
        String featureId = null;
        String featureType = null;
        String featureAreaCode = null;
        String featureCityCode = null;
        boolean hasPoint = false;
        // Coordinates and centre-feature details are sent only for distance sorting. Other sorts
        // send zeros, nulls and hasPoint false.
        if (sortType == SortType.DISTANCE) {
            if (centerFeature == null) {
                return;
            }
            lat = centerFeature.getLatLng().getLatitude();
            lng = centerFeature.getLatLng().getLongitude();
            featureId = centerFeature.properties.id;
            featureType = centerFeature.getPoiTypesEntity().type;
            featureAreaCode = centerFeature.getAreaCode();
            featureCityCode = centerFeature.getCityCode();
            hasPoint = true;
        }

        // use ctyCode and areacode of center featureCenter
        String ctyCode = (TextUtils.isEmpty(featureCityCode) ? MainMapStatusManager.getMapModeCityCode() : featureCityCode);
        String areacode = (TextUtils.isEmpty(featureAreaCode) ? MainMapStatusManager.getMapModeCityEntity().areacode : featureAreaCode);

        // Disables the footer but keeps it in the list, and detaches over-scroll, so a second
        // request for the same page can't start while this one is loading.
        hideLoadMoreFooter(false);
        progressBar.setVisibility(View.VISIBLE);
        // A fresh nanosecond timestamp becomes the callback's tag. A later search overwrites
        // requestTime, so this callback's tag no longer matches.
        requestTime = SystemClock.elapsedRealtimeNanos();
        // The boolean argument is true only for the rating sort.
        PoiSearchManager.getInstance().searchPoi(this, areacode, ctyCode, null, category.type, featureId, featureType, fromSource, hasPoint, lat, lng, nextPage, sortType == SortType.RATE, new PoiSearchManager.PoiSearchCallback<CKHTTPJsonResponse>(Long.valueOf(requestTime)) {
            @Override
            public void onSuccess(PoiSearchManager.PoiSearchResult result) {
                if (tag == null || !tag.equals(requestTime)) {
                    return;
                }

                progressBar.setVisibility(View.GONE);
                refreshListView(result);

            }

            @Override
            public void onFail(CKHTTPJsonResponse jsonResponse) {
                CKHTTPJsonResponse response = jsonResponse;
                if (tag == null || !tag.equals(requestTime)) {
                    return;
                }

                progressBar.setVisibility(View.GONE);
                Toast.makeText(getActivity(), response.msg, Toast.LENGTH_SHORT).show();
                // After a failure, the footer comes back only if a page has already loaded, so the
                // user can retry. A failed first page leaves no footer.
                if (nextPage > 1) {
                    showLoadMoreFooter();
                }
            }

            @Override
            public void onError(Request request, Exception e) {
                if (tag == null || !tag.equals(requestTime)) {
                    return;
                }

                progressBar.setVisibility(View.GONE);
                this.showErrorInfoHud(e);
                if (nextPage > 1) {
                    showLoadMoreFooter();
                }
            }
        });
    }

    /**
     * Appends the page's features and sets the footer from hasMore. nextPage is increased here,
     * not taken from the response: after page 1 loads, nextPage becomes 2.
     */
    private void refreshListView(PoiSearchManager.PoiSearchResult result) {
        int thisPage = result.getPage();
        if (result.hasMore()) {
            showLoadMoreFooter();
        } else {
            resetLoadMore();
        }


        adapter.addTypeSearchResultData(result.getFeatures());
        if (thisPage == 1) {
            // Only the first page scrolls the list back to the top. Later pages keep the user's
            // position.
            resultListView.setSelectionAfterHeaderView();
        }

        nextPage++;

    }

    private void showLoadMoreFooter() {
        loadMoreView.setEnabled(true);
        // Adds the footer only when none is present, so repeated calls never stack duplicates.
        if (resultListView.getFooterViewsCount() <= 0) {
            resultListView.addFooterView(loadMoreView);
        }
        // Re-attaches over-scroll, which hideLoadMoreFooter detaches during every request.
        resultListView.setOnOverScrollListener(this);
    }

    private void resetLoadMore() {
        hideLoadMoreFooter(true);
    }

    /**
     * With false, the footer stays visible but disabled. With true, it is also removed.
     */
    private void hideLoadMoreFooter(boolean removeFooter) {
        loadMoreView.setEnabled(false);
        if (removeFooter && resultListView.getFooterViewsCount() > 0) {
            resultListView.removeFooterView(loadMoreView);
        }
        resultListView.setOnOverScrollListener(null);
    }

    private void openPoiDetail(FeatureEntity featureEntity) {
        PoiWebActivity.startActivity(getActivity(), featureEntity, "poi_web_type_detail");
    }

    private void updateTitle(CategoryConfigEntity.CategoryEntity poiCategory) {
        String type = poiCategory.type;

        String categoryText = "搜索";
        // Title text order: the category's own type_name, then the configured name for a known
        // type, then the default text.
        if (TextUtils.isEmpty(poiCategory.type_name)) {
            PoiTypesEntity poiTypesEntity = PoiTypesConfig.getInstance().getConfigForType(type);
            if (PoiTypesConfig.getInstance().isKnownType(type)) {
                categoryText = poiTypesEntity.getName();
            }
        } else {
            categoryText = poiCategory.type_name;
        }

        // Update Title
        if (centerFeature != null) {
            // has center point
            String text = centerFeature.properties.title;
            String content = String.format(getResources().getString(R.string.search_around_text), text, categoryText);
            // The title is coloured from index 1 to its length plus 1. This expects
            // search_around_text to place the title after one leading character. For example, a
            // 4-character title gives the span [1, 5).
            int titleStartIndex = 1;
            CharSequence actionText = CKUtil.getSpecialString(content, titleStartIndex, text.length() + titleStartIndex, getResources().getColor(R.color.main_red), 18.0f);
            titleView.setText(actionText);
        } else {
            // no center point
            titleView.setText(MainMapStatusManager.getMapModeCityEntity().city + categoryText);
        }
    }

    /**
     * Sort codes kept in sortType. UNKNOWN equals the int default, so an unset sort reads as
     * UNKNOWN.
     */
    private static final class SortType {
        private static final int UNKNOWN = 0x00;
        public static final int RECOMMEND = 0x01;
        public static final int DISTANCE = 0x02;
        public static final int RATE = 0x03;
    }

}
