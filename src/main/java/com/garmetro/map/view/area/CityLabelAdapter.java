/*
 * Renders cities as compact centered labels, binding directly to CityEntity objects from a private
 * copy of the given list. Each cell is a single-line, ellipsized TextView that is created in code
 * on first use and reused afterwards, and its text size drops to text_11 for names longer than
 * four characters. RecommendGuessView uses it for its plain grid and for every page of its city
 * pager.
 */
package com.garmetro.map.view.area;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garmetro.map.R;
import com.garmetro.map.entity.CityEntity;
import com.garmetro.map.utils.CKUtil;

import java.util.ArrayList;
import java.util.List;

public final class CityLabelAdapter extends BaseAdapter {
    /**
     * Copied in the constructor, so a subList view passed in, as the city pager does, becomes an
     * independent ArrayList.
     */
    private List<CityEntity> cities;

    CityLabelAdapter(List<CityEntity> cities) {
        this.cities = new ArrayList<>(cities);
    }

    @Override
    public int getCount() {
        return cities.size();
    }

    @Override
    public Object getItem(int position) {
        return cities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        TextView cityNameTv = (TextView) convertView;
        // Only a missing convert view gets the fixed styling; reused labels already carry it.
        if (null == cityNameTv) {
            cityNameTv = new TextView(context);
            cityNameTv.setSingleLine();
            cityNameTv.setEllipsize(TextUtils.TruncateAt.END);
            cityNameTv.setMinimumHeight(CKUtil.dip2px(30));
            cityNameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.text_14));
            cityNameTv.setTextColor(ContextCompat.getColor(context, R.color.taupe));
            int padding = CKUtil.dip2px(2);
            cityNameTv.setPadding(padding, 0, padding, 0);
            cityNameTv.setGravity(Gravity.CENTER);
            cityNameTv.setBackgroundResource(R.drawable.area_city_label_bg_shape);
        }

        // Unlike the code-based adapter, there is no fallback here: the entity and its city name
        // must both be non-null, because length() is read directly.
        CityEntity cityEntity = cities.get(position);
        // 自动伸缩字体
        if (cityEntity.city.length() > 4) {
            cityNameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    context.getResources().getDimensionPixelSize(R.dimen.text_11));
        } else {
            cityNameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    context.getResources().getDimensionPixelSize(R.dimen.text_14));
        }

        cityNameTv.setText(cityEntity.city);
        return cityNameTv;
    }

    private void setCities(List<CityEntity> cities) {
        // Null leaves the labels as they are; otherwise the private copy's contents are replaced
        // and observers are notified.
        if (null != cities) {
            this.cities.clear();
            this.cities.addAll(cities);
            notifyDataSetChanged();
        }
    }
}
