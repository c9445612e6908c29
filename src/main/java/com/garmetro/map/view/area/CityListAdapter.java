/*
 * Lists cities as full-width, single-line white rows, each showing the city's full name, from a
 * private copy of the given list. Rows are TextViews built in code and reused, so a bind only sets
 * the text.
 */
package com.garmetro.map.view.area;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garmetro.map.R;
import com.garmetro.map.entity.CityEntity;
import com.garmetro.map.utils.CKUtil;

import java.util.ArrayList;
import java.util.List;

public final class CityListAdapter extends BaseAdapter {
    private List<CityEntity> cities;

    public CityListAdapter(List<CityEntity> cities) {
        // Copy of the argument, so the caller's later edits do not change what the list shows.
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
        TextView cityName = (TextView) convertView;
        if (null == cityName) {
            Context context = parent.getContext();
            cityName = new TextView(context);
            // The TextView is built in code rather than inflated, so it has no params of its own;
            // MATCH_PARENT width makes each row span the list.
            cityName.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            cityName.setSingleLine();
            cityName.setBackgroundColor(Color.WHITE);
            // Padding is 9.5dp top and bottom, 10dp on the right and none on the left, each
            // converted to pixels by CKUtil.dip2px.
            int pv = CKUtil.dip2px(9.5f);
            cityName.setPadding(0, pv, CKUtil.dip2px(10), pv);
            cityName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    context.getResources().getDimensionPixelSize(R.dimen.text_14));
            cityName.setTextColor(ContextCompat.getColor(context, R.color.taupe));
        }
        CityEntity cityEntity = cities.get(position);
        // A null entry in the list shows an empty row instead of throwing.
        cityName.setText((null == cityEntity) ? "" : cityEntity.getFullName());

        return cityName;
    }
}
