// Stand-in for the Mapbox Android SDK (native renderer, can't load on the JVM): keeps the state the
// app sets and reads, draws nothing beyond a plain background.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import com.mapbox.mapboxsdk.camera.CameraPosition;

public class MapboxMapOptions {
    CameraPosition camera;
    double minZoom = 0;
    double maxZoom = 25.5;
    boolean rotateGesturesEnabled = true;
    boolean tiltGesturesEnabled = true;
    boolean zoomGesturesEnabled = true;
    boolean scrollGesturesEnabled = true;
    boolean compassEnabled = true;
    boolean logoEnabled = true;
    int logoGravity = Gravity.BOTTOM | Gravity.START;
    int[] logoMargins;
    boolean attributionEnabled = true;
    int attributionGravity = Gravity.BOTTOM | Gravity.START;
    int[] attributionMargins;
    int attributionTintColor = -1;
    boolean debugActive;
    boolean textureMode;
    boolean crossSourceCollisions = true;
    boolean locationEnabled;
    String styleUrl;
    Drawable myLocationForegroundDrawable;
    Drawable myLocationForegroundBearingDrawable;

    public static MapboxMapOptions createFromAttributes(Context context, AttributeSet attrs) {
        return new MapboxMapOptions();
    }

    public MapboxMapOptions camera(CameraPosition cameraPosition) { this.camera = cameraPosition; return this; }

    public MapboxMapOptions minZoomPreference(double minZoom) { this.minZoom = minZoom; return this; }

    public MapboxMapOptions maxZoomPreference(double maxZoom) { this.maxZoom = maxZoom; return this; }

    public MapboxMapOptions rotateGesturesEnabled(boolean enabled) { this.rotateGesturesEnabled = enabled; return this; }

    public MapboxMapOptions tiltGesturesEnabled(boolean enabled) { this.tiltGesturesEnabled = enabled; return this; }

    public MapboxMapOptions zoomGesturesEnabled(boolean enabled) { this.zoomGesturesEnabled = enabled; return this; }

    public MapboxMapOptions scrollGesturesEnabled(boolean enabled) { this.scrollGesturesEnabled = enabled; return this; }

    public MapboxMapOptions compassEnabled(boolean enabled) { this.compassEnabled = enabled; return this; }

    public MapboxMapOptions logoEnabled(boolean enabled) { this.logoEnabled = enabled; return this; }

    public MapboxMapOptions logoGravity(int gravity) { this.logoGravity = gravity; return this; }

    public MapboxMapOptions logoMargins(int[] margins) { this.logoMargins = margins; return this; }

    public MapboxMapOptions attributionEnabled(boolean enabled) { this.attributionEnabled = enabled; return this; }

    public MapboxMapOptions attributionGravity(int gravity) { this.attributionGravity = gravity; return this; }

    public MapboxMapOptions attributionMargins(int[] margins) { this.attributionMargins = margins; return this; }

    public MapboxMapOptions attributionTintColor(int color) { this.attributionTintColor = color; return this; }

    public MapboxMapOptions debugActive(boolean enabled) { this.debugActive = enabled; return this; }

    public MapboxMapOptions textureMode(boolean textureMode) { this.textureMode = textureMode; return this; }

    public MapboxMapOptions crossSourceCollisions(boolean enabled) { this.crossSourceCollisions = enabled; return this; }

    public MapboxMapOptions locationEnabled(boolean enabled) { this.locationEnabled = enabled; return this; }

    public MapboxMapOptions styleUrl(String styleUrl) { this.styleUrl = styleUrl; return this; }

    public MapboxMapOptions myLocationForegroundDrawables(Drawable foreground, Drawable bearing) {
        this.myLocationForegroundDrawable = foreground;
        this.myLocationForegroundBearingDrawable = bearing;
        return this;
    }

    public boolean getTextureMode() { return textureMode; }

    public String getStyle() { return styleUrl; }

    public double getMinZoomPreference() { return minZoom; }

    public double getMaxZoomPreference() { return maxZoom; }
}
