/*
 * Callback for a tap on a city pack, receiving the monthly pack that was chosen.
 */
package com.garmetro.map.view.area;

import com.garmetro.map.entity.area.CityMonthPack;

public interface OnCityPackClickListener {
    void onCityPackClick(CityMonthPack monthPack);
}
