package com.garmetro.map.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.directions.DirectionResultEntity;
import com.garmetro.map.entity.directions.DirectionRouteEntity;
import com.garmetro.map.entity.directions.DirectionStep;
import com.garmetro.map.standin.server.StandinServer;
import com.mapbox.geojson.Point;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.List;

/** Directions through RouteCacheManager against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DirectionTest {

    @BeforeClass
    public static void server() {
        StandinServer.ensureStarted();
    }

    static final class Result extends RouteCacheManager.DirectionCallback {
        DirectionResultEntity result;
        RouteCacheManager.Status failure;
        boolean done;

        Result() {
            super(null);
        }

        @Override
        protected void onFail(RouteCacheManager.Status status, DirectionResultEntity entity) {
            failure = status;
            done = true;
        }

        @Override
        protected void onSuccess(DirectionResultEntity entity) {
            result = entity;
            done = true;
        }
    }

    private static Result direction(RouteCacheManager.RouteType type, float aLat, float aLng, float bLat, float bLng) throws Exception {
        FeatureEntity a = FeatureEntity.CustomLocationPoiEntity(aLat, aLng, "shouer");
        FeatureEntity b = FeatureEntity.CustomLocationPoiEntity(bLat, bLng, "shouer");
        Result r = new Result();
        RouteCacheManager.getInstance().getDirection(new Object(), new RouteCacheManager.DirectionRequest(type, a, b, null, null), r);
        for (int i = 0; i < 500 && !r.done; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("no answer from the server", r.done);
        return r;
    }

    private static void assertNear(double expected, double actual) {
        assertEquals(expected, actual, 0.00002);
    }

    @Test
    public void walkingRouteRunsBetweenTheTwoPointsGiven() throws Exception {
        // Seoul Station to Myeongdong.
        Result r = direction(RouteCacheManager.RouteType.Walking, 37.5547f, 126.9707f, 37.5636f, 126.9827f);
        DirectionRouteEntity route = r.result.getRoutes().get(0);
        List<Point> points = route.getOverviewPoints();
        assertNear(37.5547f, points.get(0).latitude());
        assertNear(126.9707f, points.get(0).longitude());
        assertNear(37.5636f, points.get(points.size() - 1).latitude());
        assertNear(126.9827f, points.get(points.size() - 1).longitude());
        assertTrue(route.getDistanceInMeter() > 1300 && route.getDistanceInMeter() < 2500);
        for (DirectionStep step : route.getSteps()) {
            assertEquals(DirectionStep.TravelModeWalking, step.getTravelMode());
        }
    }

    @Test
    public void transitRouteRidesALineThatServesBothEnds() throws Exception {
        // Seoul Station to Dongdaemun: line 4 between them.
        Result r = direction(RouteCacheManager.RouteType.Transit, 37.5547f, 126.9707f, 37.5712f, 127.0110f);
        DirectionRouteEntity route = r.result.getRoutes().get(0);
        assertEquals(1, route.getTransitSteps().size());
        List<Point> points = route.getOverviewPoints();
        assertNear(37.5712f, points.get(points.size() - 1).latitude());
        assertNear(127.0110f, points.get(points.size() - 1).longitude());
    }

    @Test
    public void pointsTooCloseTogetherFailAsTooClose() throws Exception {
        Result r = direction(RouteCacheManager.RouteType.Walking, 37.5547f, 126.9707f, 37.5548f, 126.9707f);
        assertEquals(RouteCacheManager.Status.FAIL_TOO_CLOSE, r.failure);
    }

    @Test
    public void transitWithoutALineNearbyAsksForAnotherMode() throws Exception {
        // Incheon airport to Myeongdong: no line of the data set passes the airport.
        Result r = direction(RouteCacheManager.RouteType.Transit, 37.4602f, 126.4407f, 37.5636f, 126.9827f);
        assertEquals(RouteCacheManager.Status.FAIL_TRY_OTHER_MODES, r.failure);
    }
}
