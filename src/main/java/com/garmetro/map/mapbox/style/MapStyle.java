/*
 * One entry of the map styles config: its name, style URL and zoom range, along with the known
 * style-name keys and a listener for style loads.
 */
package com.garmetro.map.mapbox.style;

import com.mapbox.mapboxsdk.maps.Style;

public final class MapStyle {
    /**
     * Keys of the styles config; MapStyleManager.getStyle falls back to DEFAULT for a name it does
     * not hold.
     */
    public static final String DEFAULT = "default";
    public static final String CLEAN   = "clean";
    public static final String ROUTE   = "route";
    public static final String OFFLINE = "offline";
    public static final String XITU = "xitu";

    public double maxZoom;
    public double minZoom;
    public String styleUrl;
    public String styleName;

    public MapStyle() {
    }

    public interface StyleLoadListener {
        void onCKMapStyleLoaded(Style mapboxStyle, String newStyleName, boolean newStyleLoaded);
        void onWillLoadCKMapStyle(String willChangeStyleName, boolean styleWillLoad);
    }

    @Override
    public final String toString() {
        return styleName + ": " + styleUrl + " Min zoom: " + minZoom + " Max zom: " + maxZoom;
    }
}
