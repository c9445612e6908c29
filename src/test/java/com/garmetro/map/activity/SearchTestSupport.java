package com.garmetro.map.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.garmetro.map.manager.FavoriteManager;
import com.garmetro.map.manager.MainMapStatusManager;
import com.garmetro.map.manager.data.RecordManager;
import com.garmetro.map.entity.FeatureEntity;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Shared steps of the search and route tests: a fresh app on the map of Seoul, waiting, finding views. */
public final class SearchTestSupport {
    private SearchTestSupport() {
    }

    /** A fresh, initialised app whose map shows Seoul, with empty history and favourites. */
    public static void freshAppInSeoul() throws Exception {
        StartTestSupport.freshProcess();
        CKMapApplication.isDebugBuild = true;
        MainMapStatusManager.getMapModeStatus().setCityCode("shouer", "test");
        RecordManager.searchRecordManager().clearAllRecords();
        RecordManager.routeRecordManager().clearAllRecords();
        RecordManager.poiForRouteRecordManager().clearAllRecords();
        for (FeatureEntity f : new ArrayList<>(FavoriteManager.getInstance().getAllFavoritePoi())) {
            FavoriteManager.getInstance().remove(f);
        }
    }

    /** Runs the main looper (and gives the stand-in server time) until the condition holds. */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            idle();
            if (condition.call()) return;
            Thread.sleep(25);
        }
        List<String> log = com.garmetro.map.standin.server.StandinServer.requestLog();
        assertTrue("timed out waiting: " + what + "; last requests: " + log.subList(Math.max(0, log.size() - 4), log.size()), condition.call());
    }

    /** Runs what is due on the main looper, letting 50 ms pass so that frames (layout) run too. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** A user's tap: some time passes first, as the app's click listeners drop taps that come too fast (up to 2 s). */
    public static void tap(View v) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        v.performClick();
        idle();
    }

    /** A GPS fix as the device would report it (the location client stand-in takes it from here). */
    public static void gpsFix(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(fix);
        idle();
    }

    /** Visible views of the given type under root, in layout order. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(root, type, out);
        return out;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), type, out);
            }
        }
    }
}
