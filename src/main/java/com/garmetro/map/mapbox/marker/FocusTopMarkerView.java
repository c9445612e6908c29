package com.garmetro.map.mapbox.marker;

import com.mapbox.mapboxsdk.annotations.BaseMarkerViewOptions;

/**
 * Mapbox 5 view marker of the focus pin's top part (drawn by FocusTopMarkerViewAdapter); the name
 * FocusTopMarker is held by the current view marker. It keeps the holder of the view it is bound
 * to, so the pin's normal and product looks and its tap listener can be set on that view.
 */
public class FocusTopMarkerView extends CKMarker {
    private FocusTopMarkerViewAdapter.ViewHolder viewHolder;

    public FocusTopMarkerView(BaseMarkerViewOptions baseMarkerViewOptions) {
        super(baseMarkerViewOptions);
    }

    public FocusTopMarkerViewAdapter.ViewHolder getViewHolder() {
        return viewHolder;
    }

    public void setViewHolder(FocusTopMarkerViewAdapter.ViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }
}
