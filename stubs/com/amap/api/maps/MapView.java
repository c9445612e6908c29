// Stand-in for the AMap (Gaode) 3D map SDK: AMap cannot be had from Maven Central. The map view: a plain background; a long press or a tap is turned into the point under the
// finger (Web Mercator around the camera) and handed to the map's listeners.
package com.amap.api.maps;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class MapView extends FrameLayout {
    private final AMap map;
    private final GestureDetector gestureDetector;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (context.getApplicationContext() instanceof Application) {
            BitmapDescriptorFactory.setApplication((Application) context.getApplicationContext());
        }
        setBackgroundColor(Color.rgb(0xF2, 0xEF, 0xE9));
        map = new AMap(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                map.onLongPress(fromScreenLocation(e.getX(), e.getY()));
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return map.onTap(fromScreenLocation(e.getX(), e.getY()), metersPerPixel());
            }
        });
    }

    public AMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
        post(new Runnable() {
            @Override
            public void run() {
                map.onLoaded();
            }
        });
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
        map.destroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    private double metersPerPixel() {
        CameraPosition camera = map.getCameraPosition();
        return 156543.03392 * Math.cos(Math.toRadians(camera.target.latitude)) / Math.pow(2, camera.zoom);
    }

    LatLng fromScreenLocation(float x, float y) {
        CameraPosition camera = map.getCameraPosition();
        double scale = 256 * Math.pow(2, camera.zoom);
        double cx = (camera.target.longitude + 180) / 360 * scale;
        double sin = Math.sin(Math.toRadians(camera.target.latitude));
        double cy = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * scale;
        double px = cx + (x - getWidth() / 2.0);
        double py = cy + (y - getHeight() / 2.0);
        double lng = px / scale * 360 - 180;
        double n = Math.PI - 2 * Math.PI * py / scale;
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(lat, lng);
    }
}
