/*
 * Shows a titled, non-scrolling grid of areas and reports the tapped AreaEntity to a listener set
 * by the caller. setData sets the title and a new AreaGridAdapter, and keeps a copy of the list
 * that clicks index by position. The click hook is set at creation and on attach, and removed on
 * detach.
 */
package com.garmetro.map.view.area;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.AreaEntity;
import com.garmetro.map.view.NoScrollGridView;

import java.util.ArrayList;
import java.util.List;

public class HotAreaView extends FrameLayout implements AdapterView.OnItemClickListener {

    private List<AreaEntity> areas;
    private NoScrollGridView gridView;
    private AreaItemClickListener onAreasItemClickListener;
    private TextView titleView;

    public interface AreaItemClickListener {
        void onAreasItemClickListener(AreaEntity areaEntity);
    }

    public HotAreaView(Context context) {
        this(context, null);
    }

    public HotAreaView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public HotAreaView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        inflate(getContext(), R.layout.view_hot_area_view, this);
        this.titleView = (TextView) findViewById(R.id.tv_areaTitle);
        this.gridView = (NoScrollGridView) findViewById(R.id.gv_areas);
        setAction();
    }

    private void setAction() {
        this.gridView.setOnItemClickListener(this);
    }

    public void setData(String title, List<AreaEntity> list) {
        this.titleView.setText(title);
        // Clicks read this copy, while the adapter is given the caller's list.
        this.areas = new ArrayList<>(list);
        this.gridView.setAdapter(new AreaGridAdapter(list));
    }

    public void setOnAreasItemClickListener(AreaItemClickListener areaItemClickListener) {
        this.onAreasItemClickListener = areaItemClickListener;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long j) {
        // Taps are ignored when no listener is set or when the entry at that position is null.
        if (this.onAreasItemClickListener != null && this.areas.get(position) != null) {
            this.onAreasItemClickListener.onAreasItemClickListener(this.areas.get(position));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restores the hook cleared in onDetachedFromWindow.
        setAction();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Item clicks are turned back on by onAttachedToWindow if the view is attached again.
        unsetAction();
        super.onDetachedFromWindow();
    }

    private void unsetAction() {
        this.gridView.setOnItemClickListener(null);
    }
}
