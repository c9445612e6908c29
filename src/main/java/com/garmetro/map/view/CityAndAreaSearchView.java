/*
 * Switches between a browse list of all regions, shown while the input is blank, and a result list
 * filled from a remote area-and-city search. Each input change stores the keyword and either
 * restores the browse list or clears the results and sends a request; replies are dropped unless
 * their tag still equals the latest keyword, so only the newest search fills the list. Results are
 * parsed from the response's result field and kept only when isValid holds; if none remain, or the
 * request fails, a tappable feedback text appears. Events from both lists are forwarded to one
 * outer listener.
 */
package com.garmetro.map.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.R;
import com.garmetro.map.adapter.CityAreaSearchResultAdapter;
import com.garmetro.map.entity.RegionEntity;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.SearchRequest;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.SingleClickListener;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

public class CityAndAreaSearchView extends FrameLayout {

    public interface CityAndAreaSearchListener {
        void onCityAndAreaSearchViewTouched();

        void onSearchRegionEmptyFeedBackClicked();

        void onSelectedRegionChanged(RegionEntity selectedRegion);

        void onRegionRemoved();
    }

    private ListViewWithPlaceHolderLayout resultLayout;
    private OverScrollListView resultListView;
    private CityAreaSearchResultAdapter resultAdapter;
    private CityAreaSlideLayout areaSlideLayout;

    /**
     * Latest input, stored even when blank so that replies for earlier keywords stop matching it.
     */
    private String keyword;
    /**
     * Feedback text inside the placeholder; hidden at the start of each request and shown on error
     * or when no valid region remains.
     */
    private TextView emptyView;

    private CityAndAreaSearchListener listener;

    public CityAndAreaSearchView(Context context) {
        this(context, null);
    }

