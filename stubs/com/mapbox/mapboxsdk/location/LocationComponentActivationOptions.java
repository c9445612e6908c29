// Stand-in for the Mapbox Android SDK (native renderer, can't load on the JVM): keeps the state the
// app sets and reads, draws nothing beyond a plain background.
package com.mapbox.mapboxsdk.location;

import android.content.Context;

import com.mapbox.mapboxsdk.maps.Style;

public class LocationComponentActivationOptions {
    final Context context;
    final Style style;
    final boolean useDefaultLocationEngine;
    final LocationComponentOptions locationComponentOptions;

    private LocationComponentActivationOptions(Builder b) {
        this.context = b.context;
        this.style = b.style;
        this.useDefaultLocationEngine = b.useDefaultLocationEngine;
        this.locationComponentOptions = b.locationComponentOptions;
    }

    public static Builder builder(Context context, Style style) {
        return new Builder(context, style);
    }

    public Style style() { return style; }

    public boolean useDefaultLocationEngine() { return useDefaultLocationEngine; }

    public LocationComponentOptions locationComponentOptions() { return locationComponentOptions; }

    public static class Builder {
        private final Context context;
        private final Style style;
        private boolean useDefaultLocationEngine = true;
        private LocationComponentOptions locationComponentOptions;

        Builder(Context context, Style style) {
            this.context = context;
            this.style = style;
        }

        public Builder useDefaultLocationEngine(boolean use) { this.useDefaultLocationEngine = use; return this; }

        public Builder locationComponentOptions(LocationComponentOptions options) { this.locationComponentOptions = options; return this; }

        public LocationComponentActivationOptions build() { return new LocationComponentActivationOptions(this); }
    }
}
