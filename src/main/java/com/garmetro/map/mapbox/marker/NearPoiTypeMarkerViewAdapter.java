/*
 * Shows a nearby point of interest as a type glyph drawn over a colored bubble glyph, both
 * TextAwesome views cached in a holder stored as the view's tag. createView builds the holder,
 * while bindView and the select and deselect callbacks all go through applyState, which recolors
 * the glyphs from the type config and picks the large or small text sizes. Clicks on the bubble
 * are passed to the adapter's item click listener together with the marker they were bound to.
 */
package com.garmetro.map.mapbox.marker;

import android.content.Context;
import androidx.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.PoiTypesEntity;
import com.garmetro.map.utils.PoiTypesConfig;
import com.garmetro.map.view.TextAwesome;
import com.mapbox.mapboxsdk.annotations.MarkerView;

public class NearPoiTypeMarkerViewAdapter extends CKBaseMarkerViewAdapter {
    private static final String BUBBLE_ICON_TEXT = CKMapApplication.getContext().getString(R.string.fa_bubble_custom);
    private static final int SELECTED_ICON_SIZE = 67;
    private static final int SELECTED_TEXT_SIZE = 36;
    private static final int UNSELECTED_ICON_SIZE = 32;
    private static final int UNSELECTED_TEXT_SIZE = 18;

    public NearPoiTypeMarkerViewAdapter(Context context) {
        super(context);
    }

    @Override
    protected final void bindClickListener(@NonNull final CKMarker markerViewItem, @NonNull final View view) {
        final NearPoiTypeMarker nearPoiTypeMarker = (NearPoiTypeMarker) markerViewItem;
        // The tag is the holder set in createView; a view not created by this adapter would fail
        // this cast.
        final NearPoiTypeViewHolder nearPoiTypeViewHolder = (NearPoiTypeViewHolder) view.getTag();
        nearPoiTypeViewHolder.backgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View clickedView) {
                // The listener is read at click time, not bind time, so one set after binding
                // still gets clicks; with none set, clicks are dropped.
                OnMarkerViewAdapterItemClickListener onMarkerViewAdapterItemClickListener = NearPoiTypeMarkerViewAdapter.this.getOnMarkerViewAdapterItemClickListener();
                if (onMarkerViewAdapterItemClickListener != null) {
                    onMarkerViewAdapterItemClickListener.onMarkerViewAdapterItemClick(nearPoiTypeMarker, clickedView, NearPoiTypeMarkerViewAdapter.this);
                }
            }
        });
    }

    @Override
    protected void bindView(@NonNull CKMarker markerViewItem, @NonNull View view) {
        // Size follows the marker's own selected flag, so a recycled view shows the right size for
        // whichever marker it now holds.
        NearPoiTypeMarker nearPoiTypeMarker = (NearPoiTypeMarker) markerViewItem;
        applyState(nearPoiTypeMarker, view, nearPoiTypeMarker.isSelected());
    }

    @Override
    @NonNull
    protected final View createView(@NonNull CKMarker markerViewItem, @NonNull ViewGroup viewGroup) {
        View view = inflater.inflate(R.layout.marker_near_poi_type, viewGroup, false);
        // applyState and bindClickListener both read this tag, so it must be set before either of
        // them runs.
        view.setTag(new NearPoiTypeViewHolder(view));
        return view;
    }

    /**
     * selected chooses the selected sizes (67 and 36) or the unselected ones (32 and 18). The background
     * glyph takes the type color and the icon is always white.
     */
    private static void applyState(NearPoiTypeMarker nearPoiTypeMarker, View view, boolean selected) {
        NearPoiTypeViewHolder nearPoiTypeViewHolder = (NearPoiTypeViewHolder) view.getTag();
        PoiTypesEntity configForType = PoiTypesConfig.getInstance().getConfigForType(nearPoiTypeMarker.getFeatureEntity().getPoiTypesEntity().type);
        nearPoiTypeViewHolder.backgroundView.setTextColor(configForType.getColor());
        nearPoiTypeViewHolder.iconView.setTextColor(-1);
        nearPoiTypeViewHolder.iconView.setText(configForType.getIconId());
        if (selected) {
            // TextView.setTextSize(float) takes sp, so these sizes scale with the user's font
            // setting.
            nearPoiTypeViewHolder.backgroundView.setTextSize(67.0f);
            nearPoiTypeViewHolder.iconView.setTextSize(36.0f);
            return;
        }
        nearPoiTypeViewHolder.backgroundView.setTextSize(32.0f);
        nearPoiTypeViewHolder.iconView.setTextSize(18.0f);
    }

    // Delegates to the typed overload below.
    @Override
    public boolean onSelect(@NonNull MarkerView markerView, @NonNull View view, boolean reselectionFromRecycling) {
        return onSelect((NearPoiTypeMarker) markerView, view, reselectionFromRecycling);
    }

    // Delegates to the typed overload below.
    @Override
    public void onDeselect(@NonNull MarkerView markerView, @NonNull View view) {
        onDeselect((NearPoiTypeMarker) markerView, view);
    }

    /**
     * The view is enlarged before the base class handles selection. The flag is passed on unchanged,
     * while applyState always gets true here.
     */
    public boolean onSelect(@NonNull NearPoiTypeMarker nearPoiTypeMarker, @NonNull View view, boolean reselectionFromRecycling) {
        applyState(nearPoiTypeMarker, view, true);
        return super.onSelect(nearPoiTypeMarker, view, reselectionFromRecycling);
    }

    /**
     * Shrinks the glyphs to the unselected sizes before the base class handles deselection.
     */
    public void onDeselect(@NonNull NearPoiTypeMarker nearPoiTypeMarker, @NonNull View view) {
        applyState(nearPoiTypeMarker, view, false);
        super.onDeselect(nearPoiTypeMarker, view);
    }

    /**
     * Looks up the two glyph views once per created view, so binds and state changes skip
     * findViewById.
     */
    public static final class NearPoiTypeViewHolder {
        TextAwesome backgroundView;
        TextAwesome iconView;

        public NearPoiTypeViewHolder(View view) {
            this.iconView = (TextAwesome) view.findViewById(R.id.awesomeIcon);
            this.backgroundView = (TextAwesome) view.findViewById(R.id.awesomeBg);
        }
    }
}
