/*
 * Shows the focus on a selected map feature and works in two separate modes. With a MarkerManager
 * it places a bottom and a top marker at the feature's point and moves them together. In that mode
 * it also passes the mode, products and click listeners to the top marker. With a CKMapboxMap it
 * instead holds one view marker and the camera zoom at its last update. Instances come only from
 * the two addFocusMarker factories, and each one has to be driven by the methods of the mode it
 * was built in, because the other mode's fields stay null.
 */
package com.garmetro.map.mapbox.marker;

import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.ProductEntity;
import com.garmetro.map.mapbox.CKMapboxMap;
import com.garmetro.map.mapbox.marker.content.MarkerManager;
import com.garmetro.map.mapbox.marker.poi.PoiProductMarkerView;
import com.garmetro.map.mapbox.station.MapFeature2;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;

public final class FocusMarker {

    private FocusBottomMarker bottomMarker;
    private FocusTopMarker topMarker;
    private MapFeature2 properties;
    private boolean hasProduct;
    private FocusMarker(FocusBottomMarker bottomMarker, FocusTopMarker topMarker) {
        this.bottomMarker = bottomMarker;
        this.topMarker = topMarker;
    }

    /**
     * Adds the bottom marker first and the top marker second, both at the same position, then
     * plays the top marker's flip animation once.
     */
    public static FocusMarker addFocusMarker(MarkerManager markerManager, MapFeature2 properties) {
        LatLng position = new LatLng(properties.getGeometry().latitude(), properties.getGeometry().longitude());
        FocusBottomMarker bottomMarker = new FocusBottomMarker(CKMapApplication.getContext(), position);
        markerManager.addMarker(bottomMarker);
        FocusTopMarker topMarker = new FocusTopMarker(CKMapApplication.getContext(), position);
        markerManager.addMarker(topMarker);
        FocusMarker focusMarker = new FocusMarker(bottomMarker, topMarker);
        focusMarker.properties = properties;
        focusMarker.animateMarker();
        return focusMarker;
    }

    public final MapFeature2 getProperties() {
        return properties;
    }

    /**
     * Both markers always move to the new position. When animate is true, the top marker's flip is
     * replayed afterwards.
     */
    public final void update(MapFeature2 properties, boolean animate) {
        this.properties = properties;
        LatLng position = new LatLng(properties.getGeometry().latitude(), properties.getGeometry().longitude());
        if (animate) {
            this.setPosition(position);
            this.animateMarker();
        } else {
            this.setPosition(position);
        }
    }

    public final void animateMarker() {
        topMarker.animate();
    }

    /**
     * Takes both markers off the manager. The wrapper keeps its references and properties.
     */
    public final void removeFocusMarker(MarkerManager markerManager) {
        markerManager.removeMarker(bottomMarker);
        markerManager.removeMarker(topMarker);
    }

    public final void setPosition(LatLng position) {
        bottomMarker.setLatLng(position);
        topMarker.setLatLng(position);
    }

    /**
     * Both markers always share one position, so the bottom marker's position is reported.
     */
    public final LatLng getPosition() {
        return bottomMarker.getLatLng();
    }

    public final void setPoiProductEntityList(List<ProductEntity> poiProductEntityList) {
        topMarker.setProductEntities(poiProductEntityList);
    }

    public final void setMode(FocusTopMarkMode mode) {
        topMarker.setMode(mode);
    }

    /**
     * Only stored for callers. It does not switch the top marker's mode; setMode does that.
     */
    public final void setHasProduct(boolean hasProduct) {
        this.hasProduct = hasProduct;
    }

    public final boolean hasProduct() {
        return hasProduct;
    }

    public final void setOnPoiProductMarkerItemClickListener(PoiProductMarkerView.ProductMarkerAdapter.OnProductClickListener listener) {
        topMarker.setProductItemClickListener(listener);
    }

    public final void setMarkerViewClickEventListener(FocusTopMarker.NormalTopMarkerListener listener) {
        topMarker.setNormalTopMarkerListener(listener);
    }

    // The older map (CKMapboxMap, the old home activity/MainActivity): there the focus is one view
    // marker on that map; the zoom of its last update tells the home when to refresh it.
    private MarkerView mapMarker;
    /**
     * Camera zoom read when the marker was created or last updated. It is not refreshed on camera
     * moves.
     */
    private double lastUpdateZoom;

    public static FocusMarker addFocusMarker(CKMapboxMap mapboxMap, MapFeature2 properties) {
        LatLng position = new LatLng(properties.getGeometry().latitude(), properties.getGeometry().longitude());
        // No bottom or top marker is created here, so the MarkerManager-mode methods must not be
        // called on this instance.
        FocusMarker focusMarker = new FocusMarker(null, null);
        focusMarker.mapMarker = mapboxMap.addMarker(new MarkerViewOptions().position(position));
        focusMarker.properties = properties;
        focusMarker.lastUpdateZoom = mapboxMap.getCameraPosition().zoom;
        return focusMarker;
    }

    /**
     * Position always moves; animate only decides whether the marker is selected again (a view
     * marker animates when selected).
     */
    public final void update(CKMapboxMap mapboxMap, MapFeature2 properties, boolean animate) {
        this.properties = properties;
        mapMarker.setPosition(new LatLng(properties.getGeometry().latitude(), properties.getGeometry().longitude()));
        lastUpdateZoom = mapboxMap.getCameraPosition().zoom;
        if (animate) {
            animateMarker(mapboxMap);
        }
    }

    /**
     * Same call as animateMarker(CKMapboxMap); selecting the view marker is what both rely on.
     */
    public final void selectMarker(CKMapboxMap mapboxMap) {
        mapboxMap.selectMarker(mapMarker);
    }

    public final void animateMarker(CKMapboxMap mapboxMap) {
        mapboxMap.selectMarker(mapMarker);
    }

    public final void removeFocusMarker(CKMapboxMap mapboxMap) {
        mapboxMap.removeMarker(mapMarker);
    }

    public final double getLastUpdateZoom() {
        return lastUpdateZoom;
    }

    /**
     * Normal shows the plain top icon and Product shows the product list.
     * FocusTopMarker.updateContent applies the choice.
     */
    public enum FocusTopMarkMode {
        Normal,
        Product
    }
}