    public CityAndAreaSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CityAndAreaSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_city_area_sesarch, this);
        initView();
        setAction();
    }

    private void initView() {
        areaSlideLayout = findViewById(R.id.cityAreaSlideLayout);
        resultLayout = findViewById(R.id.cityAreaSearchResultView);
        resultListView = resultLayout.getOverScrollListView();

        // Inflated with no parent, so it carries no layout params of its own.
        View placeHolderView = inflate(getContext(), R.layout.view_search_city_area_empty, null);

        emptyView = placeHolderView.findViewById(R.id.tvSearchCityAreaEmpty);
        SpannableString spannableString = new SpannableString("暂未开通该地区，将该地区反馈给小助手");
        // Index 8 skips the first seven characters and the full-width comma, so only the clause
        // after the comma, up to the end of the text, is tinted.
        int start = 8;
        spannableString.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.bleu_de_france)), start,
                spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        emptyView.setText(spannableString);
        resultLayout.setPlaceHolderView(placeHolderView);
        // Params are read only after setPlaceHolderView; the cast requires them to be
        // RelativeLayout params, and both sides are then set to fill the parent.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) placeHolderView.getLayoutParams();
        layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        placeHolderView.setLayoutParams(layoutParams);

        resultAdapter = new CityAreaSearchResultAdapter(getContext());
        resultListView.setAdapter(resultAdapter);
    }

    /**
     * Null, empty and whitespace-only input all count as blank: the browse list returns and no
     * request is sent.
     */
    public void onInputTextChanged(String input) {
        this.keyword = input;
        if (input == null || TextUtils.isEmpty(input.trim())) {
            areaSlideLayout.setVisibility(VISIBLE);
            resultLayout.setVisibility(GONE);
            return;
        }
        searchRegion();
    }

    /**
     * Old results are cleared, and the list is put in the same updateView(true) state used for no
     * results, before the request goes out.
     */
    private void searchRegion() {
        areaSlideLayout.setVisibility(GONE);
        resultLayout.setVisibility(VISIBLE);
        resultAdapter.clearAllData();
        resultLayout.updateView(true);
        requestData(keyword);
    }

    /**
     * Returns true only when a search was started; for a null or blank keyword it returns false
     * and changes nothing.
     */
    public boolean onEditorActionSearch() {
        if (this.keyword == null || TextUtils.isEmpty(this.keyword.trim())) {
            return false;
        }
        searchRegion();
        return true;
    }

    /**
     * The parameter shadows the field: the callback is tagged with the parameter, while the
     * current-request check reads the field through CityAndAreaSearchView.this.
     */
    private void requestData(final String keyword) {
        emptyView.setVisibility(GONE);

        SearchRequest.searchAreaAndCity(keyword, "post", new ResultCallback<CKHTTPJsonResponse>(keyword) {
            @Override
            public void onError(Request request, Exception e) {
                // Stale errors are ignored too, so a failed old request cannot show the feedback
                // over newer results.
                if (isCurrentRequest()) {
                    CKUtil.logExceptionStacktrace("ResultCallback", e);
                    emptyView.setVisibility(VISIBLE);
                    resultLayout.updateView(true);
                }
            }

            @Override
            public void onResponse(CKHTTPJsonResponse response) {
                if (isCurrentRequest()) {
                    // Example: typing be and then bei sends two requests; the reply for be carries
                    // tag be, which no longer equals the field value bei, so it is dropped.
                    JSONObject data = response.data;
                    List<RegionEntity> regions =
                            JSONObject.parseArray(data.getString("result"), RegionEntity.class);
                    List<RegionEntity> filteredRegions = getValidRegions(regions);

                    if (filteredRegions.isEmpty()) {
                        emptyView.setVisibility(VISIBLE);
                        resultLayout.updateView(true);
                    } else {
                        // updateView(false) leaves the placeholder state before the adapter
                        // receives the filtered list and the keyword.
                        resultLayout.updateView(false);
                        resultAdapter.replaceAll(filteredRegions, keyword);
                    }
                }
            }

            private boolean isCurrentRequest() {
                return tag != null && tag.equals(CityAndAreaSearchView.this.keyword);
            }
        });
    }

    /**
     * Never returns null: a null parse result gives an empty list, which the caller treats as no
     * results.
     */
    private List<RegionEntity> getValidRegions(List<RegionEntity> regions) {
        List<RegionEntity> filteredRegions = new ArrayList<>();
        if (regions == null) {
            return filteredRegions;
        }
        for (RegionEntity region : regions) {
            if (region.isValid()) {
                filteredRegions.add(region);
            }
        }
        return filteredRegions;
    }

    /**
     * Slide-layout events map one to one, except a touch, which becomes
     * onCityAndAreaSearchViewTouched; a result click reuses onSelectedRegionChanged, and a result
     * scroll reuses the touched callback.
     */
    private void setAction() {
        areaSlideLayout.setEventListener(new CityAreaSlideLayout.CityAreaEventListener() {
            @Override
            public void onSelectedRegionChanged(RegionEntity selectedRegion) {
                if (listener != null) {
                    listener.onSelectedRegionChanged(selectedRegion);
                }
            }

            @Override
            public void onRegionRemoved() {
                if (listener != null) {
                    listener.onRegionRemoved();
                }
            }

            @Override
            public void onViewTouched() {
                if (listener != null) {
                    listener.onCityAndAreaSearchViewTouched();
                }
            }
        });
        resultLayout.setEventListener(new ListViewWithPlaceHolderLayout.ListEventListener() {
            @Override
            public void onListItemClicked(Object listItem) {
                if (listener != null) {
                    // The cast assumes every result item is a RegionEntity, as onResponse fills
                    // the adapter only with them.
                    listener.onSelectedRegionChanged((RegionEntity) listItem);
                }
            }

            @Override
            public void onListScrolled() {
                if (listener != null) {
                    listener.onCityAndAreaSearchViewTouched();
                }
            }
        });
        // emptyClickListener is a field initializer, which runs before the constructor body, so it
        // is already set here.
        emptyView.setOnClickListener(emptyClickListener);
    }

    private SingleClickListener emptyClickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            // Only the feedback text's id is handled; other ids are ignored.
            switch (v.getId()) {
                case R.id.tvSearchCityAreaEmpty:
                    if (listener == null) {
                        return;
                    }
                    listener.onSearchRegionEmptyFeedBackClicked();
                    break;
            }
        }
    };

    public void setEventListener(CityAndAreaSearchListener listener) {
        this.listener = listener;
    }

    /**
     * These three setters only pass through to the browse list, which keeps the selection,
     * location and guess state.
     */
    public void setSelectedRegion(RegionEntity selectedRegion) {
        areaSlideLayout.setSelectedRegion(selectedRegion);
    }

    public void setLocationRegion(RegionEntity locationRegion) {
        areaSlideLayout.setLocationRegion(locationRegion);
    }

    public void setGuessRegions(List<RegionEntity> guessRegions) {
        areaSlideLayout.setGuessRegions(guessRegions);
    }

}
