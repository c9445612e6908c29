package com.garmetro.map.view.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.garmetro.map.activity.OsmdroidZoomButtonsShadow;
import com.garmetro.map.activity.StartTestSupport;
import com.garmetro.map.model.Poi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The osmdroid POI label overlay: its hit area covers the marker and the label above it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OsmdroidZoomButtonsShadow.class)
public class OsmdroidPoiOverlayTest {

    private CKMapView mapView;

    @Before
    public void setUp() throws Exception {
        StartTestSupport.freshProcess();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mapView = new CKMapView(activity);
        activity.setContentView(mapView);
        mapView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        mapView.layout(0, 0, 1080, 1920);
        mapView.getController().setZoom(15);
        mapView.getController().setCenter(new GeoPoint(37.5665, 126.9780));
    }

    private static MotionEvent tapAt(int x, int y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0);
    }

    @Test
    public void tapsOnTheMarkerOrItsLabelAreTakenAndTapsBesideThemAreNot() {
        BasePoiOverlay overlay = new BasePoiOverlay(new ColorDrawable(0xFF1E88E5)) {
        };
        Poi poi = new Poi();
        poi.latitude = 37.5665;
        poi.longitude = 126.9780;
        poi.info.name = "市厅";
        overlay.updateContent(poi, mapView.getContext(), mapView.getProjection());

        Point at = mapView.getProjection().toPixels(new GeoPoint(poi.latitude, poi.longitude), null);
        Rect hit = new Rect(overlay.getRect(mapView.getProjection()));
        // The label stands above the marker: the hit area reaches further up than down.
        assertTrue(hit.contains(at.x, at.y));
        assertTrue(at.y - hit.top > hit.bottom - at.y);
        assertTrue(overlay.onSingleTapConfirmed(tapAt(at.x, hit.top + 1), mapView));
        assertFalse(overlay.onSingleTapConfirmed(tapAt(at.x, hit.bottom + 200), mapView));

        // A pooled overlay gives its POI back; the next POI moves the same marker.
        overlay.afterReturn();
        assertEquals(null, overlay.poi);
        Poi next = new Poi();
        next.latitude = 37.5700;
        next.longitude = 126.9800;
        next.info.name = "光化门";
        overlay.updateContent(next, mapView.getContext(), mapView.getProjection());
        assertEquals(1, overlay.size());
        assertEquals(37.57, overlay.getItem(0).getPoint().getLatitude(), 1e-6);
    }
}
