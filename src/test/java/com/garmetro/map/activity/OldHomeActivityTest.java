package com.garmetro.map.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.activity.chat.ChatHomePageActivity;
import com.garmetro.map.activity.post.PostsTestSupport;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.manager.AppPreferences;
import com.garmetro.map.manager.MainMapStatusManager;
import com.garmetro.map.manager.PoiEventRecordManager;
import com.garmetro.map.manager.PoiLikeManager;
import com.garmetro.map.mapbox.CKSupportMapFragment;
import com.garmetro.map.mapbox.marker.poi.PoiMarkerView;
import com.garmetro.map.mapbox.station.CkPoiFeature;
import com.garmetro.map.standin.server.StandinServer;
import com.garmetro.map.view.MapDebugView;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The older single-screen home (activity/MainActivity), started by its explicit intent. */
@RunWith(RobolectricTestRunner.class)
public class OldHomeActivityTest {

    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        StartTestSupport.freshProcess();
        CKMapApplication.isDebugBuild = true;
        AppPreferences.disableGuide();
        StartTestSupport.setStatic(PoiLikeManager.class, "instance", null);
    }

    /** The user leaves the old home: it stops listening for the next test's config answer. */
    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private MainActivity startOldHome() {
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        idle();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The next started activity of the given class, skipping others (the map and the app start their own). */
    private static Intent nextStarted(Class<?> cls) {
        for (Intent intent = nextStarted(); intent != null; intent = nextStarted()) {
            if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private static FeatureEntity poi(String id, String title, double lat, double lng) {
        FeatureEntity poi = new FeatureEntity();
        poi.properties.id = id;
        poi.properties.title = title;
        poi.properties.type = "sight";
        poi.properties.citycode = "shouer";
        poi.properties.areacode = "kr";
        poi.properties.zoom = 16;
        poi.properties.maxzoom = 20;
        poi.geometry.coordinates[0] = (float) lng;
        poi.geometry.coordinates[1] = (float) lat;
        return poi;
    }

    private static int requestsTo(String path, String param) {
        int count = 0;
        for (String line : StandinServer.requestLog()) {
            if (line.contains(path) && line.contains(param)) count++;
        }
        return count;
    }

    @Test
    public void showsItsMapAndHomeButtonsWhichOpenTheirScreens() {
        MainActivity home = startOldHome();

        assertTrue(home.getSupportFragmentManager().findFragmentByTag("tag_fragment_map") instanceof CKSupportMapFragment);
        // The map is ready; with no city chosen yet and no location fix it opens on the world map.
        assertNotNull(home.mapboxMap);
        assertEquals(2.0, home.mapboxMap.getCameraPosition().zoom, 0.01);
        assertEquals(View.VISIBLE, home.findViewById(R.id.searchbox).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.id_poi_bar).getVisibility());
        assertEquals(View.VISIBLE, home.homeButtonsContainer.getVisibility());
        for (int id : new int[]{R.id.nearby, R.id.chat, R.id.frameButtonPoiPack, R.id.frameButtonKit, R.id.rl_home_user_login, R.id.route}) {
            assertTrue(home.findViewById(id).isShown());
        }
        // With no city chosen yet, the title shows the switch-city bubble's texts.
        assertEquals(home.getString(R.string.activity_main_right_button), ((TextView) home.findViewById(R.id.tv_menu_city)).getText().toString());

        StartTestSupport.tap(home.findViewById(R.id.rl_home_user_login));
        assertNotNull(nextStarted(UserHomeActivity.class));
        StartTestSupport.tap(home.findViewById(R.id.chat));
        assertNotNull(nextStarted(ChatHomePageActivity.class));
        StartTestSupport.tap(home.findViewById(R.id.nearby));
        Intent shake = nextStarted(ShakeHomeActivity.class);
        // The shake page knows it was opened from the (old) home.
        assertTrue(shake.getBooleanExtra(ShakeHomeActivity.EXTRA_FROM_MAIN, false));
        assertFalse(shake.getBooleanExtra(ShakeHomeActivity.EXTRA_NEED_REQUEST_DATA, true));
    }

    @Test
    public void theMapsDebugButtonOpensTheDebugPageWhoseSwitchesWork() {
        MainActivity home = startOldHome();
        View map = home.getSupportFragmentManager().findFragmentByTag("tag_fragment_map").getView();
        // The button is hidden in this build; its handler opens the page for the point under it.
        map.findViewById(R.id.awesomeDebugButton).performClick();
        PopupWindow page = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(page.isShowing());
        View content = page.getContentView();
        assertTrue(((TextView) content.findViewById(R.id.location_info)).getText().toString().startsWith("地图中心经纬度：["));

        boolean delayBefore = MapDebugView.isServerDelayTurnedOn();
        content.findViewById(R.id.serverDelayStateSWitchBnt).performClick();
        assertEquals(!delayBefore, MapDebugView.isServerDelayTurnedOn());
        assertEquals(delayBefore ? "开启服务器延时" : "关闭服务器延时",
                ((TextView) content.findViewById(R.id.serverDelayStateSWitchBnt)).getText().toString());

        content.findViewById(R.id.cancel).performClick();
        assertFalse(page.isShowing());
    }

    @Test
    public void searchBoxOpensTheSearchScreenKeepingItsState() {
        MainActivity home = startOldHome();
        StartTestSupport.tap(home.findViewById(R.id.tv_searchbox_home_text));
        Intent search = nextStarted(SearchboxActivity.class);
        assertNotNull(search);
        assertFalse(search.getBooleanExtra("reset", true));
        assertTrue((search.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    @Test
    public void searchResultsSwitchToPoiModeAndTheBackArrowReturnsHome() {
        MainActivity home = startOldHome();
        ArrayList<FeatureEntity> results = new ArrayList<>();
        results.add(poi("p_sh_001", "景福宫", 37.5796, 126.977));
        results.add(poi("p_sh_002", "明洞", 37.5636, 126.9869));
        Intent intent = new Intent(home, MainActivity.class);
        intent.putExtra("search_result_feature_array", results);
        intent.putExtra("search_result_target_index", 1);
        intent.putExtra(SearchboxActivity.EXTRA_SOURCE, PoiEventRecordManager.PoiSource.SEARCH_KEY);
        controller.newIntent(intent);
        idle();

        assertEquals(View.VISIBLE, home.poiBar.getVisibility());
        assertEquals(View.GONE, home.searchBox.getVisibility());
        assertEquals("明洞", ((TextView) home.findViewById(R.id.poi_title_searchbox)).getText().toString());
        assertEquals(View.GONE, home.homeButtonsContainer.getVisibility());
        assertEquals(View.VISIBLE, home.poiDetailView.getVisibility());
        assertEquals("p_sh_002", ((CkPoiFeature) home.poiDetailView.getProperties()).getPid());

        StartTestSupport.tap(home.findViewById(R.id.awesomePoiTitleBack));
        assertEquals(View.VISIBLE, home.searchBox.getVisibility());
        assertEquals(View.GONE, home.poiBar.getVisibility());
        assertEquals(View.GONE, home.poiDetailView.getVisibility());
        assertEquals(View.VISIBLE, home.homeButtonsContainer.getVisibility());
    }

    @Test
    public void aCityResultLeavesTheHomeModeAndItsButtons() {
        MainActivity home = startOldHome();
        FeatureEntity city = poi("shouer", "首尔", 37.5665, 126.978);
        city.properties.type = "city";
        ArrayList<FeatureEntity> results = new ArrayList<>();
        results.add(city);
        Intent intent = new Intent(home, MainActivity.class);
        intent.putExtra("search_result_feature_array", results);
        intent.putExtra(SearchboxActivity.EXTRA_SOURCE, PoiEventRecordManager.PoiSource.SEARCH_KEY);
        controller.newIntent(intent);
        idle();

        assertEquals(View.VISIBLE, home.searchBox.getVisibility());
        assertEquals(View.GONE, home.poiBar.getVisibility());
        assertEquals(View.VISIBLE, home.homeButtonsContainer.getVisibility());
        assertEquals(View.GONE, home.poiDetailView.getVisibility());
    }

    @Test
    public void choosingACityRetitlesTheHomeAndMovesTheMapThere() {
        MainActivity home = startOldHome();
        MainMapStatusManager.getMapModeStatus().setCityCode("fushan", "click_flag");
        idle();

        assertEquals("釜山", ((TextView) home.findViewById(R.id.tv_menu_city)).getText().toString());
        assertTrue(((TextView) home.findViewById(R.id.tv_searchbox_home_text)).getText().toString().contains("釜山"));
        // The map goes to the city just past its maxzoom (11.1).
        assertEquals(35.1796, home.mapboxMap.getCameraPosition().target.getLatitude(), 0.001);
        assertEquals(129.0756, home.mapboxMap.getCameraPosition().target.getLongitude(), 0.001);
        assertEquals(11.1, home.mapboxMap.getCameraPosition().zoom, 0.01);
    }

    /** The user pans and zooms the map there. */
    private static void moveMap(MainActivity home, double lat, double lng, double zoom) {
        home.mapboxMap.setCameraPosition(new CameraPosition.Builder().target(new LatLng(lat, lng)).zoom(zoom).build());
        idle();
    }

    /** A tap on the map at the area or city marker of that title. */
    private static void tapMarker(MainActivity home, String title) {
        PoiMarkerView found = null;
        for (Marker m : home.mapboxMap.getMarkers()) {
            if (m instanceof PoiMarkerView && title.equals(((PoiMarkerView) m).getCKNodeData().data.title)) found = (PoiMarkerView) m;
        }
        assertNotNull(title, found);
        ((MapView) home.mapboxMap.getMarkerViewManager().getView(found).getParent()).performMapClick(found.getPosition());
        idle();
    }

    @Test
    public void tappingAnAreaThenACityMarkerMovesTheMapAndRetitlesTheHome() {
        MainActivity home = startOldHome();
        // Area markers show from zoom 4, city markers from zoom 7.
        moveMap(home, 37.55, 126.99, 4);
        tapMarker(home, "韩国");
        // The map frames Korea's cities (Seoul to Jeju).
        assertTrue(home.mapboxMap.getCameraPosition().zoom > 5);
        assertEquals(35.4, home.mapboxMap.getCameraPosition().target.getLatitude(), 0.5);

        moveMap(home, 37.5665, 126.978, 7);
        tapMarker(home, "首尔");
        assertEquals("首尔", ((TextView) home.findViewById(R.id.tv_menu_city)).getText().toString());
        assertEquals(11.1, home.mapboxMap.getCameraPosition().zoom, 0.01);
    }

    @Test
    public void likeAsksForSignInThenTogglesTheLikeOfTheSignedInAccount() throws Exception {
        MainActivity home = startOldHome();
        FeatureEntity poi = poi("p_sh_001", "景福宫", 37.5796, 126.977);

        // The current detail card has no like button; the old home's handler is called as the card's listener did.
        home.onLikeClicked(poi, 0);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(home.getString(R.string.poi_like_hint_no_login),
                ((TextView) shadowOf(ask).getView().findViewById(R.id.textDialogMessage)).getText().toString());
        assertEquals(0, requestsTo("api/like_poi", "pid=p_sh_001"));

        PostsTestSupport.signIn();
        home.onLikeClicked(poi, 0);
        PostsTestSupport.waitUntil("like sent", () -> requestsTo("api/like_poi", "like=1") == 1);
        assertTrue(PoiLikeManager.getInstance().getPoiLikeEntity("p_sh_001").liked);
        assertEquals(1, PoiLikeManager.getInstance().getPoiLikeEntity("p_sh_001").count);

        // A second tap by the same account takes the like back.
        home.onLikeClicked(poi, 0);
        PostsTestSupport.waitUntil("unlike sent", () -> requestsTo("api/like_poi", "like=0") == 1);
        assertFalse(PoiLikeManager.getInstance().getPoiLikeEntity("p_sh_001").liked);
        assertEquals(0, PoiLikeManager.getInstance().getPoiLikeEntity("p_sh_001").count);
        assertEquals(1, requestsTo("api/like_poi", "like=1"));
    }

    @Test
    public void deniedPermissionsAreNamedInTheSettingsDialog() {
        MainActivity home = startOldHome();
        home.onRequestPermissionsResult(110,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("开启位置、存储权限后，能更好地体验示例应用，开启步骤：权限－打开位置、存储权限。",
                shadowOf(dialog).getMessage().toString());

        // Only the denied one is named; when all are granted no dialog follows.
        home.onRequestPermissionsResult(110,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        AlertDialog storageOnly = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("开启存储权限后，能更好地体验示例应用，开启步骤：权限－打开存储权限。", shadowOf(storageOnly).getMessage().toString());
        home.onRequestPermissionsResult(110,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(storageOnly == ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void correctionReportSendsThePoisPositionToTheServer() throws Exception {
        MainActivity home = startOldHome();
        home.onCorrectClicked(poi("p_sh_001", "景福宫", 37.5796, 126.977), 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PostsTestSupport.waitUntil("report sent", () -> requestsTo("api/report_poi", "pid=p_sh_001") == 1);
        PostsTestSupport.waitUntil("report answered", () -> home.getString(R.string.toast_report_poi_wrongly_positioned_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, requestsTo("api/report_poi", "lat=37.5796"));
    }
}
