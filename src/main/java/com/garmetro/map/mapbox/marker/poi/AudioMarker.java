package com.garmetro.map.mapbox.marker.poi;

import com.garmetro.map.mapbox.feature.AudioProperties;
import com.garmetro.map.mapbox.marker.AudioMarkerViewAdapter;
import com.garmetro.map.mapbox.marker.CKMarker;
import com.mapbox.mapboxsdk.annotations.BaseMarkerViewOptions;

/**
 * Mapbox 5 view marker of an audio on the audio map. It keeps the holder of the view it is bound
 * to; the playing look is cleared when that view goes to another marker.
 */
public class AudioMarker extends CKMarker {
    private AudioProperties audioProperties;
    private AudioMarkerViewAdapter.AudioViewHolder viewHolder;

    public AudioMarker(BaseMarkerViewOptions baseMarkerViewOptions, AudioProperties audioProperties) {
        super(baseMarkerViewOptions);
        this.audioProperties = audioProperties;
    }

    public AudioProperties getAudioProperties() {
        return audioProperties;
    }

    public AudioMarkerViewAdapter.AudioViewHolder getViewHolder() {
        return viewHolder;
    }

    public void setViewHolder(AudioMarkerViewAdapter.AudioViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    /**
     * The view goes to another marker: its selected and playing look is cleared.
     */
    public void prepareForReuse() {
        if (viewHolder != null) {
            viewHolder.selectedMaskView.setVisibility(android.view.View.GONE);
            viewHolder.playingBgView.setVisibility(android.view.View.GONE);
            viewHolder.audioPlayAnimView.setVisible(false);
        }
        viewHolder = null;
    }
}
