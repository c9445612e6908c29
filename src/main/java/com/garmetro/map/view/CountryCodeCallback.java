/*
 * Receives the result of a reverse-geocode request for the debug coordinate and reports it in a
 * toast. On success the untyped result is cast to an area entity and shown with the coordinate; on
 * failure only the coordinate is shown.
 */
package com.garmetro.map.view;

import android.widget.Toast;

import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.GeocodeAreaEntity;
import com.garmetro.map.manager.GeocodeManager;

final class CountryCodeCallback extends GeocodeManager.GeocodeCallback {

    final MapDebugView owner;

    CountryCodeCallback(MapDebugView owner, Object tag) {
        super(tag);
        this.owner = owner;
    }

    @Override
    public void onSuccess(Object result) {
        // The cast assumes a success result is always a GeocodeAreaEntity; any other type throws
        // ClassCastException here.
        GeocodeAreaEntity areaInfo = (GeocodeAreaEntity) result;
        showCountryCodeToast(areaInfo);
    }

    private static void showCountryCodeToast(GeocodeAreaEntity areaInfo) {
        // Coordinates come from the static debug field at the moment the result arrives, not from
        // the tag given to the constructor.
        Toast.makeText(CKMapApplication.getContext(),
                "获取国家代码Success!" +
                        "\n纬度：" + MapDebugView.debugLatLng.getLatitude() +
                        "\n经度：" + MapDebugView.debugLatLng.getLongitude() +
                        "\n" + areaInfo, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onFail() {
        Toast.makeText(CKMapApplication.getContext(),
                "获取国家代码失败" +
                        "\n纬度：" + MapDebugView.debugLatLng.getLatitude() +
                        "\n经度：" + MapDebugView.debugLatLng.getLongitude(), Toast.LENGTH_SHORT).show();
    }
}
