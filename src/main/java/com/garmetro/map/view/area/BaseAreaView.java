/*
 * Base for area views bound to an AreaSelectionModel. setModel moves a change listener from the
 * old model to the new one and calls the subclass's refreshView. refreshView also runs on each
 * later change from the bound model. The class also holds two pack click listeners that subclasses
 * read through getters; this class never calls them.
 */
package com.garmetro.map.view.area;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.garmetro.map.entity.DataChangeListener;

public abstract class BaseAreaView extends FrameLayout {

    private AreaSelectionModel model;
    private DataChangeListener<AreaSelectionModel> dataChangeListener = new DataChangeListener<AreaSelectionModel>() {
        @Override
        public final void dataChanged(AreaSelectionModel areaSelectionModel) {
            // The identity check drops notifications from any model other than the one now bound.
            if (BaseAreaView.this.model == areaSelectionModel) {
                BaseAreaView.this.refreshView();
            }
        }
    };
    private OnCityPackClickListener onCityMonthPackClickListener;
    private CityPackClickListener onCityPackClickListener;

    protected abstract void refreshView();

    public BaseAreaView(Context context) {
        this(context, null);
    }

    public BaseAreaView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public BaseAreaView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    /**
     * Final, so every subclass rebinds the same way. An equal model is ignored, which keeps the
     * listener from being added twice.
     */
    public final void setModel(AreaSelectionModel areaSelectionModel) {
        if (!areaSelectionModel.equals(this.model)) {
            AreaSelectionModel oldModel = this.model;
            if (oldModel != null) {
                oldModel.removeDataChangeListener(this.dataChangeListener);
            }
            this.model = areaSelectionModel;
            this.model.addDataChangeListener(this.dataChangeListener);
            refreshView();
        }
    }

    public OnCityPackClickListener getOnCityMonthPackClickListener() {
        return this.onCityMonthPackClickListener;
    }

    public void setOnCityMonthPackClickListener(OnCityPackClickListener onCityPackClickListener) {
        this.onCityMonthPackClickListener = onCityPackClickListener;
    }

    public CityPackClickListener getOnCityPackClickListener() {
        return this.onCityPackClickListener;
    }

    public void setOnCityPackClickListener(CityPackClickListener cityPackListener) {
        this.onCityPackClickListener = cityPackListener;
    }

    /**
     * Returns null until the first setModel call.
     */
    protected final AreaSelectionModel getModel() {
        return this.model;
    }
}
