package com.garmetro.map.mapbox.marker.poi;

import com.garmetro.map.mapbox.feature.PresetMarkerProperties;
import com.garmetro.map.mapbox.marker.CKMarker;
import com.garmetro.map.mapbox.marker.PresetMarkerViewAdapter;
import com.mapbox.mapboxsdk.annotations.BaseMarkerViewOptions;

/**
 * Mapbox 5 view marker of an image preset on the image map; it keeps the holder of the view it
 * is bound to until that view goes to another marker.
 */
public class PoiMarker extends CKMarker {
    private PresetMarkerProperties properties;
    private PresetMarkerViewAdapter.ViewHolder viewHolder;

    public PoiMarker(BaseMarkerViewOptions baseMarkerViewOptions, PresetMarkerProperties properties) {
        super(baseMarkerViewOptions);
        this.properties = properties;
    }

    public PresetMarkerProperties getProperties() {
        return properties;
    }

    public PresetMarkerViewAdapter.ViewHolder getViewHolder() {
        return viewHolder;
    }

    public void setViewHolder(PresetMarkerViewAdapter.ViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    public void prepareForReuse() {
        viewHolder = null;
    }
}
