/*
 * Start screen for city search: a grid of recently searched city codes above a sliding list of all
 * cities. setCitySearchHistory refills the grid and hides its container when it is empty. Tapping
 * a code records it again in the search history and publishes a FinishInternallySelectingCityCode
 * event. Scroll, touch and letter listeners for the all-city list and the history grid are passed
 * through from callers.
 */
package com.garmetro.map.view.area;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.garmetro.map.R;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.manager.data.RecordManager;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.view.CitiesSlideLayout;
import com.garmetro.map.view.IndexView;
import com.garmetro.map.view.NoScrollGridView;

import java.util.ArrayList;
import java.util.List;

public class CitySearchInitView extends LinearLayout implements AdapterView.OnItemClickListener {

    private CitiesSlideLayout allCityLayout;
    private CityCodeLabelAdapter historyAdapter;
    private LinearLayout historyContainer;
    private NoScrollGridView historyGrid;

    public CitySearchInitView(Context context) {
        this(context, null);
    }

    public CitySearchInitView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public CitySearchInitView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        inflate(context, R.layout.view_city_search_init, this);
        this.historyContainer = (LinearLayout) findViewById(R.id.search_city_history_container);
        this.historyGrid = (NoScrollGridView) findViewById(R.id.gv_search_city_history);
        // Starts with no codes; the grid stays empty until setCitySearchHistory is called.
        this.historyAdapter = new CityCodeLabelAdapter(new ArrayList<>(0));
        this.historyGrid.setAdapter(this.historyAdapter);
        this.historyGrid.setOnItemClickListener(this);
        this.allCityLayout = (CitiesSlideLayout) findViewById(R.id.citiesSlideLayout);
    }

    public void setCitySearchHistory(List<String> list) {
        CityCodeLabelAdapter adapter = this.historyAdapter;
        // A null list keeps the current codes but still updates the container's visibility below.
        if (list != null) {
            adapter.cityCodes.clear();
            // Replaces the history rather than merging it. AreasManager.getValidCityCodes receives
            // the entries and the cap maxCodes.
            adapter.cityCodes.addAll(AreasManager.getValidCityCodes(list, CityCodeLabelAdapter.maxCodes));
            adapter.notifyDataSetChanged();
        }
        // Set to GONE rather than INVISIBLE when there are no codes, so the empty section takes no
        // space.
        this.historyContainer.setVisibility(this.historyAdapter.getCount() > 0 ? View.VISIBLE : View.GONE);
    }

    public void setSearchHistoryOnTouchListener(View.OnTouchListener onTouchListener) {
        NoScrollGridView noScrollGridView = this.historyGrid;
        if (noScrollGridView != null) {
            noScrollGridView.setOnTouchListener(onTouchListener);
        }
    }

    public void setAllCityOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
        CitiesSlideLayout citiesSlideLayout = this.allCityLayout;
        if (citiesSlideLayout != null) {
            citiesSlideLayout.setOnScrollListener(onScrollListener);
        }
    }

    /**
     * Forwards to the all-city layout's letter index handler. Unlike the scroll listener, this one
     * is not cleared on detach.
     */
    public void setAllCityTouchingLetterChangedListener(IndexView.OnTouchingLetterListener onTouchingLetterListener) {
        CitiesSlideLayout citiesSlideLayout = this.allCityLayout;
        if (citiesSlideLayout != null) {
            citiesSlideLayout.setOnTouchingLetterChangedListener(onTouchingLetterListener);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long j) {
        // Adapter items are city code strings. The tapped code is added to the search record
        // before the event goes out.
        String code = (String) adapterView.getAdapter().getItem(position);
        RecordManager.searchCityRecordManager().add(code);
        // The event payload is the code followed by the source tag.
        EventPublisher.publishEvent("FinishInternallySelectingCityCode", new Object[]{code, "search_history"});
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Needed because onDetachedFromWindow clears this listener.
        this.historyGrid.setOnItemClickListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detach clears the listeners set in the constructor or by callers. Only the item click
        // listener is re-registered on reattach.
        this.allCityLayout.setOnScrollListener(null);
        this.historyGrid.setOnItemClickListener(null);
        this.historyGrid.setOnTouchListener(null);
        super.onDetachedFromWindow();
    }
}
