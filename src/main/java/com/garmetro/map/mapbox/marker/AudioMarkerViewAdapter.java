/*
 * Turns audio markers into map views. createView only inflates the layout and tags the view with a
 * holder. bindView casts the marker, loads its image at a fixed square size and hides the play
 * animation. Only at that point does it give the holder to the marker. Before a view is reused, an
 * audio marker is reset and then the base reuse step runs.
 */
package com.garmetro.map.mapbox.marker;

import android.content.Context;
import androidx.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.mapbox.marker.poi.AudioMarker;
import com.garmetro.map.mapbox.feature.AudioProperties;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.view.audio.AudioPlayAnimView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.mapbox.mapboxsdk.annotations.MarkerView;

public class AudioMarkerViewAdapter extends CKBaseMarkerViewAdapter {
    private static final String TAG = "AudioMarkerViewAdapter";

    public AudioMarkerViewAdapter(Context context) {
        super(context);
    }

    /**
     * Unlike the area and tab adapters, this method takes no cast and does not link the marker, so
     * a marker gets its holder only when bindView runs.
     */
    @Override
    @NonNull
    protected final View createView(@NonNull CKMarker marker, @NonNull ViewGroup parent) {
        View itemView = inflater.inflate(R.layout.marker_audio, parent, false);

        AudioViewHolder viewHolder = new AudioViewHolder(itemView);
        // bindView reads this tag back; a view not built here would have no holder there.
        itemView.setTag(viewHolder);

        return itemView;
    }

    @Override
    protected void bindView(@NonNull CKMarker marker, @NonNull View view) {
        // Throws ClassCastException for any marker that is not an AudioMarker.
        AudioMarker audioMarker = (AudioMarker) marker;
        AudioProperties audioProperties = audioMarker.getAudioProperties();
        // With null properties the view stays as it was, and the marker never receives this
        // holder.
        if (audioProperties != null) {
            AudioViewHolder viewHolder = (AudioViewHolder) view.getTag();
            // The same dimension gives both width and height, so the image is requested as a
            // square; a 48 px dimension, for example, asks for 48 by 48.
            int w = viewHolder.iconView.getResources().getDimensionPixelSize(R.dimen.audio_map_audio_selected_size);
            int h = viewHolder.iconView.getResources().getDimensionPixelSize(R.dimen.audio_map_audio_selected_size);
            CKUtil.setImageUri(viewHolder.iconView, audioProperties.image, w, h);
            // Each bind starts with the play animation hidden, so a reused view does not carry it
            // over from an earlier marker.
            viewHolder.audioPlayAnimView.setVisible(false);
            // This is where the marker first gets its holder, since createView does not set it.
            audioMarker.setViewHolder(viewHolder);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean prepareViewForReuse(@NonNull MarkerView marker, @NonNull View convertView) {
        // Other marker types skip the marker reset but still go through the base reuse step, whose
        // result is returned unchanged.
        if (marker instanceof com.garmetro.map.mapbox.marker.poi.AudioMarker) {
            com.garmetro.map.mapbox.marker.poi.AudioMarker audioMarker = (com.garmetro.map.mapbox.marker.poi.AudioMarker) marker;
            audioMarker.prepareForReuse();
        }
        return super.prepareViewForReuse(marker, convertView);
    }

    /**
     * Same steps as createView, with no marker needed.
     */
    @NonNull
    private View createMarkerView(@NonNull ViewGroup parent) {
        View itemView = inflater.inflate(R.layout.marker_audio, parent, false);
        AudioViewHolder viewHolder = new AudioViewHolder(itemView);
        itemView.setTag(viewHolder);
        return itemView;
    }

    /**
     * A static copy of bindView's steps; it needs no adapter state because it reads resources
     * through the icon view.
     */
    private static void bindAudioProperties(@NonNull AudioMarker audioMarker, @NonNull View view) {
        AudioProperties audioProperties = audioMarker.getAudioProperties();
        if (audioProperties != null) {
            AudioViewHolder viewHolder = (AudioViewHolder) view.getTag();
            int w = viewHolder.iconView.getResources().getDimensionPixelSize(R.dimen.audio_map_audio_selected_size);
            int h = viewHolder.iconView.getResources().getDimensionPixelSize(R.dimen.audio_map_audio_selected_size);
            CKUtil.setImageUri(viewHolder.iconView, audioProperties.image, w, h);
            viewHolder.audioPlayAnimView.setVisible(false);
            audioMarker.setViewHolder(viewHolder);
        }
    }

    /**
     * Looks up every child view once at construction; bindView here touches only iconView and
     * audioPlayAnimView.
     */
    public static final class AudioViewHolder {
        public View rootContainer;
        public View iconContainer;
        public SimpleDraweeView iconView;
        public View selectedMaskView;
        public View titleContainer;
        public View playingBgView;
        public TextView titleView;
        public TextView subtitleView;
        public AudioPlayAnimView audioPlayAnimView;

        public AudioViewHolder(View itemView) {
            this.iconView = (SimpleDraweeView) itemView.findViewById(R.id.icon);
            this.titleView = (TextView) itemView.findViewById(R.id.tvTitle);
            this.subtitleView = (TextView) itemView.findViewById(R.id.tvSubtitle);
            this.iconContainer = itemView.findViewById(R.id.iconContainer);
            this.titleContainer = itemView.findViewById(R.id.titleContainer);
            this.audioPlayAnimView = (AudioPlayAnimView) itemView.findViewById(R.id.audioPlayAnimView);
            this.titleContainer = itemView.findViewById(R.id.titleContainer);
            this.selectedMaskView = itemView.findViewById(R.id.ivAudioSelectedMask);
            this.playingBgView = itemView.findViewById(R.id.audioPlayingBg);
            this.rootContainer = itemView.findViewById(R.id.rootContainer);
        }
    }

}
