/*
 * Inflates one fixed search-result layout for each new view. bindView sets nothing, so all search
 * result markers look the same and reused views need no reset.
 */
package com.garmetro.map.mapbox.marker;

import android.content.Context;
import androidx.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.garmetro.map.R;

public class SearchResultMarkerViewAdapter extends CKBaseMarkerViewAdapter {

    public SearchResultMarkerViewAdapter(Context context) {
        super(context);
    }

    /**
     * This method is final, and no holder tag is set, since nothing reads one.
     */
    @NonNull
    @Override
    protected final View createView(@NonNull ViewGroup parent) {
        View view = inflater.inflate(R.layout.marker_search_result, parent, false);
        return view;
    }

    @Override
    protected void bindView(@NonNull CKMarker marker, @NonNull View convertView) {

    }

    @NonNull
    private View inflateView(@NonNull ViewGroup parent) {
        return inflater.inflate(R.layout.marker_search_result, parent, false);
    }

    private static void bindSearchResult() {
    }
}
