// Stand-in for the Mapbox Android SDK (native renderer, can't load on the JVM): keeps the state the
// app sets and reads, draws nothing beyond a plain background.
package com.mapbox.mapboxsdk.maps;

/** Mapbox 5.x tracking modes, kept as set. */
public final class TrackingSettings {
    private int myLocationTrackingMode;
    private int myBearingTrackingMode;
    private boolean dismissAllTrackingOnGesture = true;
    private boolean dismissBearingTrackingOnGesture = true;

    public void setMyLocationTrackingMode(int mode) { this.myLocationTrackingMode = mode; }

    public int getMyLocationTrackingMode() { return myLocationTrackingMode; }

    public void setMyBearingTrackingMode(int mode) { this.myBearingTrackingMode = mode; }

    public int getMyBearingTrackingMode() { return myBearingTrackingMode; }

    public void setDismissAllTrackingOnGesture(boolean dismiss) { this.dismissAllTrackingOnGesture = dismiss; }

    public boolean isDismissAllTrackingOnGesture() { return dismissAllTrackingOnGesture; }

    public void setDismissBearingTrackingOnGesture(boolean dismiss) { this.dismissBearingTrackingOnGesture = dismiss; }

    public boolean isDismissBearingTrackingOnGesture() { return dismissBearingTrackingOnGesture; }

    public boolean isLocationTrackingDisabled() { return myLocationTrackingMode == 0; }
}
