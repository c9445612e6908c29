/*
 * Confirm action of the dialog that names a custom-location favourite. It takes the trimmed text
 * as the title and stamps the current map-mode city code on the feature. It then stores the
 * feature through FavoriteManager and reopens the detail card for it. Last, it hides the keyboard,
 * shows a toast, sends analytics events and reports the favourite with the current camera zoom and
 * the feature's coordinates.
 */
package com.garmetro.map.activity.main;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.garmetro.map.R;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.manager.FavoriteManager;
import com.garmetro.map.manager.MainMapStatusManager;
import com.garmetro.map.manager.PoiEventRecordManager;
import com.garmetro.map.mapbox.station.CkPoiFeature;
import com.garmetro.map.mapbox.station.MapFeature;
import com.garmetro.map.network.ReportApi;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.utils.KeyboardUtil;
import com.mapbox.mapboxsdk.camera.CameraPosition;

final class FavoriteNameConfirmListener implements DialogInterface.OnClickListener {
    final MapModeFragment outer;
    final EditText text;
    final FeatureEntity entity;

    FavoriteNameConfirmListener(MapModeFragment mapModeFragment, EditText editText, FeatureEntity featureEntity) {
        outer = mapModeFragment;
        text = editText;
        entity = featureEntity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String newPoiTitle = text.getText().toString().trim();
        // A blank or whitespace-only name returns here without saving anything;
        // FavoriteNameTextWatcher keeps the confirm button disabled for such text.
        if (TextUtils.isEmpty(newPoiTitle)) return;
        // The title and city code are written onto the entity before FavoriteManager.add receives
        // it.
        entity.updateTitle(newPoiTitle);
        entity.updateCityCode(MainMapStatusManager.getMapModeCityCode());
        FavoriteManager.getInstance().add(entity);
        CkPoiFeature ckPoiFeature = MapFeature.createCKPoiFeatureProperties(entity);
        if (ckPoiFeature != null) {
            outer.showPoiDetail(ckPoiFeature, PoiEventRecordManager.PoiSource.MAP);
        }
        KeyboardUtil.hideImmForced();
        Toast.makeText(outer.getContext(), R.string.poi_favorite_hint_success, Toast.LENGTH_SHORT).show();
        Analytics.onEvent("funnel_confirm_favorite_custom_poi", null);
        Analytics.sendPoiInfoActionEvent("favorite");

        // The reported zoom stays 0 when the map has not been handed over yet; otherwise it is the
        // live camera zoom.
        double zoom = 0;
        if (outer.mapboxMap != null) {
            final CameraPosition camera = outer.mapboxMap.getCameraPosition();
            zoom = camera.zoom;
        }
        ReportApi.reportFavoriteCustomPoi(entity.properties.id, newPoiTitle, zoom, entity.geometry.lat(), entity.geometry.lng());
    }
}
