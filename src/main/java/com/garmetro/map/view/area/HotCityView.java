/*
 * Shows a title above a grid of city labels and passes a tapped city to one registered callback.
 * The constructor inflates the layout, reads a top margin for the grid from the HotCityView
 * styleable and routes the grid's item clicks to this view. setData stores a copy of the cities
 * and builds the grid adapter, and onItemClick maps the clicked position back into that copy. The
 * grid's click listener is cleared on detach and set again on attach.
 */
package com.garmetro.map.view.area;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.CityEntity;
import com.garmetro.map.view.NoScrollGridView;

import java.util.ArrayList;
import java.util.List;

public class HotCityView extends FrameLayout implements AdapterView.OnItemClickListener {

    private TextView titleView;
    private NoScrollGridView cityGridView;
    private List<CityEntity> cities;
    private OnHotCityItemClickListener itemClickListener;

    public HotCityView(Context context) {
        this(context, null);
    }

    public HotCityView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HotCityView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The TypedArray is read for the margin and must be recycled once the constructor is done
        // with it.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HotCityView);

        inflate(getContext(), R.layout.view_hot_city_view, this);

        titleView = findViewById(R.id.tv_hotCityTitle);
        cityGridView = findViewById(R.id.gv_hotCity);

        FrameLayout.LayoutParams llp = (FrameLayout.LayoutParams) cityGridView.getLayoutParams();
        // Index 0 of the HotCityView styleable; when the attribute is absent from XML, the
        // hot_city_view_list_margin_top dimen is used, and the int cast drops any fraction of a
        // pixel.
        llp.topMargin = (int) a.getDimension(0, getResources().getDimension(R.dimen.hot_city_view_list_margin_top));
        cityGridView.setLayoutParams(llp);

        setAction();

        a.recycle();
    }

    private void setAction() {
        cityGridView.setOnItemClickListener(this);
    }

    public void setData(String title, List<CityEntity> cities) {
        titleView.setText(title);

        // A null list throws here, before the adapter is replaced.
        this.cities = new ArrayList<>(cities);

        cityGridView.setAdapter(new CityLabelAdapter(cities));
    }

    public void setOnHotCityItemClickListener(OnHotCityItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (this.itemClickListener != null) {
            // Clicks only arrive once setData has installed an adapter, so cities is set by then
            // and position indexes it in the order it was given.
            this.itemClickListener.onHotCityItemClickListener(this.cities.get(position));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restores the link that onDetachedFromWindow removed.
        setAction();
    }

    /**
     * 移除事件绑定
     */
    @Override
    protected void onDetachedFromWindow() {
        // Clears the grid's reference back to this view once it leaves the window.
        // onAttachedToWindow sets it again if the view is attached again.
        unsetAction();
        super.onDetachedFromWindow();
    }

    /**
     * 取消动作绑定
     */
    private void unsetAction() {
        cityGridView.setOnItemClickListener(null);
    }

    public interface OnHotCityItemClickListener {
        void onHotCityItemClickListener(CityEntity entity);
    }
}
