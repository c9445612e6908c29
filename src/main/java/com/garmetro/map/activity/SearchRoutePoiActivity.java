/*
 * Lets the user search points of interest in the current city and hands one back as the start or
 * end of a route. Each edit of the search box resets paging and, for non-empty text, calls
 * searchPoi. It either replays a cached response or shows the progress bar and asks PoiApi,
 * passing a PoiSearchCallback that carries the cache key. handleSearchResult fills poiList, which
 * the adapter shares, and shows the "load more" footer while the response reports more pages; the
 * footer raises pageNumber and searches again. Tapping a row returns its coordinates to the caller
 * through setResult, keyed by startOrEnd.
 */
package com.garmetro.map.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.R;
import com.garmetro.map.adapter.PoiListAdapter;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.manager.CityManager;
import com.garmetro.map.network.PoiApi;
import com.garmetro.map.utils.LocationManager;
import com.garmetro.map.view.ActionBarIcons;
import com.garmetro.map.view.TextAwesome;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 搜索路线起点或终点的 POI
 */

public class SearchRoutePoiActivity extends BaseStatelessActivity {

    private TextAwesome backButton;
    private ImageView clearButton;
    EditText searchInput;
    ListView resultListView;
    private PoiListAdapter poiAdapter;
    TextView loadMoreView;
    ProgressBar progressBar;

    /**
     * Shared with poiAdapter, which was built on this list, so changes here appear after
     * notifyDataSetChanged.
     */
    ArrayList<FeatureEntity> poiList = new ArrayList<>();

    /**
     * Read from the "start_or_end" extra: 1 fills the start extras of the result, 2 fills the end
     * extras, and any other value returns RESULT_OK with no coordinates.
     */
    int startOrEnd = 0; // 起点 or 终点
    /**
     * Page of the current query, starting at 1; on page 1 the next result replaces the list, on
     * higher pages it is appended.
     */
    int pageNumber = 1;
    /**
     * Responses keyed by buildCacheKey, so repeating a query and page skips the network.
     */
    HashMap<String, JSONObject> resultCache = new HashMap<>();
    /**
     * Number of searches started without a matching hideLoading call; the progress bar stays
     * visible while it is above zero.
     */
    int pendingRequests = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requested after super.onCreate but before setContentView, the order a window feature
        // needs.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 无标题
        setContentView(R.layout.activity_search_route_poi);

        // 底部 加载更多
        loadMoreView = new TextView(this);
        // The footer is built before setListeners, which attaches its click handler;
        // handleSearchResult decides when it is actually in the list.
        loadMoreView.setText("加载更多");
        loadMoreView.setGravity(Gravity.CENTER);
        loadMoreView.setTextSize(16);
        loadMoreView.setPadding(0,30,0,30);

