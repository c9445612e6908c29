// Stand-in for the Mapbox Android SDK (native renderer, can't load on the JVM): keeps the state the
// app sets and reads, draws nothing beyond a plain background.
package com.mapbox.mapboxsdk.maps;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

/** Gesture flags and the compass/logo/attribution placement, applied to the map view's children. */
public final class UiSettings {
    private final MapView mapView;
    private final MapboxMap mapboxMap;
    private boolean rotateGesturesEnabled;
    private boolean tiltGesturesEnabled;
    private boolean zoomGesturesEnabled;
    private boolean scrollGesturesEnabled;
    private boolean doubleTapGesturesEnabled = true;
    private boolean compassEnabled;
    private boolean attributionEnabled;
    private boolean zoomControlsEnabled;
    private boolean scaleControlsEnabled;
    private boolean myLocationButtonEnabled;
    private boolean selectMultipleMarkersEnabled;
    private final int[] attributionMargins = new int[4];

    UiSettings(MapView mapView, MapboxMap mapboxMap, MapboxMapOptions options) {
        this.mapView = mapView;
        this.mapboxMap = mapboxMap;
        rotateGesturesEnabled = options.rotateGesturesEnabled;
        tiltGesturesEnabled = options.tiltGesturesEnabled;
        zoomGesturesEnabled = options.zoomGesturesEnabled;
        scrollGesturesEnabled = options.scrollGesturesEnabled;
        compassEnabled = options.compassEnabled;
        attributionEnabled = options.attributionEnabled;
        if (options.attributionMargins != null) System.arraycopy(options.attributionMargins, 0, attributionMargins, 0, 4);
    }

    public float getWidth() { return mapboxMap.getWidth(); }

    public float getHeight() { return mapboxMap.getHeight(); }

    public void setRotateGesturesEnabled(boolean enabled) { rotateGesturesEnabled = enabled; }

    public boolean isRotateGesturesEnabled() { return rotateGesturesEnabled; }

    public void setTiltGesturesEnabled(boolean enabled) { tiltGesturesEnabled = enabled; }

    public boolean isTiltGesturesEnabled() { return tiltGesturesEnabled; }

    public void setZoomGesturesEnabled(boolean enabled) { zoomGesturesEnabled = enabled; }

    public boolean isZoomGesturesEnabled() { return zoomGesturesEnabled; }

    public void setScrollGesturesEnabled(boolean enabled) { scrollGesturesEnabled = enabled; }

    public boolean isScrollGesturesEnabled() { return scrollGesturesEnabled; }

    public void setDoubleTapGesturesEnabled(boolean enabled) { doubleTapGesturesEnabled = enabled; }

    public boolean isDoubleTapGesturesEnabled() { return doubleTapGesturesEnabled; }

    public void setAllGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = tiltGesturesEnabled = zoomGesturesEnabled = scrollGesturesEnabled = doubleTapGesturesEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) { zoomControlsEnabled = enabled; }

    public boolean isZoomControlsEnabled() { return zoomControlsEnabled; }

    public void setScaleControlsEnabled(boolean enabled) { scaleControlsEnabled = enabled; }

    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButtonEnabled = enabled; }

    public void setSelectMultipleMarkersEnabled(boolean enabled) { selectMultipleMarkersEnabled = enabled; }

    public boolean isSelectMultipleMarkersEnabled() { return selectMultipleMarkersEnabled; }

    // compass

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
        mapView.getCompassView().setCompassEnabled(enabled);
    }

    public boolean isCompassEnabled() { return compassEnabled; }

    public void setCompassImage(Drawable drawable) { mapView.getCompassView().setImageDrawable(drawable); }

    public void setCompassGravity(int gravity) { params(mapView.getCompassView()).gravity = gravity; mapView.getCompassView().requestLayout(); }

    public void setCompassMargins(int left, int top, int right, int bottom) { setMargins(mapView.getCompassView(), left, top, right, bottom); }

    public int getCompassMarginLeft() { return params(mapView.getCompassView()).leftMargin; }

    public int getCompassMarginTop() { return params(mapView.getCompassView()).topMargin; }

    public int getCompassMarginRight() { return params(mapView.getCompassView()).rightMargin; }

    public int getCompassMarginBottom() { return params(mapView.getCompassView()).bottomMargin; }

    // logo

    public void setLogoEnabled(boolean enabled) { mapView.getLogoView().setVisibility(enabled ? View.VISIBLE : View.GONE); }

    public boolean isLogoEnabled() { return mapView.getLogoView().getVisibility() == View.VISIBLE; }

    public void setLogoGravity(int gravity) { params(mapView.getLogoView()).gravity = gravity; mapView.getLogoView().requestLayout(); }

    public void setLogoMargins(int left, int top, int right, int bottom) { setMargins(mapView.getLogoView(), left, top, right, bottom); }

    public int getLogoMarginLeft() { return params(mapView.getLogoView()).leftMargin; }

    public int getLogoMarginTop() { return params(mapView.getLogoView()).topMargin; }

    public int getLogoMarginRight() { return params(mapView.getLogoView()).rightMargin; }

    public int getLogoMarginBottom() { return params(mapView.getLogoView()).bottomMargin; }

    // attribution (no attribution view is drawn; the values are kept)

    public void setAttributionEnabled(boolean enabled) { attributionEnabled = enabled; }

    public boolean isAttributionEnabled() { return attributionEnabled; }

    public void setAttributionMargins(int left, int top, int right, int bottom) {
        attributionMargins[0] = left;
        attributionMargins[1] = top;
        attributionMargins[2] = right;
        attributionMargins[3] = bottom;
    }

    public int getAttributionMarginLeft() { return attributionMargins[0]; }

    public int getAttributionMarginTop() { return attributionMargins[1]; }

    public int getAttributionMarginRight() { return attributionMargins[2]; }

    public int getAttributionMarginBottom() { return attributionMargins[3]; }

    private static FrameLayout.LayoutParams params(View view) {
        return (FrameLayout.LayoutParams) view.getLayoutParams();
    }

    private static void setMargins(View view, int left, int top, int right, int bottom) {
        FrameLayout.LayoutParams p = params(view);
        // Unchanged margins ask for no new layout (a margin set from a layout listener would
        // otherwise lay the map out again every frame).
        if (p.leftMargin == left && p.topMargin == top && p.rightMargin == right && p.bottomMargin == bottom) {
            return;
        }
        p.setMargins(left, top, right, bottom);
        view.setLayoutParams(p);
    }
}
