/*
 * Shows a chosen brief POI in one of two states. When selected, it shows a bordered icon with a
 * remove button; otherwise it shows a confirm panel with the feature's name3 text. setProperties
 * stores the feature and the state and then rebuilds the views, which onViewInited must already
 * have found. The marker is drawn at Z 500, and its vertical anchor shifts between the two states.
 */
package com.garmetro.map.mapbox.marker.poi;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.mapbox.station.BriefPoiSelectedFeature;
import com.garmetro.map.utils.FrescoManager;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.TextAwesome;
import com.facebook.drawee.view.SimpleDraweeView;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class BriefPoiSelectedMarker extends com.garmetro.map.mapbox.marker.content.BaseMarker {

    /**
     * The remove button's wrapper reads this only when clicked, so it can be set before or after
     * setProperties.
     */
    SingleClickListener   removeListener;
    private BriefPoiSelectedFeature properties;
    private boolean selected;
    private View     boundContainer;
    private SimpleDraweeView iconView;
    private TextAwesome      removeButton;
    private View     confirmContainer;
    private TextView           confirmView;

    public BriefPoiSelectedMarker(Context context, LatLng latLng) {

        super(context, latLng);
    }

    @Override
    public final void onViewInited() {

        super.onViewInited();

        setZ(500);

        boundContainer = contentView.findViewById(R.id.briefPoiBoundContainer);
        iconView = (SimpleDraweeView)contentView.findViewById(R.id.icon);
        removeButton = (TextAwesome)contentView.findViewById(R.id.taMarkerRemove);
        confirmContainer = contentView.findViewById(R.id.briefPoiConfirmContainer);
        confirmView = (TextView)contentView.findViewById(R.id.confirmBriefPoi);
    }

    @Override
    public final int getContentViewResource() {

        return R.layout.marker_brief_poi_selected;
    }

    public BriefPoiSelectedFeature getProperties() {
        return properties;
    }

    public void setProperties(BriefPoiSelectedFeature properties, boolean selected) {
        this.properties = properties;
        this.selected = selected;
        // update views
        updateViews();
    }

    public void setOnRemoveBtnClickedListener(SingleClickListener listener) {
        removeListener = listener;
    }

    /**
     * The two containers are always toggled in opposite directions, so exactly one of the two
     * states is visible.
     */
    private void updateViews() {

        if (selected) {
            boundContainer.setVisibility(View.VISIBLE);
            confirmContainer.setVisibility(View.GONE);
        } else {
            boundContainer.setVisibility(View.GONE);
            confirmContainer.setVisibility(View.VISIBLE);
        }

        if (selected) {
            // The remove button is wired only in the selected state. A later unselected update
            // leaves the earlier wrapper attached, but its container is hidden.
            removeButton.setOnClickListener(new SingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (removeListener == null) {
                        return;
                    }
                    removeListener.onSingleClick(v);
                }
            });
        }

        // The icon is requested as a square at a size taken from one dimension resource, using the
        // suffix field as the image source.
        int iconSize = iconView.getResources().getDimensionPixelSize(R.dimen.brief_poi_selected_marker_icon_size);
        FrescoManager.setImageUri(iconView, properties.suffix, iconSize, iconSize, null);
        confirmView.setText(properties.name3);
        // The vertical anchor follows the state: 0.85 when selected and 0.8 when not. Horizontally
        // it stays centred.
        setAnchor(0.5f, selected ? 0.85f : 0.8f);
    }
}