        bindViews();
        setListeners();
    }

    private void bindViews(){
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        backButton = (TextAwesome) findViewById(R.id.iv_back);
        clearButton = (ImageView) findViewById(R.id.iv_searchbox_search_clean);
        searchInput = (EditText) findViewById(R.id.edittext_searchbox_search_input);
        ActionBarIcons backIcon = ActionBarIcons.getBackIcon(Color.BLACK, 35);
        ActionBarIcons.setBoundAndShow(backButton, backIcon);
        resultListView = (ListView) findViewById(R.id.lv_poi_forRoute);
        poiAdapter = new PoiListAdapter(this, poiList);
        resultListView.setAdapter(poiAdapter);
        Intent intent = getIntent();
        // Defaults to 0 when the extra is missing, which matches neither start nor end.
        startOrEnd = intent.getIntExtra("start_or_end", 0);
    }

    private void setListeners(){
        // 加载更多
        loadMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Raising the page before searching makes handleSearchResult append instead of
                // replace.
                pageNumber++;
                searchPoi();
            }
        });
        // 返回键
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 点击 清除
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher below, which empties the results.
                searchInput.setText("");
            }
        });
        // 输入框监听器
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    clearButton.setVisibility(View.GONE);
                }
                else {
                    clearButton.setVisibility(View.VISIBLE);
                }
                // Every edit starts again from page 1 with an empty list and no footer; an empty
                // box stops here, so deleting all text clears the results without searching.
                resetPaging();
                if (s.length() > 0) {
                    searchPoi();
                }
            }
        });

        // 选中结果
        resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes poiList directly, so on page 1 with a known location, position
                // 0 is the my-location entry.
                FeatureEntity entity = poiList.get(position);
                Intent intent = new Intent(SearchRoutePoiActivity.this, RouteActivity.class);
                if (startOrEnd == 1 && entity != null) {
                    intent.putExtra("featureEntityStartLat", entity.center.lat);
                    intent.putExtra("featureEntityStartLon", entity.center.lon);
                    intent.putExtra("featureEntityStartType", SearchPickerActivity.LOCATION_TYPE_SPECIFYPOI);
                } else if (startOrEnd == 2 && entity != null) {
                    intent.putExtra("featureEntityEndLat", entity.center.lat);
                    intent.putExtra("featureEntityEndLon", entity.center.lon);
                    intent.putExtra("featureEntityEndType", SearchPickerActivity.LOCATION_TYPE_SPECIFYPOI);
                }
                // RESULT_OK is set even when startOrEnd matches neither case.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private void resetPaging() {
        pageNumber = 1;
        poiList.clear();
        resultListView.removeFooterView(loadMoreView);
        poiAdapter.notifyDataSetChanged();
    }

    private void removeListeners() {
        loadMoreView.setOnClickListener(null);
        backButton.setOnClickListener(null);
        clearButton.setOnClickListener(null);
        resultListView.setOnItemClickListener(null);
    }

    final void handleSearchResult(JSONObject data) {
        // Page 1 replaces the list; later pages add after what is already shown.
        if (pageNumber == 1) {
            // 初始化，先清空
            poiList.clear();
        }
        // The my-location entry goes in before the features, so it sits at the top of the first
        // page and is never repeated on later pages.
        if (pageNumber == 1 && LocationManager.getInstance().getGeoPoint() != null) {
            addMyLocation();
        }

        final JSONArray dataList = data.getJSONArray("features");
        for (int i = 0; i < dataList.size(); i++) {
            final FeatureEntity resultFeature = dataList.getObject(i, FeatureEntity.class);
            poiList.add(resultFeature);
        }

        // E.g. hasMore true on page 1 adds the footer; when a later page returns false it is
        // removed and paging stops.
        if (data.getBoolean("hasMore")) {
            addFooterIfAbsent(resultListView, loadMoreView);
        } else {
            removeFooter(resultListView, loadMoreView);
        }

        poiAdapter.notifyDataSetChanged();
    }

    // hasMore === true 则添加footer
    private static void addFooterIfAbsent(ListView listView, View footer) {
        // The list only ever gets this one footer, so a count of zero means it is absent, and the
        // check keeps it from being added twice.
        if (listView.getFooterViewsCount() <= 0) {
            listView.addFooterView(footer);
        }
    }

    // hasMore === false 则移除footer
    private static void removeFooter(ListView listView, View footer) {
        if (listView.getFooterViewsCount() != 0) {
            listView.removeFooterView(footer);
        }
    }

    private void searchPoi() {
        String cityCode = CityManager.getCurrentCityCode();
        // CityManager supplies both codes, so the same keyword in another city produces a
        // different key and request.
        String cityAreaCode = CityManager.getCurrentCityEntity().areacode;
        String cacheKey = buildCacheKey(cityAreaCode, cityCode, searchInput.getText().toString(),
                "", pageNumber);
        // A cache hit is handled at once and never touches pendingRequests or the progress bar.
        if (resultCache.containsKey(cacheKey)) {
            handleSearchResult(resultCache.get(cacheKey));
            return;
        }

        // 顶部的 progressBar
        showLoading();
        // The fixed arguments ("route", empty kind, false, 0.0, 0.0) correspond to the constant
        // parts that buildCacheKey writes into the key.
        PoiApi.searchPoi(cityAreaCode, cityCode, "route", searchInput.getText().toString(), "",
                false, 0.0, 0.0, pageNumber,
                new PoiSearchCallback(this, cacheKey));

    }

    private void showLoading() {
        pendingRequests++;
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        // Clamped at zero so an extra call cannot make the counter negative; e.g. two searches in
        // flight give 2, the first completion leaves 1 with the bar visible, and the second hides
        // it.
        pendingRequests = Math.max(pendingRequests - 1, 0);
        progressBar.setVisibility(pendingRequests == 0
                ? View.GONE
                : View.VISIBLE);
    }

    private static String buildCacheKey(String cityAreaCode, String cityCode, String keyword, String kind, int page) {
        // E.g. area "A", city "B", keyword "cafe", page 2 gives "AB" + "cafe" + "" + "0.0" + "0.0"
        // + "2" + "false", that is "ABcafe0.00.02false".
        return cityAreaCode + cityCode + keyword + kind + 0.0 + 0.0 + page + "false";
    }

    private void addMyLocation() {
        FeatureEntity myLocationEntity = FeatureEntity.MyLocationEntity();
        // Appended to poiList; handleSearchResult calls this right after clearing the list, which
        // places it first.
        poiList.add(myLocationEntity);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the click listeners once the base class has run its own teardown.
        removeListeners();
    }
}
