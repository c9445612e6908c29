// Stand-in for the Mapbox Android SDK (native renderer, can't load on the JVM): keeps the state the
// app sets and reads, draws nothing beyond a plain background.
package com.mapbox.mapboxsdk.location;

import android.content.Context;

public class LocationComponentOptions {
    private final Builder builder;

    private LocationComponentOptions(Builder builder) {
        this.builder = builder;
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    public int foregroundDrawable() { return builder.foregroundDrawable; }

    public int gpsDrawable() { return builder.gpsDrawable; }

    public String backgroundName() { return builder.backgroundName; }

    public boolean enableStaleState() { return builder.enableStaleState; }

    public boolean accuracyAnimationEnabled() { return builder.accuracyAnimationEnabled; }

    public static class Builder {
        private int foregroundDrawable;
        private int gpsDrawable;
        private String backgroundName;
        private boolean enableStaleState = true;
        private boolean accuracyAnimationEnabled = true;

        public Builder foregroundDrawable(int drawable) { this.foregroundDrawable = drawable; return this; }

        public Builder gpsDrawable(int drawable) { this.gpsDrawable = drawable; return this; }

        public Builder backgroundName(String name) { this.backgroundName = name; return this; }

        public Builder enableStaleState(boolean enabled) { this.enableStaleState = enabled; return this; }

        public Builder accuracyAnimationEnabled(boolean enabled) { this.accuracyAnimationEnabled = enabled; return this; }

        public LocationComponentOptions build() { return new LocationComponentOptions(this); }
    }
}
