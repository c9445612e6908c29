package com.garmetro.map.fragment;

import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.PoiResultsEntity;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;

import java.util.ArrayList;

import okhttp3.Request;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * POI search results for MapFragment: each found POI becomes a marker on the map.
 */
final class PoiSearchCallback extends ResultCallback<PoiResultsEntity> {
    final MapFragment fragment;

    PoiSearchCallback(MapFragment mapFragment) {
        this.fragment = mapFragment;
    }

    @Override
    public void onError(Request request, Exception e) {
        showErrorInfoHud(e);
    }

    @Override
    public void onResponse(PoiResultsEntity response) {
        if (response.features == null || fragment.mapView == null) {
            return;
        }
        ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
        for (FeatureEntity feature : response.features) {
            items.add(new OverlayItem(feature.properties.title, feature.properties.type,
                    new GeoPoint(feature.geometry.lat(), feature.geometry.lng())));
        }
        fragment.mapView.getOverlays().add(new ItemizedIconOverlay<OverlayItem>(fragment.getActivity(), items,
                new PoiGestureListener(fragment)));
        fragment.mapView.invalidate();
    }
}
