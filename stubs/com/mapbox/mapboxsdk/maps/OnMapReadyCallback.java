// Stand-in for the Mapbox Android SDK (native renderer, can't load on the JVM): keeps the state the
// app sets and reads, draws nothing beyond a plain background.
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapboxMap mapboxMap);
}
