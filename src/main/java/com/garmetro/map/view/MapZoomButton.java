/*
 * Holds zoom-in and zoom-out buttons that forward clicks to a ZoomButtonListener. Each button is
 * enabled or disabled by comparing the camera zoom with the map's limits. Both Mapbox and AMap
 * maps are supported through two overloads that read the zoom, maximum and minimum and feed one
 * shared check.
 */
package com.garmetro.map.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amap.api.maps.AMap;
import com.garmetro.map.R;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public class MapZoomButton extends FrameLayout implements View.OnClickListener {

    private final View zoomInButton;
    private final View zoomOutButton;

    /**
     * While null, clicks on either button are ignored.
     */
    private ZoomButtonListener listener;

    public MapZoomButton(@NonNull Context context) {
        this(context, null);
    }

    public MapZoomButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapZoomButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(getContext(), R.layout.view_map_zoom_button, this);

        zoomInButton = this.findViewById(R.id.zoom_in);
        zoomOutButton = this.findViewById(R.id.zoom_out);
        zoomInButton.setOnClickListener(this);
        zoomOutButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.zoom_in:
                listener.onZoomInClicked();
                break;
            case R.id.zoom_out:
                listener.onZoomOutClicked();
                break;
            default:
                break;
        }
    }

    public void setMapButtonEventListener(ZoomButtonListener listener) {
        this.listener = listener;
    }

    /**
     * Each overload reads the current zoom, maximum and minimum from its own map SDK and passes
     * them to the shared private check.
     */
    public void updateMapZoomButtonStatus(MapboxMap mapboxMap) {
        updateMapZoomButtonStatus(mapboxMap.getCameraPosition().zoom, mapboxMap.getMaxZoomLevel(), mapboxMap.getMinZoomLevel());
    }

    public void updateMapZoomButtonStatus(AMap aMap) {
        updateMapZoomButtonStatus(aMap.getCameraPosition().zoom, aMap.getMaxZoomLevel(), aMap.getMinZoomLevel());
    }

    private void updateMapZoomButtonStatus(double zoomLevel, double maxZoomLevel, double minZoomLevel) {
        // A button is disabled only when the zoom is within 0.01 of its limit. Example: with a
        // maximum of 20, a zoom of 19.995 differs by 0.005, so zoom-in is disabled; a zoom of
        // 19.98 keeps it enabled.
        boolean canZoomIn = Math.abs(zoomLevel - maxZoomLevel) >= 0.01;
        boolean canZoomOut = Math.abs(zoomLevel - minZoomLevel) >= 0.01;
        zoomInButton.setEnabled(canZoomIn);
        zoomOutButton.setEnabled(canZoomOut);
    }

    public interface ZoomButtonListener {

        void onZoomInClicked();

        void onZoomOutClicked();
    }
}
