/*
 * Confirm action of the remove-favourite dialog. It removes the feature through FavoriteManager
 * and sends an "unfavorite" analytics event, but only while the fragment's map container and map
 * are both set; otherwise the tap has no effect.
 */
package com.garmetro.map.activity.main;

import android.content.DialogInterface;

import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.manager.FavoriteManager;
import com.garmetro.map.thirdPart.Analytics;

final class RemoveFavoriteListener implements DialogInterface.OnClickListener {
    final MapModeFragment outer;
    final FeatureEntity entity;

    RemoveFavoriteListener(MapModeFragment mapModeFragment, FeatureEntity featureEntity) {
        outer = mapModeFragment;
        entity = featureEntity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (outer.mapContainer != null && outer.mapboxMap != null) {
            FavoriteManager.getInstance().remove(entity);
            Analytics.sendPoiInfoActionEvent("unfavorite");
        }
    }
}
