/*
 * Connects the map container's city-code callbacks to the shared map-mode status. It reports the
 * status's current city code when asked, and it writes a new code back when the map is dragged
 * into a known city whose status is 10.
 */
package com.garmetro.map.activity.main;

import com.garmetro.map.entity.CityEntity;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.manager.MainMapStatusManager;
import com.garmetro.map.mapbox.CKMapContainer;

final class BrowsingCityCodeListener implements CKMapContainer.CityCodeChangeListener {
    final MapModeFragment outer;

    BrowsingCityCodeListener(MapModeFragment mapModeFragment) {
        outer = mapModeFragment;
    }

    @Override
    public String getReferredCityCode() {
        return MainMapStatusManager.getMapModeStatus().getCityCode();
    }

    @Override
    public void onBrowsingCityCodeChanged(String cityCode) {
        CityEntity cityEntity = AreasManager.getCityEntity(cityCode);
        if (cityEntity != null && cityEntity.status == 10) {
            // The "drag_map" change type makes MapModeFragment's SelectedCityChanged handler skip
            // hiding the detail and moving the camera.
            MainMapStatusManager.getMapModeStatus().setCityCode(cityCode, "drag_map");
        }
    }
}
