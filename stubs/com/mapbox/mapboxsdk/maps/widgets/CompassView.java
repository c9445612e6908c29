// Stand-in for the Mapbox Android SDK (native renderer, can't load on the JVM): keeps the state the
// app sets and reads, draws nothing beyond a plain background.
package com.mapbox.mapboxsdk.maps.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import com.mapbox.mapboxsdk.maps.MapboxMap;

/** Turns with the camera bearing and hides itself while the map faces north. */
public final class CompassView extends ImageView {
    private MapboxMap mapboxMap;
    private boolean compassEnabled = true;
    private double bearing;

    public CompassView(Context context) {
        super(context);
        setImageDrawable(new ColorDrawable(Color.DKGRAY));
        setVisibility(INVISIBLE);
    }

    public void bind(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    public void update(double bearing) {
        this.bearing = bearing;
        setRotation((float) -bearing);
        setVisibility(compassEnabled && !isFacingNorth() ? VISIBLE : INVISIBLE);
    }

    public boolean isFacingNorth() {
        double b = bearing % 360;
        return Math.abs(b) < 0.5 || Math.abs(b - 360) < 0.5;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
        update(bearing);
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }
}
