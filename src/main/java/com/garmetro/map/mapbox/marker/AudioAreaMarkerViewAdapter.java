/*
 * Turns area markers into map views. createView inflates the area layout and builds a view holder.
 * The holder is stored both as the view's tag and on the marker. bindView reads the holder back
 * from the tag, then fills in the name, the set count and the area flag. Before a view is reused,
 * the marker is reset and then the base reuse step runs. Two private methods repeat the create and
 * bind steps for a marker that is already typed.
 */
package com.garmetro.map.mapbox.marker;

import android.content.Context;
import androidx.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.mapbox.feature.AreaProperties;
import com.garmetro.map.utils.CKUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.mapbox.mapboxsdk.annotations.MarkerView;

/**
 * Builds and fills map marker views for area markers. Each marker passed in must be an AudioAreaMarker,
 * or the casts throw.
 */
public class AudioAreaMarkerViewAdapter extends CKBaseMarkerViewAdapter {

    public AudioAreaMarkerViewAdapter(Context context) {
        super(context);
    }

    /**
     * The marker and the view share one holder: bindView finds it through the tag, and the marker
     * keeps its own reference.
     */
    @Override
    @NonNull
    protected final View createView(@NonNull CKMarker marker, @NonNull ViewGroup parent) {
        // Only AudioAreaMarker instances are expected to reach this adapter.
        com.garmetro.map.mapbox.marker.poi.AudioAreaMarker areaMarker = (com.garmetro.map.mapbox.marker.poi.AudioAreaMarker) marker;
        View itemView = inflater.inflate(R.layout.marker_audio_area, parent, false);

        AudioAreaViewHolder viewHolder = new AudioAreaViewHolder(itemView);
        // bindView depends on this tag; without it the holder there is null and the first field
        // access throws.
        itemView.setTag(viewHolder);
        areaMarker.setViewHolder(viewHolder);
        return itemView;
    }

    @Override
    protected void bindView(@NonNull CKMarker marker, @NonNull View view) {
        com.garmetro.map.mapbox.marker.poi.AudioAreaMarker areaMarker = (com.garmetro.map.mapbox.marker.poi.AudioAreaMarker) marker;
        AreaProperties areaProperties = areaMarker.getProperties();
        // With no properties the view keeps whatever it showed before, and the marker is not given
        // the holder again.
        if (areaProperties != null) {
            AudioAreaViewHolder viewHolder = (AudioAreaViewHolder) view.getTag();
            viewHolder.titleView.setText(areaProperties.name);
            // The count is concatenated into a string first, so a count of 12 fills the format
            // argument as the text "12".
            viewHolder.subtitleView.setText(getContext().getString(R.string.set_audio_num, "" + areaProperties.count));
            // Setting the placeholder before the URL means the local flag drawable shows while the
            // remote flag loads; both come from the same area code.
            viewHolder.iconView.getHierarchy().setPlaceholderImage(CKUtil.getAreaFlagDrawableId(areaProperties.areaCode));
            viewHolder.iconView.setImageURI(CKUtil.getAreaFlagUrl(areaProperties.areaCode));
            // The holder is set again so the marker now being bound holds it, even when the view
            // was inflated for another marker.
            areaMarker.setViewHolder(viewHolder);
        }
    }

    /**
     * Same steps as createView, for a marker whose type is already known, so no cast is needed.
     */
    @NonNull
    private View createMarkerView(@NonNull com.garmetro.map.mapbox.marker.poi.AudioAreaMarker areaMarker, @NonNull ViewGroup parent) {
        View itemView = inflater.inflate(R.layout.marker_audio_area, parent, false);

        AudioAreaViewHolder viewHolder = new AudioAreaViewHolder(itemView);
        itemView.setTag(viewHolder);
        areaMarker.setViewHolder(viewHolder);
        return itemView;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean prepareViewForReuse(@NonNull MarkerView marker, @NonNull View convertView) {
        // Only an AudioAreaMarker gets its own reset. Every marker still goes through the base reuse
        // step.
        if (marker instanceof com.garmetro.map.mapbox.marker.poi.AudioAreaMarker) {
            com.garmetro.map.mapbox.marker.poi.AudioAreaMarker areaMarker = (com.garmetro.map.mapbox.marker.poi.AudioAreaMarker) marker;
            areaMarker.prepareForReuse();
        }
        return super.prepareViewForReuse(marker, convertView);
    }

    /**
     * Same steps as bindView without the cast; null properties again leave the view unchanged.
     */
    private void bindAreaProperties(@NonNull com.garmetro.map.mapbox.marker.poi.AudioAreaMarker areaMarker, @NonNull View view) {
        AreaProperties areaProperties = areaMarker.getProperties();
        if (areaProperties != null) {
            AudioAreaViewHolder viewHolder = (AudioAreaViewHolder) view.getTag();
            viewHolder.titleView.setText(areaProperties.name);
            viewHolder.subtitleView.setText(getContext().getString(R.string.set_audio_num, "" + areaProperties.count));
            viewHolder.iconView.getHierarchy().setPlaceholderImage(CKUtil.getAreaFlagDrawableId(areaProperties.areaCode));
            viewHolder.iconView.setImageURI(CKUtil.getAreaFlagUrl(areaProperties.areaCode));
            areaMarker.setViewHolder(viewHolder);
        }
    }

    /**
     * Looks up the child views once when it is built, so later binds read fields instead of
     * searching the layout.
     */
    public static final class AudioAreaViewHolder {
        public TextView titleView;
        public TextView subtitleView;
        SimpleDraweeView iconView;

        public View playingBgView;

        public AudioAreaViewHolder(View itemView) {
            this.titleView = (TextView) itemView.findViewById(R.id.tvTitle);
            this.subtitleView = (TextView) itemView.findViewById(R.id.tvSubtitle);
            this.iconView = (SimpleDraweeView) itemView.findViewById(R.id.icon);
            this.playingBgView = itemView.findViewById(R.id.audioPlayingBg);
        }

        /**
         * Reads the package-private icon field; because it is private, only this file can call it.
         */
        private static SimpleDraweeView getIcon(AudioAreaViewHolder audioAreaViewHolder) { return audioAreaViewHolder.iconView; }
    }

}
