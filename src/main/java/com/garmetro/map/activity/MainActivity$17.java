/*
 * Dialog listener that removes a feature from favorites and sends the unfavorite event. Nothing at
 * all happens while the activity's map is still null.
 */
package com.garmetro.map.activity;

import android.content.DialogInterface;

import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.manager.FavoriteManager;
import com.garmetro.map.thirdPart.Analytics;

final class MainActivity$17 implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final FeatureEntity featureEntity;

    MainActivity$17(MainActivity mainActivity, FeatureEntity featureEntity) {
        this.activity = mainActivity;
        this.featureEntity = featureEntity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        if (this.activity.mapboxMap != null) {
            // Custom points get their default title back
            if (this.featureEntity.isCustom()) {
                // The title is reset before removal, so the entity passed to remove already
                // carries the fixed default title.
                this.featureEntity.updateTitle("地图上的点");
            }
            FavoriteManager.getInstance().remove(this.featureEntity);
            Analytics.sendPoiInfoActionEvent("unfavorite");
        }
    }
}
