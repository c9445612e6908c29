/*
 * Inflates one fixed bottom-focus layout for each new view. CKBaseMarkerViewAdapter.getView calls
 * createView only when no view is reused, and bindView changes nothing, so every marker shows the
 * same layout.
 */
package com.garmetro.map.mapbox.marker;

import android.content.Context;
import androidx.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.garmetro.map.R;

public class FocusBottomMarkerViewAdapter extends CKBaseMarkerViewAdapter {

    public FocusBottomMarkerViewAdapter(Context context) {
        super(context);
    }

    /**
     * This method is final, so subclasses cannot swap the layout; the view carries no holder tag.
     */
    @NonNull
    @Override
    protected final View createView(@NonNull ViewGroup parent) {
        View view = inflater.inflate(R.layout.marker_focus_bottom, parent, false);
        return view;
    }

    @Override
    protected void bindView(@NonNull CKMarker marker, @NonNull View convertView) {

    }

    @NonNull
    private View inflateView(@NonNull ViewGroup parent) {
        return inflater.inflate(R.layout.marker_focus_bottom, parent, false);
    }

    private static void bindFocusBottom() {
    }
}
