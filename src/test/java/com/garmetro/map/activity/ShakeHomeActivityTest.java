package com.garmetro.map.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.NearPoiEntity;
import com.garmetro.map.entity.PoiPacks.PoiPackEntity;
import com.garmetro.map.manager.AppPreferences;
import com.garmetro.map.manager.DeviceShakeManager;
import com.garmetro.map.fragment.PoiPackCardFragment;
import com.garmetro.map.manager.ShareAvailability;
import com.garmetro.map.manager.data.RecordManager;
import com.garmetro.map.utils.LocationMonitor;
import com.garmetro.map.view.HorizontalWheelView;
import com.garmetro.map.standin.server.StandinServer;
import com.google.android.material.tabs.TabLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

/** The shake page: its two tabs, a shake on each, and the rules of the first visit. */
@RunWith(RobolectricTestRunner.class)
public class ShakeHomeActivityTest {

    private Sensor accelerometer;
    private ShadowSensorManager sensors;

    @Before
    public void setUp() throws Exception {
        StartTestSupport.freshProcess();
        CKMapApplication.isDebugBuild = true;
        StartTestSupport.setStatic(DeviceShakeManager.class, "instance", null);
        // A new process has no location fix yet: its monitor starts again with the application.
        StartTestSupport.setStatic(LocationMonitor.class, "instance", null);
        LocationMonitor.Init();
        StartTestSupport.setStatic(PoiPackCardFragment.class, "cachedPack", null);
        sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
    }

