package com.garmetro.map.mapbox.marker;

import android.content.Context;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

/**
 * Splits view handling into inflate once (createView) and bind on every call (bindView).
 * Subclasses supply only these two steps.
 */
public abstract class CKBaseMarkerViewAdapter<U extends CKMarker> extends MapboxMap.MarkerViewAdapter<U> {

    /**
     * A tap on a view of a marker that the adapter passes on, with the adapter that made it.
     */
    public interface OnMarkerViewAdapterItemClickListener {
        void onMarkerViewAdapterItemClick(@NonNull MarkerView marker, @NonNull View view, @NonNull MapboxMap.MarkerViewAdapter adapter);
    }

    protected final LayoutInflater inflater;

    @Nullable
    private OnMarkerViewAdapterItemClickListener onMarkerViewAdapterItemClickListener;

    public CKBaseMarkerViewAdapter(@NonNull Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
    }

    @Nullable
    @Override
    public final View getView(@NonNull U marker, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = createView(marker, parent);
        }
        bindView(marker, convertView);
        bindClickListener(marker, convertView);
        return convertView;
    }

    /**
     * Adapters whose view depends on the marker make it here; the others make it in
     * createView(parent).
     */
    @NonNull
    protected View createView(@NonNull U marker, @NonNull ViewGroup parent) {
        return createView(parent);
    }

    @NonNull
    protected View createView(@NonNull ViewGroup parent) {
        throw new UnsupportedOperationException(getClass().getName() + " makes its views from their markers");
    }

    /**
     * Adapters whose views take taps hook them up here, after each bind.
     */
    protected void bindClickListener(@NonNull U marker, @NonNull View convertView) {
    }

    public void setOnMarkerViewAdapterItemClickListener(@Nullable OnMarkerViewAdapterItemClickListener listener) {
        this.onMarkerViewAdapterItemClickListener = listener;
    }

    @Nullable
    public OnMarkerViewAdapterItemClickListener getOnMarkerViewAdapterItemClickListener() {
        return onMarkerViewAdapterItemClickListener;
    }

    protected abstract void bindView(@NonNull final U marker, @NonNull final View convertView);

}
