/*
 * Builds the top-focus marker's view. Each new view is inflated once with a ViewHolder stored as
 * its tag. Every bind resets that holder to show the plain marker image and hide the product view,
 * then hands the holder to the FocusTopMarkerView. Taps on the image reach whichever
 * NormalTopMarkerListener the holder has at that moment.
 */
package com.garmetro.map.mapbox.marker;

import android.content.Context;
import androidx.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garmetro.map.R;
import com.garmetro.map.mapbox.marker.poi.PoiProductMarkerView;
import com.garmetro.map.utils.SingleClickListener;

public class FocusTopMarkerViewAdapter extends CKBaseMarkerViewAdapter {

    public FocusTopMarkerViewAdapter(Context context) {
        super(context);
    }

    @NonNull
    @Override
    protected final View createView(@NonNull ViewGroup parent) {
        View view = inflater.inflate(R.layout.marker_focus_top, parent, false);
        view.setTag(new ViewHolder(view));
        return view;
    }

    @Override
    protected void bindView(@NonNull CKMarker marker, @NonNull View convertView) {
        // This adapter must only receive FocusTopMarkerView instances; any other type fails this
        // cast.
        FocusTopMarkerView focusTopMarker = (FocusTopMarkerView) marker;
        // The tag is set only in createView, so every view passed here must come from it.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        // Both visibilities are set on each bind, so a reused view returns to the same state
        // whatever was changed on it before.
        holder.normalMarkerView.setVisibility(View.VISIBLE);
        holder.poiProductView.setVisibility(View.GONE);
        focusTopMarker.setViewHolder(holder);
    }

    @NonNull
    private View inflateView(@NonNull ViewGroup parent) {
        View view = inflater.inflate(R.layout.marker_focus_top, parent, false);
        view.setTag(new ViewHolder(view));
        return view;
    }

    private static void bindFocusTop(@NonNull FocusTopMarkerView focusTopMarker, @NonNull View convertView) {
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.normalMarkerView.setVisibility(View.VISIBLE);
        holder.poiProductView.setVisibility(View.GONE);
        focusTopMarker.setViewHolder(holder);
    }

    public static final class ViewHolder {
        NormalTopMarkerListener listener;
        ImageView normalMarkerView;
        PoiProductMarkerView poiProductView;

        public ViewHolder(View v) {
            normalMarkerView = (ImageView) v.findViewById(R.id.norTopMarkerView);
            // The click listener is installed once per view. The listener field is read when a tap
            // happens, so setEventListener can be called later, and a null listener makes taps do
            // nothing.
            normalMarkerView.setOnClickListener(new SingleClickListener() {
                @Override
                public final void onSingleClick(View v) {
                    if (listener != null) {
                        listener.onNormalTopMarkerClicked();
                    }
                }
            });
            poiProductView = (PoiProductMarkerView) v.findViewById(R.id.poiProductMarkerView);
        }

        public final void setEventListener(NormalTopMarkerListener listener) {
            this.listener = listener;
        }

        public interface NormalTopMarkerListener {
            public void onNormalTopMarkerClicked();
        }
    }
}
