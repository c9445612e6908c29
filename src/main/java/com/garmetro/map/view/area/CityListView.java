/*
 * Shows a titled, non-scrolling list of cities and reports the tapped CityEntity to a listener set
 * by the caller. setData fills the title and the adapter and keeps its own copy of the list, which
 * onItemClick indexes by position. The item click hook is set at creation and on attach, and
 * cleared on detach.
 */
package com.garmetro.map.view.area;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.CityEntity;
import com.garmetro.map.view.NoScrollListView;

import java.util.ArrayList;
import java.util.List;

public class CityListView extends FrameLayout implements AdapterView.OnItemClickListener {

    private List<CityEntity> cities;
    private NoScrollListView listView;
    private CityItemClickListener onCityItemClickListener;
    private TextView titleView;

    /**
     * Receives the entity taken from the copied list at the tapped position.
     */
    public interface CityItemClickListener {
        void onCityItemClickListener(CityEntity cityEntity);
    }

    public CityListView(Context context) {
        this(context, null);
    }

    public CityListView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public CityListView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        inflate(getContext(), R.layout.view_city_list_view, this);
        this.titleView = (TextView) findViewById(R.id.tv_cityTitle);
        this.listView = (NoScrollListView) findViewById(R.id.lv_city);
        setAction();
    }

    private void setAction() {
        this.listView.setOnItemClickListener(this);
    }

    public void setData(String title, List<CityEntity> list) {
        this.titleView.setText(title);
        // Clicks read this copy, while the adapter is given the caller's list itself.
        this.cities = new ArrayList<>(list);
        this.listView.setAdapter(new CityListAdapter(list));
    }

    public void setOnCityItemClickListener(CityItemClickListener cityItemClickListener) {
        this.onCityItemClickListener = cityItemClickListener;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long j) {
        // With no listener set, taps are ignored. The position is used directly as an index into
        // the copied list.
        CityItemClickListener cityItemClickListener = this.onCityItemClickListener;
        if (cityItemClickListener != null) {
            cityItemClickListener.onCityItemClickListener(this.cities.get(position));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restores the click hook removed in onDetachedFromWindow.
        setAction();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Item clicks are turned back on by onAttachedToWindow if the view is attached again.
        unsetAction();
        super.onDetachedFromWindow();
    }

    private void unsetAction() {
        this.listView.setOnItemClickListener(null);
    }
}
