/*
 * Main menu nearby button. If a current location is known, it opens the search box, reset, with a
 * my-location feature entity built from that latitude and longitude. Otherwise it shows the
 * no-location message.
 */
package com.garmetro.map.activity;

import android.content.Intent;
import android.view.View;

import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.LocationMonitor;
import com.garmetro.map.utils.SingleClickListener;
import com.mapbox.mapboxsdk.geometry.LatLng;

final class MainActivity$28 extends SingleClickListener {
    final MainActivity activity;

    MainActivity$28(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onSingleClick(View view) {
        LatLng latLng = LocationMonitor.getInstance().getLatLng();
        if (latLng != null) {
            Intent intent = new Intent(this.activity, SearchboxActivity.class);
            intent.setFlags(131072);
            intent.putExtra("reset", true);
            intent.putExtra("featureEntity", FeatureEntity.MyLocationEntity(latLng.getLatitude(), latLng.getLongitude()));
            this.activity.startActivity(intent);
        } else {
            CKUtil.showNoCurrentLocation();
        }
        // Sent on both branches, so the near event counts taps even when no location was
        // available.
        Analytics.sendMainMenuClickedEvent("near");
    }
}
