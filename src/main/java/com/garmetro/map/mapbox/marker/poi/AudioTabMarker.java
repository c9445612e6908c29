package com.garmetro.map.mapbox.marker.poi;

import com.garmetro.map.mapbox.feature.AudioTabProperties;
import com.garmetro.map.mapbox.marker.AudioTabMarkerViewAdapter;
import com.garmetro.map.mapbox.marker.CKMarker;
import com.mapbox.mapboxsdk.annotations.BaseMarkerViewOptions;

/**
 * Mapbox 5 view marker of an audio tab on the audio map; it keeps the holder of the view it is
 * bound to until that view goes to another marker.
 */
public class AudioTabMarker extends CKMarker {
    private AudioTabProperties properties;
    private AudioTabMarkerViewAdapter.AudioTabViewHolder viewHolder;

    public AudioTabMarker(BaseMarkerViewOptions baseMarkerViewOptions, AudioTabProperties properties) {
        super(baseMarkerViewOptions);
        this.properties = properties;
    }

    public AudioTabProperties getProperties() {
        return properties;
    }

    public AudioTabMarkerViewAdapter.AudioTabViewHolder getViewHolder() {
        return viewHolder;
    }

    public void setViewHolder(AudioTabMarkerViewAdapter.AudioTabViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    public void prepareForReuse() {
        if (viewHolder != null && viewHolder.playingBgView != null) {
            viewHolder.playingBgView.setVisibility(android.view.View.GONE);
        }
        viewHolder = null;
    }
}
