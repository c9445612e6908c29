package com.garmetro.map.mapbox.marker;

import android.content.Context;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mapbox.mapboxsdk.maps.MapboxMap;

/**
 * Splits view handling into inflate once (createView) and bind on every call (bindView).
 * Subclasses supply only these two steps.
 */
public abstract class CKBaseMarkerViewAdapter<U extends CKMarker> extends MapboxMap.MarkerViewAdapter<U> {

    protected final LayoutInflater inflater;

    public CKBaseMarkerViewAdapter(@NonNull Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
    }

    @Nullable
    @Override
    public final View getView(@NonNull U marker, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = createView(parent);
        }
        bindView(marker, convertView);
        return convertView;
    }

    @NonNull
    protected abstract View createView(@NonNull ViewGroup parent);

    protected abstract void bindView(@NonNull final U marker, @NonNull final View convertView);

}
