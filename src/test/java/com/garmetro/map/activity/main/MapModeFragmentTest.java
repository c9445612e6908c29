package com.garmetro.map.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.garmetro.map.R;
import com.garmetro.map.activity.StartTestSupport;
import com.garmetro.map.activity.area.AreaActivity;
import com.garmetro.map.activity.image.ImagesWallActivity;
import com.garmetro.map.activity.post.PostsTestSupport;
import com.garmetro.map.activity.routes.RoutesActivity;
import com.garmetro.map.cache.PoiManager;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.images.ImageEntity;
import com.garmetro.map.manager.FavoriteManager;
import com.garmetro.map.manager.MainMapStatusManager;
import com.garmetro.map.manager.PoiEventRecordManager;
import com.garmetro.map.mapbox.CKMapContainer;
import com.garmetro.map.mapbox.marker.SearchResultMarker;
import com.garmetro.map.standin.server.StandinServer;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.LocationMonitor;
import com.garmetro.map.view.poidetailview.PoiDetailView;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import okhttp3.Request;

/** The MAP tab on the map stand-in and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MapModeFragmentTest {
    /** 景福宫 in Seoul, a "sight" (show_detail) POI of the server's data set. */
    private static final LatLng PALACE = new LatLng(37.5796, 126.977);

    private MainActivity activity;
    private MapModeFragment fragment;

    private void startMapTab() throws Exception {
        // the launcher, the terms, then the main screen with its MAP tab
        activity = StartTestSupport.startToMainScreen(false);
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MapModeFragment) fragment = (MapModeFragment) f;
        }
        waitFor(() -> map() != null && map().getStyle() != null);
    }

    @Before
    public void freshStart() throws Exception {
        StartTestSupport.freshProcess();
    }

    @After
    public void closeMapTab() {
        // ends the tab's 15 s location window with it
        if (activity != null) activity.finish();
        if (fragment != null && fragment.isAdded()) {
            activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        }
    }

    private CKMapContainer container() {
        return fragment.getView().findViewById(R.id.mapContainer);
    }

    private MapboxMap map() {
        return container().getMapboxMap();
    }

    private MapView mapView() {
        return find(container(), MapView.class);
    }

    private PoiDetailView detail() {
        return fragment.getView().findViewById(R.id.poiDetail);
    }

    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private String text(int id) {
        return ((TextView) detail().findViewById(id)).getText().toString();
    }

    /** A tap on the POI where the map's style shows it (its CK data layer). */
    private void tapPalace() throws Exception {
        map().moveCamera(CameraUpdateFactory.newLatLngZoom(PALACE, 16));
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        mapView().performMapClick(PALACE);
        waitFor(() -> detail().getFeatureEntity() != null);
    }


    @Test
    public void tapOnPoiOpensDetailWithServerData() throws Exception {
        startMapTab();
        long shown = requestsTo("/api/show_event");
        tapPalace();

        assertEquals(View.VISIBLE, detail().getVisibility());
        assertEquals("景福宫", text(R.id.textChineseName));
        // the local name and the address come only from the server's answer
        assertEquals("Gyeongbokgung Palace", text(R.id.textLocalName));
        assertTrue(text(R.id.tvAddress).contains("首尔钟路区社稷路161"));
        // the show of the POI is reported to the server
        waitFor(() -> requestsTo("/api/show_event") > shown);
    }

    @Test
    public void aPoiWithProductsShowsItsProductMarker() throws Exception {
        startMapTab();
        tapPalace();

        // 景福宫 has a product in the server's data: the focus marker turns to its product mode
        View products = fragment.getView().findViewById(R.id.poiProductMarkerView);
        waitFor(() -> products.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.norTopMarkerView).getVisibility());
    }

    @Test
    public void aChosenCityOpensAtCityScale() throws Exception {
        startMapTab();
        // the title opens the area picker: 东亚, 韩国, 釜山
        StartTestSupport.tap(fragment.getView().findViewById(R.id.tvTitleBg));
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        AreaActivity areas = Robolectric.buildActivity(AreaActivity.class, next).setup().get();
        for (String name : new String[]{"东亚", "韩国", "釜山"}) {
            PostsTestSupport.waitUntil(name, () -> PostsTestSupport.text(areas.getWindow().getDecorView(), name) != null);
            PostsTestSupport.tap(PostsTestSupport.text(areas.getWindow().getDecorView(), name));
        }
        waitFor(() -> Math.abs(map().getCameraPosition().target.getLatitude() - 35.1796) < 1e-4);

        // just past the city's maxzoom, where its marker gives way to the city's own map
        assertEquals(11.1, map().getCameraPosition().zoom, 1e-6);
    }

    @Test
    public void favouriteButtonAddsThePoiToFavourites() throws Exception {
        startMapTab();
        tapPalace();
        assertTrue(!FavoriteManager.getInstance().isFavorite("p_sh_001"));

        detail().findViewById(R.id.poiButtonFavorite).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertTrue(FavoriteManager.getInstance().isFavorite("p_sh_001"));
        assertEquals("已收藏", ((TextView) detail().findViewById(R.id.poiButtonFavorite).findViewById(R.id.textButtonName)).getText().toString());
    }

    @Test
    public void longPressMakesCustomPoiAtThatPoint() throws Exception {
        startMapTab();
        LatLng point = new LatLng(37.55, 126.99);
        map().moveCamera(CameraUpdateFactory.newLatLngZoom(point, 15));
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        mapView().performMapLongClick(point);
        waitFor(() -> detail().getFeatureEntity() != null);

        FeatureEntity custom = detail().getFeatureEntity();
        assertEquals(View.VISIBLE, detail().getVisibility());
        assertEquals("custom_poi", custom.properties.type);
        assertEquals(custom.properties.title, text(R.id.textChineseName));
        assertEquals(point.getLatitude(), custom.getLatLng().getLatitude(), 1e-4);
        assertEquals(point.getLongitude(), custom.getLatLng().getLongitude(), 1e-4);
    }

    private static FeatureEntity fetch(String pid) throws Exception {
        final FeatureEntity[] got = new FeatureEntity[1];
        PoiManager.getInstance().getFeatureEntity(pid, "kr", new ResultCallback<FeatureEntity>() {
            @Override
            public void onResponse(FeatureEntity response) {
                got[0] = response;
            }

            @Override
            public void onError(Request request, Exception e) {
                throw new AssertionError(e);
            }
        });
        waitFor(() -> got[0] != null);
        return got[0];
    }

    @Test
    public void searchResultsFromIntentBecomeMarkersWithTargetSelected() throws Exception {
        startMapTab();
        ArrayList<FeatureEntity> features = new ArrayList<>();
        features.add(fetch("p_sh_002"));
        features.add(fetch("p_sh_008"));
        // the intent the search screens send to MainActivity, which hands it to the map tab
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("search_result_feature_array", features);
        intent.putExtra("search_result_target_index", 1);
        intent.putExtra("search_result_source", PoiEventRecordManager.PoiSource.SEARCH_TYPE);
        intent.putExtra("key_intent_target", MainActivity.INTENT_TARGET.MAP);

        activity.onNewIntent(intent);
        waitFor(() -> detail().getFeatureEntity() != null);

        assertEquals(2, container().getMarkerViewManager().getMarkers(SearchResultMarker.class).size());
        assertEquals("N首尔塔", text(R.id.textChineseName));
        LatLng target = map().getCameraPosition().target;
        assertEquals(37.5512, target.getLatitude(), 1e-4);
        assertEquals(126.9882, target.getLongitude(), 1e-4);
    }

    private static void simulateFix(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(lm).simulateLocation(fix);
    }

    private void startMapTabWithLocation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // the window for the first fix is open only for users who picked a city before
        MainMapStatusManager.getMapModeStatus().setCityCode("shouer", "click_flag");
        startMapTab();
    }

    @Test
    public void locationFixOutsideChinaMovesTheCamera() throws Exception {
        startMapTabWithLocation();

        simulateFix(35.6812, 139.7671);
        waitFor(() -> Math.abs(map().getCameraPosition().target.getLatitude() - 35.6812) < 1e-4);

        assertEquals(139.7671, map().getCameraPosition().target.getLongitude(), 1e-4);
        assertEquals(15, map().getCameraPosition().zoom, 1e-6);
    }

    @Test
    public void locationFixInsideChinaLeavesTheCamera() throws Exception {
        startMapTabWithLocation();
        LatLng before = map().getCameraPosition().target;

        simulateFix(31.2304, 121.4737);
        waitFor(() -> LocationMonitor.getInstance().getCurrentLocation() != null
                && Math.abs(LocationMonitor.getInstance().getCurrentLocation().getLatitude() - 31.2304) < 1e-4);
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertEquals(before, map().getCameraPosition().target);
    }

    @Test
    public void tapOnEmptyMapClosesTheDetailPanel() throws Exception {
        startMapTab();
        tapPalace();

        mapView().performMapClick(new LatLng(PALACE.getLatitude() + 0.01, PALACE.getLongitude()));
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, detail().getVisibility());
    }

    @Test
    public void copyCoordinatesFromAddressPutsThemOnTheClipboard() throws Exception {
        startMapTab();
        tapPalace();

        detail().findViewById(R.id.ivAddressMapBg).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.tvCopyLatLng).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        String[] parts = copied.split(",");
        assertEquals(PALACE.getLatitude(), Double.parseDouble(parts[0]), 1e-4);
        assertEquals(PALACE.getLongitude(), Double.parseDouble(parts[1]), 1e-4);
    }

    @Test
    public void tapOnThePoisImageOpensItsImageWall() throws Exception {
        startMapTab();
        tapPalace();

        StartTestSupport.tap(detail().findViewById(R.id.draweePoiIcon));
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ImagesWallActivity.class.getName(), next.getComponent().getClassName());
        ImagesWallActivity wall = Robolectric.buildActivity(ImagesWallActivity.class, next).setup().get();
        BaseQuickAdapter<?, ?> images = (BaseQuickAdapter<?, ?>) ((RecyclerView) wall.findViewById(R.id.gridview)).getAdapter();
        waitFor(() -> !images.getData().isEmpty());
        assertEquals("景福宫", ((ImageEntity) images.getData().get(0)).name);
    }

    private static long requestsTo(String path) {
        return StandinServer.requestLog().stream().filter(r -> r.contains(path)).count();
    }

    @Test
    public void routeButtonOpensRoutesToThePoi() throws Exception {
        startMapTab();
        tapPalace();
        long actions = requestsTo("/api/action_event");

        StartTestSupport.tap(detail().findViewById(R.id.cardGo));
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RoutesActivity.class.getName(), next.getComponent().getClassName());
        FeatureEntity end = (FeatureEntity) next.getSerializableExtra(RoutesActivity.EXTRA_END_ENTITY);
        assertEquals("p_sh_001", end.properties.id);
        // the action on the POI is reported to the server
        waitFor(() -> requestsTo("/api/action_event") > actions);
    }
}
