/*
 * Style-loaded callback that deletes a RouteLineManager's step and endpoint sources from the
 * style. It skips any source the style does not hold and any empty endpoint slot, so it can run
 * after a partial add or a second time.
 */
package com.garmetro.map.mapbox.overlay;

import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

final class SourceRemover implements Style.OnStyleLoaded {
    final RouteLineManager outer;

    SourceRemover(RouteLineManager routeLineManager) {
        this.outer = routeLineManager;
    }

    @Override
    public final void onStyleLoaded(Style style) {
        for (GeoJsonSource source : this.outer.lineSources) {
            if (style.getSource(source.getId()) != null) {
                style.removeSource(source);
            }
        }
        GeoJsonSource[] endpointSources = this.outer.endpointSources;
        for (GeoJsonSource source : endpointSources) {
            if (source != null && style.getSource(source.getId()) != null) {
                style.removeSource(source);
            }
        }
    }
}
