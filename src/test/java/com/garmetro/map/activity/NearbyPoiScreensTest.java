package com.garmetro.map.activity;

import static com.garmetro.map.activity.SearchTestSupport.idle;
import static com.garmetro.map.activity.SearchTestSupport.tap;
import static com.garmetro.map.activity.SearchTestSupport.views;
import static com.garmetro.map.activity.SearchTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.garmetro.map.R;
import com.garmetro.map.activity.routes.RoutesActivity;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.NearPoiEntity;
import com.garmetro.map.mapbox.CKMapboxMap;
import com.garmetro.map.mapbox.CKSupportMapFragment;
import com.garmetro.map.mapbox.marker.NearPoiCircleMarker;
import com.garmetro.map.mapbox.marker.NearPoiTypeMarker;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.NearbyPoiApi;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.view.PoiItemView;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.geometry.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import okhttp3.Request;

/** The shake result screens: the nearby list with its map, and the map with the card carousel. */
@RunWith(RobolectricTestRunner.class)
public class NearbyPoiScreensTest {
    // Myeongdong
    private static final LatLng HERE = new LatLng(37.5636, 126.9827);

    @Before
    public void setUp() throws Exception {
        SearchTestSupport.freshAppInSeoul();
        StartTestSupport.setStatic(NearbyPoiListActivity.class, "lastShakeLatLng", null);
        ShadowLog.clear();
    }

    /** The nearby POIs the server answers, read as NearbyPoiCardFragment reads them. */
    private static ArrayList<NearPoiEntity> nearbyPois(LatLng at) throws Exception {
        final ArrayList<NearPoiEntity> list = new ArrayList<>();
        final boolean[] done = {false};
        NearbyPoiApi.getNearbyPoiPack(NearbyPoiScreensTest.class, "kr", "shouer", at.getLatitude(), at.getLongitude(),
                new ResultCallback<CKHTTPJsonResponse>() {
                    @Override
                    public void onError(Request request, Exception e) {
                        done[0] = true;
                    }

                    @Override
                    public void onResponse(CKHTTPJsonResponse response) {
                        JSONArray results = response.data.getJSONArray("results");
                        for (int i = 0; i < results.size(); i++) {
                            list.add(results.getObject(i, NearPoiEntity.class));
                        }
                        done[0] = true;
                    }
                });
        waitUntil("nearby POIs", () -> done[0]);
        return list;
    }

    /** The list screen as NearbyPoiCardFragment starts it after a shake at the point. */
    private static ActivityController<NearbyPoiListActivity> openList(ArrayList<NearPoiEntity> pois, LatLng at) {
        FragmentActivity shakePage = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        NearbyPoiListActivity.startActivity(shakePage, pois, at);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<NearbyPoiListActivity> controller = Robolectric.buildActivity(NearbyPoiListActivity.class, intent).setup();
        idle();
        return controller;
    }

    private static CKMapboxMap mapOf(FragmentActivity activity) {
        final CKMapboxMap[] map = {null};
        ((CKSupportMapFragment) activity.getSupportFragmentManager().findFragmentByTag("tag_fragment_map"))
                .getMapAsync(m -> map[0] = m);
        return map[0];
    }

    private static List<String> rowTitles(View root) {
        List<String> titles = new ArrayList<>();
        for (PoiItemView row : views(root, PoiItemView.class)) {
            titles.add(((TextView) row.findViewById(R.id.textPoiName)).getText().toString());
        }
        return titles;
    }

