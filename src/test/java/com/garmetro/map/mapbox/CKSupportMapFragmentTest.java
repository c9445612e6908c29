package com.garmetro.map.mapbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.garmetro.map.activity.StartTestSupport;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.mapbox.marker.NearPoiTypeMarker;
import com.garmetro.map.mapbox.marker.NearPoiTypeMarkerViewAdapter;
import com.garmetro.map.mapbox.marker.NearPoiTypeMarkerViewOptions;
import com.garmetro.map.mapbox.marker.poi.CityMarkerView;
import com.garmetro.map.mapbox.marker.poi.PoiMarker;
import com.garmetro.map.mapbox.marker.CKBaseMarkerViewOptions;
import com.garmetro.map.mapbox.marker.PresetMarkerViewAdapter;
import com.garmetro.map.mapbox.feature.FeatureProperties;
import com.garmetro.map.mapbox.feature.PresetMarkerProperties;
import com.garmetro.map.mapbox.station.MapFeature2;
import com.garmetro.map.mapbox.style.MapStyleManager;
import com.garmetro.map.view.TextAwesome;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Mapbox 5 map fragment the old screens show, and the marker adapters drawn on it. */
@RunWith(RobolectricTestRunner.class)
public class CKSupportMapFragmentTest {

    private FragmentActivity host;
    private CKSupportMapFragment fragment;
    private CKMapboxMap map;

    @Before
    public void setUp() throws Exception {
        StartTestSupport.freshProcess();
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment = CKSupportMapFragment.newInstance();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "map").commitNow();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private CKMapboxMap awaitMap() {
        final List<CKMapboxMap> ready = new ArrayList<>();
        fragment.getMapAsync(new MapReadyCallback() {
            @Override
            public void onMapReady(CKMapboxMap mapboxMap) {
                ready.add(mapboxMap);
            }
        });
        idle();
        assertEquals(1, ready.size());
        return ready.get(0);
    }

    private static FeatureEntity poi(String type, double lat, double lng) {
        FeatureEntity entity = FeatureEntity.MyLocationEntity(lat, lng);
        entity.properties.type = type;
        return entity;
    }

    @Test
    public void attachedFragmentShowsItsMapAndHandsItOver() {
        View root = fragment.getView();
        assertNotNull(root);
        CKMapView mapView = findMapView(root);
        assertNotNull("the map view is in the fragment's layout", mapView);
        assertTrue(mapView.isShown());

        map = awaitMap();
        assertNotNull(map.getCameraPosition());
        assertNotNull(map.getMarkerViewManager());
        final List<MapboxMap> mapboxMap = new ArrayList<>();
        mapView.getMapAsync(mapboxMap::add);
        idle();
        assertEquals(MapStyleManager.getInstance().getDefaultStyle().styleUrl, mapboxMap.get(0).getStyleUrl());
    }

    @Test
    public void nearPoiMarkerShowsItsTypeAndItsTapReachesTheListener() {
        map = awaitMap();
        NearPoiTypeMarkerViewAdapter adapter = new NearPoiTypeMarkerViewAdapter(host);
        final List<Object[]> clicks = new ArrayList<>();
        adapter.setOnMarkerViewAdapterItemClickListener((marker, view, a) -> clicks.add(new Object[]{marker, a}));
        map.getMarkerViewManager().addMarkerViewAdapter(adapter);

        List<MarkerView> markers = map.addMarkerViews(Collections.singletonList(new NearPoiTypeMarkerViewOptions().position(new LatLng(31.23, 121.47))));
        NearPoiTypeMarker marker = (NearPoiTypeMarker) markers.get(0);
        marker.setFeatureEntity(poi("restaurant", 31.23, 121.47));
        idle();

        View view = map.getMarkerViewManager().getView(marker);
        assertNotNull(view);
        TextAwesome bubble = view.findViewById(com.garmetro.map.R.id.awesomeBg);
        int typeColor = com.garmetro.map.utils.PoiTypesConfig.getInstance().getConfigForType("restaurant").getColor();
        assertEquals(typeColor, bubble.getCurrentTextColor());

        StartTestSupport.tap(bubble);
        assertEquals(1, clicks.size());
        assertSame(marker, clicks.get(0)[0]);
        assertSame(adapter, clicks.get(0)[1]);
    }

    @Test
    public void selectingANearPoiMarkerEnlargesItAndDeselectingShrinksIt() {
        map = awaitMap();
        map.getMarkerViewManager().addMarkerViewAdapter(new NearPoiTypeMarkerViewAdapter(host));
        NearPoiTypeMarker marker = (NearPoiTypeMarker) map.addMarker(new NearPoiTypeMarkerViewOptions().position(new LatLng(31.23, 121.47)));
        marker.setFeatureEntity(poi("restaurant", 31.23, 121.47));
        idle();
        TextAwesome bubble = map.getMarkerViewManager().getView(marker).findViewById(com.garmetro.map.R.id.awesomeBg);
        float unselected = bubble.getTextSize();

        map.selectMarker(marker);
        assertTrue(bubble.getTextSize() > unselected);
        assertEquals(67f / 32f, bubble.getTextSize() / unselected, 0.01f);

        map.deselectMarkers();
        assertEquals(unselected, bubble.getTextSize(), 0.01f);
    }