    /** This process's detector and location fix end with it; later tests start from none. */
    @After
    public void tearDown() throws Exception {
        StartTestSupport.setStatic(DeviceShakeManager.class, "instance", null);
        StartTestSupport.setStatic(LocationMonitor.class, "instance", null);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The intent ShakeHomeActivity.startActivity sends from the old home's shake. */
    private static ActivityController<ShakeHomeActivity> start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShakeHomeActivity.class)
                .putExtra(ShakeHomeActivity.EXTRA_NEED_REQUEST_DATA, true)
                .putExtra(ShakeHomeActivity.EXTRA_FROM_MAIN, true);
        ActivityController<ShakeHomeActivity> controller = Robolectric.buildActivity(ShakeHomeActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static ShakeHomeActivity open() {
        return start().get();
    }

    private void shake() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {25f, 5f, 9.81f}).build());
    }

    private static String tabName(TabLayout tabs, int index) {
        return ((TextView) tabs.getTabAt(index).getCustomView().findViewById(R.id.textName)).getText().toString();
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void outsideChinaTheNearbyTabListsThePlacesAroundTheUserAfterAShake() throws Exception {
        SearchTestSupport.gpsFix(37.5636, 126.9827); // Myeongdong, Seoul
        ShakeHomeActivity home = open();
        TabLayout tabs = home.findViewById(R.id.tabLayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("灵感", tabName(tabs, 0));
        assertEquals("周边", tabName(tabs, 1));
        assertEquals(1, tabs.getSelectedTabPosition());
        TextView tips = home.findViewById(R.id.textTips);
        assertEquals(home.getString(R.string.poi_near_shake_tips), tips.getText().toString());
        assertTrue(sensors.hasListener(DeviceShakeManager.getInstance(), accelerometer));

        shake();
        Intent list = null;
        for (int i = 0; i < 200 && list == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            list = nextStarted();
        }
        assertEquals(NearbyPoiListActivity.class.getName(), list.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        ArrayList<NearPoiEntity> places = (ArrayList<NearPoiEntity>) list.getSerializableExtra(NearbyPoiListActivity.EXTRA_NEAR_POI_ARRAY);
        assertEquals("明洞购物街", places.get(0).poi.properties.title);
        for (NearPoiEntity place : places) {
            assertFalse(place.poi.properties.title, "subway_station".equals(place.poi.properties.type));
        }
        // The list screen the shake opens shows them.
        NearbyPoiListActivity listPage = Robolectric.buildActivity(NearbyPoiListActivity.class, list).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(places.size() + "个", ((TextView) listPage.findViewById(R.id.textPoiCount)).getText().toString());
        assertTrue(AppPreferences.isMainShakeEnabled());
    }

    @Test
    public void thePackTabDrawsACardOnAShakeWhoseTapOpensThePackPage() throws Exception {
        AppPreferences.setLastShakeHomeActivityPage("poi_pack_tab_tag");
        ShakeHomeActivity home = open();
        TabLayout tabs = home.findViewById(R.id.tabLayout);
        assertEquals(0, tabs.getSelectedTabPosition());
        View card = home.findViewById(R.id.cardPoiPackCard);
        assertEquals(View.VISIBLE, home.findViewById(R.id.viewShakeTips).getVisibility());

        shake();
        waitFor(() -> card.getVisibility() == View.VISIBLE);
        String title = ((TextView) home.findViewById(R.id.textPackName)).getText().toString();
        assertFalse(title.isEmpty());
        assertTrue(((TextView) home.findViewById(R.id.textNumber)).getText().toString().matches("已被摇到了\\d+次，快看看吧"));

        card.performClick();
        Intent detail = null;
        for (int i = 0; i < 200 && detail == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            detail = nextStarted();
        }
        assertEquals(PoiPackDetailActivity.class.getName(), detail.getComponent().getClassName());
        PoiPackDetailActivity page = Robolectric.buildActivity(PoiPackDetailActivity.class, detail).setup().get();
        assertEquals(title, ((TextView) page.findViewById(R.id.poi_pack_title)).getText().toString());
        ListView pois = page.findViewById(R.id.poi_pack_list_view);
        assertTrue(pois.getAdapter().getCount() > 0);
        page.findViewById(R.id.add_favorite).performClick();
        assertEquals(page.entity.pack_id, RecordManager.poiPackFavoriteRecordManager().getAllRecords().getFirst().pack_id);
    }

    @Test
    public void inChinaANearbyShakeOnlyTellsSoAndAsksTheServerNothing() throws Exception {
        SearchTestSupport.gpsFix(31.2304, 121.4737); // Shanghai
        AppPreferences.setLastShakeHomeActivityPage("poi_nearby_tab_tag");
        ShakeHomeActivity home = open();
        int asked = StandinServer.requestLog().size();
        shake();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.poi_near_shake_in_china_tips), ((TextView) home.findViewById(R.id.textTips)).getText().toString());
        Thread.sleep(200);
        for (String line : StandinServer.requestLog().subList(asked, StandinServer.requestLog().size())) {
            assertFalse(line, line.contains("poi_pack/nearby_pois"));
        }
        // The tip re-arms the detector for the next shake.
        assertTrue(sensors.hasListener(DeviceShakeManager.getInstance(), accelerometer));
    }

    @Test
    public void withoutALocationPermissionANearbyShakeAsksForIt() throws Exception {
        AppPreferences.setLastShakeHomeActivityPage("poi_nearby_tab_tag");
        ShakeHomeActivity home = open();
        assertEquals(home.getString(R.string.poi_near_shake_no_location_tips), ((TextView) home.findViewById(R.id.textTips)).getText().toString());
        shake();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.poi_near_shake_no_location_permission), ((TextView) home.findViewById(R.id.textTips)).getText().toString());
    }

    @Test
    public void onlyTheFirstVisitAsksBeforeClosingAndTurnsTheHomeShakeOn() throws Exception {
        ShakeHomeActivity first = open();
        assertTrue(AppPreferences.isMainShakeEnabled());
        first.findViewById(R.id.awesomeTitleBack).performClick();
        assertFalse(first.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.isFinishing());

        AppPreferences.setMainShakeEnabled(false);
        ShakeHomeActivity second = open();
        // The switch the user set is kept after the first visit.
        assertFalse(AppPreferences.isMainShakeEnabled());
        second.onBackPressed();
        assertTrue(second.isFinishing());
    }

    @Test
    public void aTopicPickedOnTheWheelAsksForAPackOfThatTopic() throws Exception {
        AppPreferences.setLastShakeHomeActivityPage("poi_pack_tab_tag");
        start().pause().stop().destroy();
        // The topics come with the remote config, which the first screen of the process fetches.
        waitFor(() -> ShareAvailability.getPoiPackTopics() != null);
        ShakeHomeActivity home = open();
        HorizontalWheelView wheel = home.findViewById(R.id.horizontalWheelView);
        assertEquals(java.util.Arrays.asList("美食", "购物", "全部", "历史", "夜景"), wheel.getItems());
        assertEquals(2, wheel.getSelectedPosition());
        View wheelContainer = home.findViewById(R.id.relativeWheelContainer);
        // Only the very first visit waits for a shake: this one draws a card at once, and the
        // wheel appears with the first card.
        waitFor(() -> wheelContainer.getVisibility() == View.VISIBLE);
        waitFor(() -> sensors.hasListener(DeviceShakeManager.getInstance(), accelerometer));
        // "全部" asks for no topic.
        assertTrue(lastPackRequest(), lastPackRequest().matches(".*[?&]theme=(&.*)?"));

        wheel.selectIndex(3);
        TextView name = home.findViewById(R.id.textPackName);
        String before = name.getText().toString();
        shake();
        for (int i = 0; i < 200 && (name.getText().toString().equals(before) || home.isInteractive() == false); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(lastPackRequest(), lastPackRequest().contains("theme=" + java.net.URLEncoder.encode("历史", "UTF-8")));
        assertTrue(name.getText().toString(), java.util.Arrays.asList("首尔宫殿与老城", "东京下町散步").contains(name.getText().toString()));
        assertTrue(home.isInteractive());
    }

    private static String lastPackRequest() {
        String last = null;
        for (String line : StandinServer.requestLog()) {
            if (line.contains("poi_pack/basic_pack")) last = line;
        }
        return String.valueOf(last);
    }
}
