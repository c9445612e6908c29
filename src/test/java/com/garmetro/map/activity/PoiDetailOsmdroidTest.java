package com.garmetro.map.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import java.net.URLDecoder;
import java.time.Duration;

import com.garmetro.map.R;
import com.garmetro.map.activity.routes.RoutesActivity;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.GeometryEntity;
import com.garmetro.map.entity.PoiPropertiesEntity;
import com.garmetro.map.fragment.BottomFragment;
import com.garmetro.map.manager.FavoriteManager;
import com.garmetro.map.standin.server.StandinServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The osmdroid-era POI page: one POI from the intent on an osmdroid map, with its actions. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OsmdroidZoomButtonsShadow.class)
public class PoiDetailOsmdroidTest {

    private ActivityController<PoiDetailActivity> controller;

    @Before
    public void setUp() throws Exception {
        StartTestSupport.freshProcess();
        CKMapApplication.isDebugBuild = true;
    }

    private PoiDetailActivity startPoi(String id, String title, float lat, float lng) {
        PoiPropertiesEntity properties = new PoiPropertiesEntity();
        properties.id = id;
        properties.title = title;
        properties.type = "sight";
        properties.areacode = "kr";
        properties.citycode = "seoul";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PoiDetailActivity.class);
        intent.putExtra("poi_properties", properties);
        intent.putExtra("geometry", new GeometryEntity(lat, lng));
        intent.putExtra("area_city", "seoul");
        controller = Robolectric.buildActivity(PoiDetailActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static ItemizedIconOverlay<?> poiOverlay(PoiDetailActivity activity) {
        for (Overlay overlay : activity.mapFragment.mapView.getOverlays()) {
            if (overlay instanceof ItemizedIconOverlay) {
                return (ItemizedIconOverlay<?>) overlay;
            }
        }
        return null;
    }

    @Test
    public void showsThePoiNameAndItsMarkerOnTheOsmdroidMap() {
        PoiDetailActivity activity = startPoi("p1", "景福宫", 37.5796f, 126.9770f);

        assertEquals("景福宫", ((TextView) activity.findViewById(R.id.poi_title_searchbox)).getText().toString());
        assertEquals("景福宫", ((TextView) activity.findViewById(R.id.poi_text)).getText().toString());
        ItemizedIconOverlay<?> overlay = poiOverlay(activity);
        assertNotNull(overlay);
        assertEquals(1, overlay.size());
        assertEquals("景福宫", overlay.getItem(0).getTitle());
        IGeoPoint point = overlay.getItem(0).getPoint();
        assertEquals(37.5796, point.getLatitude(), 1e-4);
        assertEquals(126.9770, point.getLongitude(), 1e-4);
        assertEquals(18, activity.mapFragment.mapView.getZoomLevel());
        IGeoPoint center = activity.mapFragment.mapView.getMapCenter();
        assertEquals(37.5796, center.getLatitude(), 1e-3);
        assertEquals(126.9770, center.getLongitude(), 1e-3);
    }

    @Test
    public void zoomButtonsOfThePageAndOfTheBottomBarZoomTheMap() {
        PoiDetailActivity activity = startPoi("p1", "景福宫", 37.5796f, 126.9770f);
        activity.findViewById(R.id.zoom_out).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.zoom_out).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(16, activity.mapFragment.mapView.getZoomLevel());

        // The old bottom bar passes its clicks to its listener; here the map's controller.
        BottomFragment bottom = new BottomFragment();
        activity.getSupportFragmentManager().beginTransaction().add(R.id.map_container, bottom).commitNow();
        bottom.listener = new BottomFragment.OnButtonClickListener() {
            public void locationButtonClicked() {
            }

            public void zoomInButtonClicked() {
                activity.mapFragment.mapView.getController().zoomIn();
            }

            public void zoomOutButtonClicked() {
                activity.mapFragment.mapView.getController().zoomOut();
            }

            public void repeatButtonClicked() {
            }
        };
        bottom.getView().findViewById(R.id.zoom_in).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(17, activity.mapFragment.mapView.getZoomLevel());
        bottom.getView().findViewById(R.id.zoom_out).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(16, activity.mapFragment.mapView.getZoomLevel());
    }

    @Test
    public void pausingStoresTheMapStateAndLocationFixesAreKeptForTheSubwayPage() {
        PoiDetailActivity activity = startPoi("p1", "景福宫", 37.5796f, 126.9770f);
        SearchTestSupport.gpsFix(37.5665, 126.9780);
        SharedPreferences prefs = activity.getSharedPreferences("org.andnav.osm.prefs", Context.MODE_PRIVATE);
        assertEquals("37.5665", prefs.getString("lat", ""));
        assertEquals("126.978", prefs.getString("lng", ""));

        controller.pause();
        assertEquals(18, prefs.getInt("zoomLevel", 0));
        // The tile source of the stored area (the default "韩国" until one is set).
        assertEquals("韩国", prefs.getString("tilesource", ""));
        // Stored while the location overlay still follows the GPS; pausing then stops it.
        assertTrue(prefs.getBoolean("showLocation", false));
        assertFalse(activity.mapFragment.myLocationOverlay.isMyLocationEnabled());
    }

    @Test
    public void favouriteTogglesAndRouteAndSearchAroundCarryThePoi() {
        PoiDetailActivity activity = startPoi("poi-fav-1", "南山塔", 37.5512f, 126.9882f);
        FeatureEntity poi = activity.poiFeature();
        assertFalse(FavoriteManager.getInstance().isFavorite(poi));
        activity.findViewById(R.id.favorite_layout).performClick();
        assertTrue(FavoriteManager.getInstance().isFavorite(poi));
        activity.findViewById(R.id.favorite_layout).performClick();
        assertFalse(FavoriteManager.getInstance().isFavorite(poi));

        activity.findViewById(R.id.rl_route_btn).performClick();
        Intent route = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RoutesActivity.class.getName(), route.getComponent().getClassName());
        FeatureEntity end = (FeatureEntity) route.getSerializableExtra(RoutesActivity.EXTRA_END_ENTITY);
        assertEquals("南山塔", end.properties.title);
        assertEquals(37.5512f, end.geometry.lat(), 1e-4f);

        activity.findViewById(R.id.search_around_layout).performClick();
        Intent search = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SearchboxActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("near", search.getStringExtra("from"));
        assertEquals("poi-fav-1", ((FeatureEntity) search.getSerializableExtra("featureEntity")).properties.id);

        activity.findViewById(R.id.poi_title_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void correctionDialogSendsTheTypedTextWithThePoi() throws Exception {
        PoiDetailActivity activity = startPoi("poi-cor-1", "明洞", 37.5636f, 126.9827f);
        activity.findViewById(R.id.touch).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        PoiDetailActivity.correctionEditText.setText("入口在北侧");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        SearchTestSupport.waitUntil("correction report", () -> correctionLine() != null);
        String line = correctionLine();
        assertTrue(line, line.contains("type=poi_correction"));
        assertTrue(line, line.contains("msg=入口在北侧"));
        assertTrue(line, line.contains("pid=poi-cor-1"));
    }

    private static String correctionLine() throws Exception {
        for (String line : StandinServer.requestLog()) {
            String decoded = URLDecoder.decode(line, "UTF-8");
            if (decoded.contains("api/report_message") && decoded.contains("poi_correction")) {
                return decoded;
            }
        }
        return null;
    }
}
