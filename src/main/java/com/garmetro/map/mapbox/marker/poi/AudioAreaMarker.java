package com.garmetro.map.mapbox.marker.poi;

import com.garmetro.map.mapbox.feature.AreaProperties;
import com.garmetro.map.mapbox.marker.AudioAreaMarkerViewAdapter;
import com.garmetro.map.mapbox.marker.CKMarker;
import com.mapbox.mapboxsdk.annotations.BaseMarkerViewOptions;

/**
 * Mapbox 5 view marker of an area on the audio map (drawn by AudioAreaMarkerViewAdapter; the name
 * AreaMarker is held by the current view marker). It keeps the holder of the view it is bound to
 * until that view goes to another marker.
 */
public class AudioAreaMarker extends CKMarker {
    private AreaProperties properties;
    private AudioAreaMarkerViewAdapter.AudioAreaViewHolder viewHolder;

    public AudioAreaMarker(BaseMarkerViewOptions baseMarkerViewOptions, AreaProperties properties) {
        super(baseMarkerViewOptions);
        this.properties = properties;
    }

    public AreaProperties getProperties() {
        return properties;
    }

    public AudioAreaMarkerViewAdapter.AudioAreaViewHolder getViewHolder() {
        return viewHolder;
    }

    public void setViewHolder(AudioAreaMarkerViewAdapter.AudioAreaViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    public void prepareForReuse() {
        if (viewHolder != null && viewHolder.playingBgView != null) {
            viewHolder.playingBgView.setVisibility(android.view.View.GONE);
        }
        viewHolder = null;
    }
}
