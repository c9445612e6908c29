/*
 * Callback that receives the CityPack a click was made on.
 */
package com.garmetro.map.view.area;

import com.garmetro.map.entity.area.CityPack;

public interface CityPackClickListener {
    void onCityPackClick(CityPack cityPack);
}
