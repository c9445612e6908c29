package com.garmetro.map.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.garmetro.map.entity.GeocodeAddressEntity;
import com.garmetro.map.entity.GeocodeAreaEntity;
import com.garmetro.map.standin.server.StandinServer;
import com.mapbox.mapboxsdk.geometry.LatLng;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Reverse geocoding through GeocodeManager against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ReverseGeocodeTest {

    @BeforeClass
    public static void server() {
        StandinServer.ensureStarted();
    }

    static final class Result<T> extends GeocodeManager.GeocodeCallback<T> {
        T value;
        boolean failed;
        boolean done;

        Result() {
            super(null);
        }

        @Override
        protected void onSuccess(T t) {
            value = t;
            done = true;
        }

        @Override
        protected void onFail() {
            failed = true;
            done = true;
        }

        Result<T> await() throws InterruptedException {
            for (int i = 0; i < 500 && !done; i++) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertTrue("no answer from the server", done);
            return this;
        }
    }

    @Test
    public void areaOfAPointNamesTheNearestCityFirst() throws Exception {
        // Jagalchi market, Busan: Busan is nearer than Seoul or Jeju.
        Result<GeocodeAreaEntity> r = new Result<>();
        GeocodeManager.getInstance().reverseGeocodeToArea(this, new LatLng(35.0966, 129.0306), r);
        r.await();
        assertEquals("kr", r.value.area);
        assertEquals("fushan", r.value.getFirstCityCode());
        // The answer is cached: a point 500 m away is answered at once from it.
        assertEquals(r.value, GeocodeManager.getInstance().getAreaInfo(new LatLng(35.1011, 129.0306)));
    }

    @Test
    public void addressOfAPointIsTheNearestPlacesAddress() throws Exception {
        Result<GeocodeAddressEntity> r = new Result<>();
        GeocodeManager.getInstance().reverseGeocodeToAddress(this, new LatLng(31.2272, 121.4921), r);
        r.await();
        assertEquals("上海黄浦区豫园路85号", r.value.full_address);
    }

    @Test
    public void pointOutsideTheServedAreasFails() throws Exception {
        // The middle of the Pacific: the server answers a failure code.
        Result<GeocodeAddressEntity> r = new Result<>();
        GeocodeManager.getInstance().reverseGeocodeToAddress(this, new LatLng(0.0, -160.0), r);
        r.await();
        assertTrue(r.failed);
        assertNull(r.value);
    }

    @Test
    public void aCallbackRemovedByItsOwnerIsNotAnswered() throws Exception {
        // Gyeongbokgung: a screen asks, another waits on the same point, then the screen goes.
        Object screen = new Object();
        Result<GeocodeAddressEntity> removed = new Result<>();
        Result<GeocodeAddressEntity> kept = new Result<>();
        LatLng point = new LatLng(37.5796, 126.9770);
        GeocodeManager.getInstance().reverseGeocodeToAddress(screen, point, removed);
        GeocodeManager.getInstance().reverseGeocodeToAddress(this, point, kept);
        GeocodeManager.getInstance().removeCallback(screen);
        kept.await();
        assertFalse(removed.done);
    }
}
