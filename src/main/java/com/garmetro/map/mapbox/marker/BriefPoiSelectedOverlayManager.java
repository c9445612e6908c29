/*
 * Keeps the selected brief POI markers in a MarkerManager in step with a feature list, and reuses
 * markers whose ids are already shown. Each refresh splits the incoming features into ids already
 * tracked (visibleIds) and new features (briefPois). It then drops tracked ids that are absent
 * from the list, removes markers whose feature left, and adds one marker per new feature.
 * markerIds is the only state kept between refreshes and has to match the markers this class
 * added. Every new marker sends its remove-button clicks to this manager's listener.
 */
package com.garmetro.map.mapbox.marker;

import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.mapbox.marker.content.BaseMarker;
import com.garmetro.map.mapbox.marker.content.MarkerManager;
import com.garmetro.map.mapbox.marker.poi.BriefPoiSelectedMarker;
import com.garmetro.map.mapbox.station.BriefPoiSelectedFeature;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class BriefPoiSelectedOverlayManager {
    private HashSet<String> visibleIds = new HashSet<>(1);
    private ArrayList<BriefPoiSelectedFeature> briefPois = new ArrayList<>(1);
    private HashSet<String> removedIds = new HashSet<>(1);
    /**
     * Ids that currently have a marker. The three collections above are scratch space rebuilt on
     * each refresh.
     */
    private HashSet<String> markerIds = new HashSet<>();
    RemoveBtnClickedListener listener;

    public final void refreshBriefPoiSelectedOverlays(MarkerManager markerManager, List<BriefPoiSelectedFeature> features, boolean selected) {
        this.visibleIds.clear();
        this.briefPois.clear();

        for (int i = 0; i < features.size(); i++) {
            BriefPoiSelectedFeature feature = features.get(i);
            if (feature != null) {
                // Example: with markerIds {a, b} and features [b, c], b goes to visibleIds and c
                // goes to briefPois, and a is then dropped below. Null features are skipped.
                if (this.markerIds.contains(feature.id)) {
                    this.visibleIds.add(feature.id);
                } else {
                    this.briefPois.add(feature);
                }
            }
        }

        this.removedIds.clear();

        for (String markId : markerIds) {
            if (!this.visibleIds.contains(markId)) {
                this.removedIds.add(markId);
            }
        }

        // After this, markerIds holds only ids that are still shown, such as {b} in the example.
        // The new ids are added at the end.
        markerIds.removeAll(this.removedIds);
        List<BaseMarker> markers = markerManager.getMarkers(BriefPoiSelectedMarker.class);

        for (int i = markers.size() - 1; i >= 0; i--) {
            BriefPoiSelectedMarker marker = (BriefPoiSelectedMarker) markers.get(i);
            BriefPoiSelectedFeature feature = marker.getProperties();

            if (feature != null) {
                if (this.visibleIds.contains(feature.id)) {
                    // Re-applies the feature the marker already holds, with the current selected
                    // flag. The incoming feature with the same id is not applied.
                    marker.setProperties(feature, selected);
                } else {
                    markerManager.removeMarker(marker);
                }
            } else {
                // A marker without a feature can't be matched to any id, so it is removed.
                markerManager.removeMarker(marker);
            }
        }

        // Each new feature gets its id recorded and one marker. If a new id appears twice in the
        // input, two markers are added but markerIds stores it once.
        for (int size = this.briefPois.size(), i = 0; i < size; ++i) {
            BriefPoiSelectedFeature feature = this.briefPois.get(i);
            markerIds.add(feature.id);
            addBriefPoiMarker(markerManager, feature, selected);
        }
    }

    /**
     * While this is null, remove-button clicks from the markers are ignored.
     */
    public final void setEventListener(RemoveBtnClickedListener listener) {
        this.listener = listener;
    }

    private BriefPoiSelectedMarker addBriefPoiMarker(MarkerManager markerManager, BriefPoiSelectedFeature feature, boolean selected) {
        LatLng position = new LatLng(feature.getGeometry().latitude(), feature.getGeometry().longitude());
        BriefPoiSelectedMarker markView = new BriefPoiSelectedMarker(CKMapApplication.getContext(), position);
        markView.setOnRemoveBtnClickedListener(new BriefPoiRemoveClickListener(this));
        markView.setProperties(feature, selected);
        markerManager.addMarker(markView);
        return markView;
    }

    public interface RemoveBtnClickedListener {
        void onBriefPoiSelectedMarkerRemoveBtnClicked();
    }
}
