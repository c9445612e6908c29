/*
 * Supplies a list with one plain TextView row per city code, showing the city's full name and its
 * area name joined by a middle dot, or "--" when the code has no entity. The codes are filtered
 * through AreasManager.getValidCityCodes at construction, and the adapter keeps the returned list
 * as its backing list. resetData and removeAllData clear and refill that same list in place before
 * notifying the view. Rows are built in code rather than inflated, and a recycled row is reused
 * with only its text changed.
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
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.utils.CKUtil;

import java.util.List;

public final class CityListAdapter2 extends BaseAdapter {
    private List<String> cityCodes;

    public CityListAdapter2(List<String> list) {
        // The list must be non-null, because its size is read here before filtering.
        this.cityCodes = AreasManager.getValidCityCodes(list, list.size());
    }

    public final int getCount() {
        return this.cityCodes.size();
    }

    public final Object getItem(int i) {
        return this.cityCodes.get(i);
    }

    public final long getItemId(int i) {
        return i;
    }

    public final View getView(int i, View view, ViewGroup viewGroup) {
        // The recycled view is cast straight to TextView; every row this adapter creates is a
        // TextView, so the cast holds.
        TextView textView = (TextView) view;
        if (textView == null) {
            Context context = viewGroup.getContext();
            textView = new TextView(context);
            textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            textView.setSingleLine();
            textView.setBackgroundColor(Color.WHITE);
            int verticalPadding = CKUtil.dip2px(14.0f);
            int horizontalPadding = CKUtil.dip2px(16.0f);
            textView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            // getDimensionPixelSize already returns pixels, so the unit is PX; using SP here would
            // scale the size a second time.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.text_14));
            textView.setTextColor(ContextCompat.getColor(context, R.color.taupe));
        }
        // The entity is looked up again on every bind, so a code that no longer resolves shows
        // "--" rather than stale text.
        CityEntity cityEntity = AreasManager.getCityEntity(this.cityCodes.get(i));
        String cityText = "--";
        if (cityEntity != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(cityEntity.getFullName());
            sb.append("·");
            sb.append(AreasManager.getAreaName(cityEntity.areacode));
            cityText = sb.toString();
        }
        textView.setText(cityText);
        return textView;
    }

    public final void resetData(List<String> list) {
        // A null list is ignored, and the current rows stay shown.
        if (list != null) {
            this.cityCodes.clear();
            this.cityCodes.addAll(AreasManager.getValidCityCodes(list, list.size()));
            notifyDataSetChanged();
        }
    }

    public final void removeAllData() {
        this.cityCodes.clear();
        notifyDataSetChanged();
    }
}
