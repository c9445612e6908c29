package com.garmetro.map.mapbox.marker;

import com.mapbox.mapboxsdk.annotations.BaseMarkerViewOptions;
import com.mapbox.mapboxsdk.annotations.MarkerView;

/**
 * Base of the app's Mapbox 5 view markers, which CKBaseMarkerViewAdapter and
 * CKBaseMarkerViewOptions are bound to.
 */
public class CKMarker extends MarkerView {
    public CKMarker(BaseMarkerViewOptions baseMarkerViewOptions) {
        super(baseMarkerViewOptions);
    }
}
