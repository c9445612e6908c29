/*
 * Handles a tap on the address button of the copy-address dialog. It closes the fragment's dialog,
 * then copies the feature's address, passing the same string as both arguments to CKUtil.copyText.
 */
package com.garmetro.map.activity.main;

import android.view.View;

import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.SingleClickListener;

final class CopyAddressClickListener extends SingleClickListener {
    final MapModeFragment outer;

    final FeatureEntity entity;

    CopyAddressClickListener(MapModeFragment mapModeFragment, FeatureEntity featureEntity) {
        outer = mapModeFragment;
        entity = featureEntity;
    }

    @Override
    public void onSingleClick(View v) {
        outer.copyAddressDialog.dismiss();
        String address = entity.properties.getAddress();
        CKUtil.copyText(address, address);
    }
}
