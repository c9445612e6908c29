/*
 * Turns a list of city codes into small centered text labels showing each city's name, keeping
 * only what AreasManager.getValidCityCodes returns for the maxCodes cap. Labels are plain
 * TextViews built in code and reused as convert views. Every bind looks the code up again, so a
 * code with no matching city shows "--". setCityCodes replaces the content in place and tells the
 * attached view to redraw.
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
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.utils.CKUtil;

import java.util.List;

/**
 * 显示指定 cityCodes 对应的城市名称标签（最多 8 个）
 */
public final class CityCodeLabelAdapter extends BaseAdapter {
    /**
     * Cap passed to getValidCityCodes at construction and on every setCityCodes call; because it
     * is static and non-final, a new value affects the next filtering in every instance.
     */
    static int maxCodes = 8;
    List<String> cityCodes;

    CityCodeLabelAdapter(List<String> cityCodes) {
        // Keeps the list that getValidCityCodes returns, and setCityCodes later clears and refills
        // that same object, so it has to be mutable.
        this.cityCodes = AreasManager.getValidCityCodes(cityCodes, maxCodes);
    }

    @Override
    public int getCount() {
        return cityCodes.size();
    }

    @Override
    public Object getItem(int position) {
        return cityCodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        TextView cityNameTv = (TextView) convertView;
        // Styling happens only when a label is created; the text size is still reset on every bind
        // below, because a recycled label may carry the smaller size from an earlier long name.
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

        CityEntity cityEntity = AreasManager.getCityEntity(cityCodes.get(position));
        // 自动伸缩字体
        String cityName = (cityEntity == null) ? "--" : cityEntity.city;
        // Names longer than four characters switch to text_11: "--" or a four-character name uses
        // text_14, while a five-character name uses text_11.
        if (cityName.length() > 4) {
            cityNameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.text_11));
        } else {
            cityNameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.text_14));
        }
        cityNameTv.setText(cityName);
        return cityNameTv;
    }

    void setCityCodes(List<String> cityCodes) {
        // Null input is ignored and the current labels stay; an empty list clears every label.
        if (null != cityCodes) {
            this.cityCodes.clear();
            this.cityCodes.addAll(AreasManager.getValidCityCodes(cityCodes, maxCodes));
            notifyDataSetChanged();
        }
    }
}