    @Test
    public void aShakeResultListsThePoisOnListAndMapAndTheCountOpensTheCarousel() throws Exception {
        ArrayList<NearPoiEntity> pois = nearbyPois(HERE);
        assertTrue(pois.size() >= 3);
        NearbyPoiListActivity list = openList(pois, HERE).get();

        assertEquals(pois.size() + "个", ((TextView) list.findViewById(R.id.textPoiCount)).getText().toString());
        List<String> titles = new ArrayList<>();
        for (NearPoiEntity e : pois) titles.add(e.poi.properties.title);
        ListView listView = list.findViewById(R.id.listView);
        assertEquals(pois.size(), listView.getAdapter().getCount());
        assertEquals(titles.subList(0, 2), rowTitles(listView).subList(0, 2));
        // one circle per POI, in order
        CKMapboxMap map = mapOf(list);
        assertNotNull(map);
        List<NearPoiCircleMarker> circles = new ArrayList<>();
        for (Marker m : map.getMarkers()) if (m instanceof NearPoiCircleMarker) circles.add((NearPoiCircleMarker) m);
        assertEquals(pois.size(), circles.size());
        assertEquals(pois.get(1).poi.properties.id, circles.get(1).getFeatureEntity().properties.id);

        tap(list.findViewById(R.id.cardPoiCount));
        Intent toDetail = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(NearbyPoiDetailActivity.class.getName(), toDetail.getComponent().getClassName());
        NearbyPoiDetailActivity detail = Robolectric.buildActivity(NearbyPoiDetailActivity.class, toDetail).setup().get();
        idle();
        RecyclerView carousel = (RecyclerView) detail.getSupportFragmentManager().findFragmentByTag("CarouselPickerFragment").getView();
        assertEquals(pois.size(), carousel.getAdapter().getItemCount());
        assertEquals(titles.get(0), rowTitles(carousel).get(0));
        int typeMarkers = 0;
        for (Marker m : mapOf(detail).getMarkers()) if (m instanceof NearPoiTypeMarker) typeMarkers++;
        assertEquals(pois.size(), typeMarkers);
    }

    @Test
    public void poisOpenedOnBothScreensAreReportedOnceAndRoutesFromTheCarousel() throws Exception {
        ArrayList<NearPoiEntity> pois = nearbyPois(HERE);
        ActivityController<NearbyPoiListActivity> listController = openList(pois, HERE);
        NearbyPoiListActivity list = listController.get();
        ListView listView = list.findViewById(R.id.listView);

        // the first POI opened twice from the list: its detail page, counted once
        listView.performItemClick(listView.getChildAt(0), 0, 0);
        Intent web = shadowOf(list).getNextStartedActivity();
        assertEquals(PoiWebActivity.class.getName(), web.getComponent().getClassName());
        listView.performItemClick(listView.getChildAt(0), 0, 0);

        tap(list.findViewById(R.id.cardPoiCount));
        Intent toDetail = shadowOf(list).getNextStartedActivityForResult().intent;
        ActivityController<NearbyPoiDetailActivity> detailController = Robolectric.buildActivity(NearbyPoiDetailActivity.class, toDetail).setup();
        NearbyPoiDetailActivity detail = detailController.get();
        idle();
        RecyclerView carousel = (RecyclerView) detail.getSupportFragmentManager().findFragmentByTag("CarouselPickerFragment").getView();
        // the same first POI and the second one opened from their cards, a route from the second
        tap(carousel.getChildAt(0).findViewById(R.id.poiItemView));
        carousel.scrollToPosition(1);
        idle();
        View second = carousel.getLayoutManager().findViewByPosition(1);
        tap(second.findViewById(R.id.poiItemView));
        tap(second.findViewById(R.id.awesomeGoThere));
        Intent route = shadowOf(detail).getNextStartedActivity();
        assertEquals(RoutesActivity.class.getName(), route.getComponent().getClassName());
        assertEquals(pois.get(1).poi.properties.id, ((FeatureEntity) route.getSerializableExtra("endEntity")).properties.id);

        // back: the viewed sets go back to the list
        tap(detail.findViewById(R.id.awesomeTitleBack));
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        Intent result = shadowOf(detail).getResultIntent();
        assertEquals(2, ((HashSet<?>) result.getSerializableExtra("detail_set")).size());
        shadowOf(list).receiveResult(toDetail, Activity.RESULT_OK, result);

        listController.pause().stop().destroy();
        // first and second POI: the list's set and the carousel's set joined
        assertTrue(logged("check_poi_shake_result_detail {count=2}"));
        assertTrue(logged("check_poi_shake_result_route {count=1}"));
    }

