package com.garmetro.map.mapbox;

import androidx.annotation.NonNull;

import com.garmetro.map.mapbox.feature.PresetMarkerProperties;
import com.garmetro.map.mapbox.marker.CKBaseMarkerViewOptions;
import com.garmetro.map.mapbox.marker.poi.PoiMarker;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Preset markers of the image map (ImageModeFragment): one PoiMarker per preset rendered in the
 * visible map. Each refresh keeps the markers of presets still shown, removes the others and adds
 * markers for the new ones, so a marker's view is not rebuilt while its preset stays in view.
 */
public class PresetOverlayManager {

    private final Map<String, PoiMarker> markersByPresetId = new HashMap<>();

    public void refreshPresetOverlays(@NonNull CKMap map, @NonNull List<PresetMarkerProperties> presets) {
        Map<String, PresetMarkerProperties> shown = new HashMap<>(presets.size());
        for (PresetMarkerProperties preset : presets) {
            shown.put(preset.presetId, preset);
        }
        List<PoiMarker> gone = new ArrayList<>();
        Iterator<Map.Entry<String, PoiMarker>> iterator = markersByPresetId.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, PoiMarker> entry = iterator.next();
            if (!shown.containsKey(entry.getKey())) {
                gone.add(entry.getValue());
                iterator.remove();
            }
        }
        if (!gone.isEmpty()) {
            map.removeAnnotations(gone);
        }
        for (PresetMarkerProperties preset : presets) {
            if (!markersByPresetId.containsKey(preset.presetId)) {
                PoiMarker marker = (PoiMarker) map.addMarker(new PresetMarkerViewOptions(preset)
                        .position(new LatLng(preset.lat, preset.lng)).title(preset.title));
                markersByPresetId.put(preset.presetId, marker);
            }
        }
    }

    public void removeAll(CKMap map) {
        if (map != null && !markersByPresetId.isEmpty()) {
            map.removeAnnotations(new ArrayList<>(markersByPresetId.values()));
        }
        markersByPresetId.clear();
    }

    /** Number of preset markers on the map. */
    public int size() {
        return markersByPresetId.size();
    }

    static final class PresetMarkerViewOptions extends CKBaseMarkerViewOptions<PoiMarker, PresetMarkerViewOptions> {
        private final PresetMarkerProperties properties;

        PresetMarkerViewOptions(PresetMarkerProperties properties) {
            this.properties = properties;
        }

        @Override
        public PresetMarkerViewOptions getThis() {
            return this;
        }

        @Override
        public PoiMarker getMarker() {
            return new PoiMarker(this, properties);
        }
    }
}
