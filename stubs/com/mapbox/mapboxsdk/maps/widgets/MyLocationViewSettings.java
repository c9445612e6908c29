// Stand-in for the Mapbox Android SDK (native renderer, can't load on the JVM): keeps the state the
// app sets and reads, draws nothing beyond a plain background.
package com.mapbox.mapboxsdk.maps.widgets;

import android.view.View;

/** Mapbox 5.x settings of the user-location dot. */
public class MyLocationViewSettings {
    private final MyLocationView myLocationView;
    private boolean enabled;

    public MyLocationViewSettings(MyLocationView myLocationView) {
        this.myLocationView = myLocationView;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        myLocationView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public boolean isEnabled() { return enabled; }
}