    private static boolean logged(String event) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.startsWith(event)) return true;
        }
        return false;
    }

    @Test
    public void theShakeTipShowsOnlyForAShakeWithinThirtyMetresOfTheLastOneAndHidesAfterFiveSeconds() throws Exception {
        ArrayList<NearPoiEntity> pois = nearbyPois(HERE);
        ActivityController<NearbyPoiListActivity> first = openList(pois, HERE);
        assertEquals(View.GONE, first.get().findViewById(R.id.textShakeTips).getVisibility());
        first.pause().stop().destroy();

        // about 20 m north
        ActivityController<NearbyPoiListActivity> second = openList(pois, new LatLng(37.5638, 126.9827));
        View tips = second.get().findViewById(R.id.textShakeTips);
        assertEquals(View.VISIBLE, tips.getVisibility());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, tips.getVisibility());
        second.pause().stop().destroy();

        // about 45 m further north of the last one
        ActivityController<NearbyPoiListActivity> third = openList(pois, new LatLng(37.5642, 126.9827));
        assertEquals(View.GONE, third.get().findViewById(R.id.textShakeTips).getVisibility());
    }

    @Test
    public void aMarkerTapMovesTheCarouselToItsCardAndACardSelectsItsMarker() throws Exception {
        ArrayList<NearPoiEntity> pois = nearbyPois(HERE);
        ArrayList<FeatureEntity> features = new ArrayList<>();
        for (NearPoiEntity e : pois) features.add(e.poi);
        FragmentActivity listPage = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        NearbyPoiDetailActivity.startActivityForResult(listPage, features, HERE, new HashSet<String>(), new HashSet<String>(), 10);
        Intent intent = shadowOf(listPage).getNextStartedActivityForResult().intent;
        NearbyPoiDetailActivity detail = Robolectric.buildActivity(NearbyPoiDetailActivity.class, intent).setup().get();
        idle();
        CKMapboxMap map = mapOf(detail);
        List<NearPoiTypeMarker> markers = new ArrayList<>();
        for (Marker m : map.getMarkers()) if (m instanceof NearPoiTypeMarker) markers.add((NearPoiTypeMarker) m);

        // the first card is selected at the start, and so is its marker
        assertTrue(markers.get(0).isSelected());

        // a tap on the third marker
        NearPoiTypeMarker third = markers.get(2);
        View markerView = map.getMarkerViewManager().getView(third);
        markerView.findViewById(R.id.awesomeBg).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(third.isSelected());
        assertFalse(markers.get(0).isSelected());
        RecyclerView carousel = (RecyclerView) detail.getSupportFragmentManager().findFragmentByTag("CarouselPickerFragment").getView();
        View middle = carousel.findChildViewUnder(carousel.getWidth() / 2f, carousel.getHeight() / 2f);
        assertEquals(2, carousel.getChildAdapterPosition(middle));
    }

    private static NearPoiEntity nearPoi(String json) {
        NearPoiEntity e = new NearPoiEntity();
        e.poi = com.alibaba.fastjson.JSON.parseObject(json, FeatureEntity.class);
        e.desc = "附近";
        return e;
    }

    @Test
    public void onlyPoisWithADetailPageOpenFromTheListAndOnlyProductPoisShowTheProductButton() throws Exception {
        com.tencent.mm.opensdk.openapi.WeChatStandIn.setInstalled(true);
        ArrayList<NearPoiEntity> pois = new ArrayList<>();
        // a station (an info type: no detail button, no distance) and a cafe that sells a product
        pois.add(nearPoi("{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[126.9826,37.5609]},"
                + "\"properties\":{\"id\":\"p_sh_006\",\"title\":\"明洞站\",\"type\":\"subway_station\",\"citycode\":\"shouer\",\"areacode\":\"kr\"}}"));
        pois.add(nearPoi("{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[126.9840,37.5630]},"
                + "\"properties\":{\"id\":\"p_sh_009\",\"title\":\"星巴克明洞店\",\"type\":\"cafe\",\"citycode\":\"shouer\",\"areacode\":\"kr\"},"
                + "\"products\":[{\"product_id\":\"pr1\",\"title\":\"咖啡券\",\"price\":\"30\"}]}"));
        NearbyPoiListActivity list = openList(pois, HERE).get();
        ListView listView = list.findViewById(R.id.listView);
        View station = listView.getChildAt(0);
        View cafe = listView.getChildAt(1);
        assertEquals(View.GONE, station.findViewById(R.id.textNearPoiProduct).getVisibility());
        assertEquals(View.GONE, station.findViewById(R.id.linearDistanceContainer).getVisibility());
        assertEquals(View.VISIBLE, cafe.findViewById(R.id.linearDistanceContainer).getVisibility());
        assertEquals(View.VISIBLE, cafe.findViewById(R.id.textNearPoiProduct).getVisibility());

        listView.performItemClick(station, 0, 0);
        assertNull(shadowOf(list).getNextStartedActivity());

        tap(cafe.findViewById(R.id.textNearPoiProduct));
        Intent product = shadowOf(list).getNextStartedActivity();
        assertEquals(PoiWebActivity.class.getName(), product.getComponent().getClassName());
        assertEquals("poi_web_type_product", product.getStringExtra("poi_web_type"));
    }
}
