// Stand-in for the Mapbox Android SDK (native renderer, can't load on the JVM): keeps the state the
// app sets and reads, draws nothing beyond a plain background.
package com.mapbox.mapboxsdk.maps.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.View;

/** Mapbox 5.x user-location dot: keeps its location and drawables, draws nothing. */
public class MyLocationView extends View {
    private Location location;
    private Drawable foregroundDrawable;
    private Drawable foregroundBearingDrawable;
    private int myBearingTrackingMode;
    private double compassBearing;
    private Drawable compassDrawable;

    public MyLocationView(Context context) {
        super(context);
    }

    public void setLocation(Location location) { this.location = location; }

    public Location getLocation() { return location; }

    public void setForegroundDrawables(Drawable foreground, Drawable bearing) {
        this.foregroundDrawable = foreground;
        this.foregroundBearingDrawable = bearing;
    }

    public void setMyBearingTrackingMode(int mode) { this.myBearingTrackingMode = mode; }

    public int getMyBearingTrackingMode() { return myBearingTrackingMode; }

    public void setCompassBearing(double bearing) { this.compassBearing = bearing; }

    public double getCompassBearing() { return compassBearing; }

    public void setCompassDrawable(Drawable drawable) { this.compassDrawable = drawable; }
}
