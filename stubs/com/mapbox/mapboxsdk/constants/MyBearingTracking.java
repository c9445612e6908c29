// Stand-in for the Mapbox Android SDK (native renderer, can't load on the JVM): keeps the state the
// app sets and reads, draws nothing beyond a plain background.
package com.mapbox.mapboxsdk.constants;

public class MyBearingTracking {
    public static final int NONE = 0x00000000;
    public static final int COMPASS = 0x00000004;
    public static final int GPS = 0x00000008;
    public static final int GPS_NORTH_FACING = 0x0000000B;
}
