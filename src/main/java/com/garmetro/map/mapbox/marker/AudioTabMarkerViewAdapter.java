/*
 * Turns tab markers into map views in the same way as the area adapter. createView inflates the
 * tab layout and builds a holder. The holder is stored both as the view's tag and on the marker.
 * bindView reads the holder back from the tag, then shows the tab name, its count and a flag
 * chosen by area code. Before a view is reused, a tab marker is reset and then the base reuse step
 * runs.
 */
package com.garmetro.map.mapbox.marker;

import android.content.Context;
import androidx.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.mapbox.feature.AudioTabProperties;
import com.garmetro.map.utils.CKUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.mapbox.mapboxsdk.annotations.MarkerView;

public class AudioTabMarkerViewAdapter extends CKBaseMarkerViewAdapter {

    public AudioTabMarkerViewAdapter(Context context) {
        super(context);
    }

    /**
     * Throws ClassCastException for any marker that is not an AudioTabMarker; the marker and the
     * tag share the one holder.
     */
    @Override
    @NonNull
    protected final View createView(@NonNull CKMarker marker, @NonNull ViewGroup parent) {
        com.garmetro.map.mapbox.marker.poi.AudioTabMarker tabMarker = (com.garmetro.map.mapbox.marker.poi.AudioTabMarker) marker;
        View itemView = inflater.inflate(R.layout.marker_audio_tab, parent, false);

        AudioTabViewHolder viewHolder = new AudioTabViewHolder(itemView);
        // bindView gets the holder only through this tag, so a view not built here would fail
        // there.
        itemView.setTag(viewHolder);
        tabMarker.setViewHolder(viewHolder);
        return itemView;
    }

    @Override
    protected void bindView(@NonNull CKMarker marker, @NonNull View view) {
        com.garmetro.map.mapbox.marker.poi.AudioTabMarker tabMarker = (com.garmetro.map.mapbox.marker.poi.AudioTabMarker) marker;
        AudioTabProperties tabProperties = tabMarker.getProperties();
        // Null properties leave the view showing its earlier content and skip relinking the
        // holder.
        if (tabProperties != null) {
            AudioTabViewHolder viewHolder = (AudioTabViewHolder) view.getTag();
            viewHolder.titleView.setText(tabProperties.name);
            // The count goes into the format as a string, so a count of 7 becomes "7".
            viewHolder.subtitleView.setText(getContext().getString(R.string.set_audio_num, "" + tabProperties.count));
            // The placeholder comes first so the bundled flag shows until the flag URL finishes
            // loading; both lookups use the same area code.
            viewHolder.iconView.getHierarchy().setPlaceholderImage(CKUtil.getAreaFlagDrawableId(tabProperties.areaCode));
            viewHolder.iconView.setImageURI(CKUtil.getAreaFlagUrl(tabProperties.areaCode));
            // Relinks the holder so the marker being bound holds it, even if the view was first
            // inflated for a different marker.
            tabMarker.setViewHolder(viewHolder);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean prepareViewForReuse(@NonNull MarkerView marker, @NonNull View convertView) {
        // Non-tab markers skip the marker reset, but every marker still reaches the base step.
        if (marker instanceof com.garmetro.map.mapbox.marker.poi.AudioTabMarker) {
            com.garmetro.map.mapbox.marker.poi.AudioTabMarker tabMarker = (com.garmetro.map.mapbox.marker.poi.AudioTabMarker) marker;
            tabMarker.prepareForReuse();
        }
        return super.prepareViewForReuse(marker, convertView);
    }

    /**
     * Repeats createView's steps for a marker that is already typed, so no cast is needed.
     */
    @NonNull
    private View createMarkerView(@NonNull com.garmetro.map.mapbox.marker.poi.AudioTabMarker tabMarker, @NonNull ViewGroup parent) {
        View itemView = inflater.inflate(R.layout.marker_audio_tab, parent, false);

        AudioTabViewHolder viewHolder = new AudioTabViewHolder(itemView);
        itemView.setTag(viewHolder);
        tabMarker.setViewHolder(viewHolder);
        return itemView;
    }

    /**
     * Repeats bindView's steps without the cast, with the same null-properties behaviour.
     */
    private void bindTabProperties(@NonNull com.garmetro.map.mapbox.marker.poi.AudioTabMarker tabMarker, @NonNull View view) {
        AudioTabProperties tabProperties = tabMarker.getProperties();
        if (tabProperties != null) {
            AudioTabViewHolder viewHolder = (AudioTabViewHolder) view.getTag();
            viewHolder.titleView.setText(tabProperties.name);
            viewHolder.subtitleView.setText(getContext().getString(R.string.set_audio_num, "" + tabProperties.count));
            viewHolder.iconView.getHierarchy().setPlaceholderImage(CKUtil.getAreaFlagDrawableId(tabProperties.areaCode));
            viewHolder.iconView.setImageURI(CKUtil.getAreaFlagUrl(tabProperties.areaCode));
            tabMarker.setViewHolder(viewHolder);
        }
    }

    /**
     * Finds the child views once when built, so each bind only reads fields.
     */
    public static final class AudioTabViewHolder {
        public TextView titleView;
        public TextView subtitleView;
        SimpleDraweeView iconView;

        public View playingBgView;

        public AudioTabViewHolder(View itemView) {
            this.titleView = (TextView) itemView.findViewById(R.id.tvTitle);
            this.subtitleView = (TextView) itemView.findViewById(R.id.tvSubtitle);
            this.iconView = (SimpleDraweeView) itemView.findViewById(R.id.icon);
            this.playingBgView = itemView.findViewById(R.id.audioPlayingBg);
        }

        /**
         * Reads the package-private icon field; being private, only this file can call it.
         */
        private static SimpleDraweeView getIcon(AudioTabViewHolder audioTabViewHolder) { return audioTabViewHolder.iconView; }
    }

}
