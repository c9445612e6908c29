/*
 * Handles a tap on the coordinate button of the copy-address dialog. It closes the dialog, then
 * copies the feature's position as one "lat,lng" string, with each part formatted by
 * CKUtil.coordToString.
 */
package com.garmetro.map.activity.main;

import android.view.View;

import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.SingleClickListener;

final class CopyCoordinateClickListener extends SingleClickListener {
    final MapModeFragment outer;

    final FeatureEntity entity;

    CopyCoordinateClickListener(MapModeFragment mapModeFragment, FeatureEntity featureEntity) {
        outer = mapModeFragment;
        entity = featureEntity;
    }

    @Override
    public void onSingleClick(View v) {
        outer.copyAddressDialog.dismiss();
        // Latitude comes first, then a bare comma, then longitude, with no space between them.
        StringBuilder sb = new StringBuilder();
        sb.append(CKUtil.coordToString(entity.geometry.lat()));
        sb.append(",");
        sb.append(CKUtil.coordToString(entity.geometry.lng()));
        String coord = sb.toString();
        CKUtil.copyText(coord, coord);
    }
}
