/*
 * Shows preset POI markers. Each view is inflated from the preset layout with a ViewHolder tag.
 * Each bind loads the marker's icon, sets its title, sizes the title container from the measured
 * text, hands the holder to the PoiMarker, and sets the marker's anchor from the container's left
 * margin and width. Before a view is reused, the marker it showed gets prepareForReuse.
 */
package com.garmetro.map.mapbox.marker;

import android.content.Context;
import androidx.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.mapbox.feature.PresetMarkerProperties;
import com.garmetro.map.mapbox.marker.poi.PoiMarker;
import com.garmetro.map.utils.CKUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.mapbox.mapboxsdk.annotations.MarkerView;

public class PresetMarkerViewAdapter extends CKBaseMarkerViewAdapter {

    private static final String TAG = "PresetMarkerViewAdapter";

    public PresetMarkerViewAdapter(Context context) {
        super(context);
    }

    @NonNull
    @Override
    protected final View createView(@NonNull ViewGroup parent) {
        View view = inflater.inflate(R.layout.marker_image_preset, parent, false);
        view.setTag(new ViewHolder(view));
        return view;
    }

    @Override
    protected void bindView(@NonNull CKMarker marker, @NonNull View convertView) {
        // Only PoiMarker instances may reach this adapter; any other marker fails this cast.
        PoiMarker poiMarker = (PoiMarker) marker;
        PresetMarkerProperties presetMarkerProperties = poiMarker.getProperties();
        // With no properties, the view is left as it is, and neither the holder nor the anchor is
        // set on the marker.
        if (presetMarkerProperties != null) {
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            // The icon is loaded as a square whose side is the preset icon size dimension.
            int width = viewHolder.icon.getResources().getDimensionPixelSize(R.dimen.preset_marker_icon_size);
            CKUtil.setImageUri(viewHolder.icon, presetMarkerProperties.iconUri, width, width);

            viewHolder.titleView.setText(presetMarkerProperties.title);
            int titleWidth = CKUtil.getTextWidth(viewHolder.titleView);
            int titleMaxWidth = viewHolder.titleView.getContext().getResources().getDimensionPixelSize(R.dimen.preset_marker_title_width_max);
            FrameLayout.LayoutParams titleContainerLP = (FrameLayout.LayoutParams) viewHolder.titleContainer.getLayoutParams();
            int ivWidth = viewHolder.titleContainer.getContext().getResources().getDimensionPixelSize(R.dimen.preset_marker_title_width_space);
            // Titles wider than the maximum are capped and get the two-line height; shorter titles
            // keep their own width on one line. The space dimension is added in both cases. With
            // max 120 and space 30, text 150 gives width 150 on two lines, and text 80 gives width
            // 110 on one line.
            if (titleWidth > titleMaxWidth) {
                titleContainerLP.width = titleMaxWidth + ivWidth;
                titleContainerLP.height = viewHolder.titleContainer.getContext().getResources().getDimensionPixelSize(R.dimen.preset_marker_title_height_two);
            } else {
                titleContainerLP.width = titleWidth + ivWidth;
                titleContainerLP.height = viewHolder.titleContainer.getContext().getResources().getDimensionPixelSize(R.dimen.preset_marker_title_height_one);
            }
            // The layout params are changed in place, so they must be set back on the view for the
            // new size to apply.
            viewHolder.titleContainer.setLayoutParams(titleContainerLP);
            poiMarker.setViewHolder(viewHolder);

            // The anchor's x is the share of the total width taken by the left margin, computed in
            // float to avoid integer division. A leftMargin of 20 and a width of 110 give 20 /
            // 130, about 0.15; the y of 0.5 centres the marker vertically.
            float anchorX = titleContainerLP.leftMargin * 1.0f / (titleContainerLP.leftMargin + titleContainerLP.width);
            poiMarker.setAnchor(anchorX, 0.5f);
        }
    }

    @Override
    public boolean prepareViewForReuse(@NonNull MarkerView marker, @NonNull View convertView) {
        if (marker instanceof PoiMarker) {
            ((PoiMarker)marker).prepareForReuse();
        }
        return super.prepareViewForReuse(marker, convertView);
    }

    @NonNull
    private View inflateView(@NonNull ViewGroup parent) {
        View view = inflater.inflate(R.layout.marker_image_preset, parent, false);
        view.setTag(new ViewHolder(view));
        return view;
    }

    private static void bindPresetMarker(@NonNull PoiMarker poiMarker, @NonNull View convertView) {
        PresetMarkerProperties presetMarkerProperties = poiMarker.getProperties();
        if (presetMarkerProperties != null) {
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            int width = viewHolder.icon.getResources().getDimensionPixelSize(R.dimen.preset_marker_icon_size);
            CKUtil.setImageUri(viewHolder.icon, presetMarkerProperties.iconUri, width, width);

            viewHolder.titleView.setText(presetMarkerProperties.title);
            int titleWidth = CKUtil.getTextWidth(viewHolder.titleView);
            int titleMaxWidth = viewHolder.titleView.getContext().getResources().getDimensionPixelSize(R.dimen.preset_marker_title_width_max);
            FrameLayout.LayoutParams titleContainerLP = (FrameLayout.LayoutParams) viewHolder.titleContainer.getLayoutParams();
            int ivWidth = viewHolder.titleContainer.getContext().getResources().getDimensionPixelSize(R.dimen.preset_marker_title_width_space);
            if (titleWidth > titleMaxWidth) {
                titleContainerLP.width = titleMaxWidth + ivWidth;
                titleContainerLP.height = viewHolder.titleContainer.getContext().getResources().getDimensionPixelSize(R.dimen.preset_marker_title_height_two);
            } else {
                titleContainerLP.width = titleWidth + ivWidth;
                titleContainerLP.height = viewHolder.titleContainer.getContext().getResources().getDimensionPixelSize(R.dimen.preset_marker_title_height_one);
            }
            viewHolder.titleContainer.setLayoutParams(titleContainerLP);
            poiMarker.setViewHolder(viewHolder);

            float anchorX = titleContainerLP.leftMargin * 1.0f / (titleContainerLP.leftMargin + titleContainerLP.width);
            poiMarker.setAnchor(anchorX, 0.5f);
        }
    }

    /**
     * Looks up the icon, title text and title container once per inflated view, so binds skip
     * findViewById.
     */
    public static final class ViewHolder {

        public SimpleDraweeView icon;
        public TextView titleView;
        public View titleContainer;

        public ViewHolder(@NonNull View convertView) {
            icon = (SimpleDraweeView) convertView.findViewById(R.id.icon);
            titleView = (TextView) convertView.findViewById(R.id.tvTitle);
            titleContainer = convertView.findViewById(R.id.titleContainer);
        }
    }

}
