// Stand-in for the Mapbox Android SDK (native renderer, can't load on the JVM): keeps the state the
// app sets and reads, draws nothing beyond a plain background.
package com.mapbox.mapboxsdk.location.modes;

public final class RenderMode {
    public static final int NORMAL = 18;
    public static final int COMPASS = 4;
    public static final int GPS = 8;

    private RenderMode() {
    }
}