    @Test
    public void tapOnEmptyMapIsReportedWithoutFeature() {
        map = awaitMap();
        final List<String> taps = new ArrayList<>();
        map.setOnMapClickListener(new CKMapboxMap.OnMapClickListener() {
            @Override
            public void onMapClick(MapFeature2 feature) {
                taps.add("feature " + feature.getName());
            }

            @Override
            public void onMapClick() {
                taps.add("empty");
            }
        });
        MapView mapView = findMapView(fragment.getView());
        mapView.performMapClick(map.getCameraPosition().target);
        assertEquals(Collections.singletonList("empty"), taps);
    }

    @Test
    public void browsingAnAreaShowsItsCitiesWithTheAreaLabel() {
        map = awaitMap();
        map.setCameraPosition(new CameraPosition.Builder().target(new LatLng(36.8, 127.5)).zoom(6.6).build());
        idle();
        idle();

        List<String> names = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            if (marker instanceof CityMarkerView) {
                View view = map.getMarkerViewManager().getView((MarkerView) marker);
                names.add(((TextView) view.findViewById(com.garmetro.map.R.id.textName)).getText().toString());
                TextView label = view.findViewById(com.garmetro.map.R.id.textIconLabel);
                // Korea has several cities, so each city pin tells its area.
                assertEquals(View.VISIBLE, label.getVisibility());
                assertEquals("韩国", label.getText().toString());
            }
        }
        assertTrue(names.toString(), names.contains("首尔"));
    }

    @Test
    public void presetPinsGrowToTwoLinesForLongTitlesAndAnchorAtTheirIcon() {
        map = awaitMap();
        map.getMarkerViewManager().addMarkerViewAdapter(new PresetMarkerViewAdapter(host));
        StringBuilder longTitle = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            longTitle.append("首尔塔夜景");
        }
        PoiMarker shortPin = addPreset("p1", "南山");
        PoiMarker longPin = addPreset("p2", longTitle.toString());
        idle();

        android.content.res.Resources res = host.getResources();
        View shortTitle = map.getMarkerViewManager().getView(shortPin).findViewById(com.garmetro.map.R.id.titleContainer);
        View longTitleView = map.getMarkerViewManager().getView(longPin).findViewById(com.garmetro.map.R.id.titleContainer);
        assertEquals(res.getDimensionPixelSize(com.garmetro.map.R.dimen.preset_marker_title_height_one), shortTitle.getLayoutParams().height);
        assertEquals(res.getDimensionPixelSize(com.garmetro.map.R.dimen.preset_marker_title_height_two), longTitleView.getLayoutParams().height);
        int longWidth = res.getDimensionPixelSize(com.garmetro.map.R.dimen.preset_marker_title_width_max)
                + res.getDimensionPixelSize(com.garmetro.map.R.dimen.preset_marker_title_width_space);
        assertEquals(longWidth, longTitleView.getLayoutParams().width);
        int leftMargin = ((android.widget.FrameLayout.LayoutParams) longTitleView.getLayoutParams()).leftMargin;
        assertEquals(leftMargin * 1f / (leftMargin + longWidth), longPin.getAnchorU(), 1e-4f);
        assertEquals(0.5f, longPin.getAnchorV(), 1e-4f);
    }

    private PoiMarker addPreset(String presetId, String title) {
        com.google.gson.JsonObject properties = new com.google.gson.JsonObject();
        properties.addProperty("ckdata_type", "preset");
        properties.addProperty("id", presetId);
        properties.addProperty("presetId", presetId);
        properties.addProperty("title", title);
        final PresetMarkerProperties preset = (PresetMarkerProperties) FeatureProperties.createFeatureProperties(
                com.mapbox.geojson.Feature.fromGeometry(com.mapbox.geojson.Point.fromLngLat(126.98, 37.55), properties));
        return (PoiMarker) map.addMarker(new PresetOptions(preset).position(new LatLng(preset.lat, preset.lng)));
    }

    /** How the image map adds a preset pin. */
    private static final class PresetOptions extends CKBaseMarkerViewOptions<PoiMarker, PresetOptions> {
        private final PresetMarkerProperties preset;

        PresetOptions(PresetMarkerProperties preset) {
            this.preset = preset;
        }

        @Override
        public PresetOptions getThis() {
            return this;
        }

        @Override
        public PoiMarker getMarker() {
            return new PoiMarker(this, preset);
        }
    }

    private static CKMapView findMapView(View v) {
        if (v instanceof CKMapView) {
            return (CKMapView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                CKMapView found = findMapView(g.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
