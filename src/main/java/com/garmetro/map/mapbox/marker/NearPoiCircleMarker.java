package com.garmetro.map.mapbox.marker;

import com.garmetro.map.entity.FeatureEntity;
import com.mapbox.mapboxsdk.annotations.BaseMarkerViewOptions;

/**
 * Mapbox 5 view marker of a nearby POI; it carries the POI it shows.
 */
public class NearPoiCircleMarker extends CKMarker {
    private FeatureEntity featureEntity;

    public NearPoiCircleMarker(BaseMarkerViewOptions baseMarkerViewOptions) {
        super(baseMarkerViewOptions);
    }

    public FeatureEntity getFeatureEntity() {
        return featureEntity;
    }

    public void setFeatureEntity(FeatureEntity featureEntity) {
        this.featureEntity = featureEntity;
    }
}
