package com.garmetro.map.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.standin.server.StandinServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.List;

import okhttp3.Request;

/** POI search through PoiSearchManager against the stand-in server's data set. */
@RunWith(RobolectricTestRunner.class)
public class PoiSearchTest {

    @BeforeClass
    public static void server() {
        StandinServer.ensureStarted();
    }

    static final class Result extends PoiSearchManager.PoiSearchCallback<CKHTTPJsonResponse> {
        PoiSearchManager.PoiSearchResult result;
        CKHTTPJsonResponse failed;
        Exception error;
        boolean done;

        @Override
        protected void onSuccess(PoiSearchManager.PoiSearchResult r) {
            result = r;
            done = true;
        }

        @Override
        protected void onFail(CKHTTPJsonResponse response) {
            failed = response;
            done = true;
        }

        @Override
        public void onError(Request request, Exception e) {
            error = e;
            done = true;
        }

        Result await() throws InterruptedException {
            for (int i = 0; i < 500 && !done; i++) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertTrue("no answer from the server", done);
            return this;
        }
    }

    /** Arguments as SearchboxActivity passes them: area, city, keyword, type, pid, ptype, from, near, lat, lng, page, grade. */
    private static Result search(String area, String city, String keyword, String type, boolean near, double lat, double lng, int page, boolean grade)
            throws InterruptedException {
        Result callback = new Result();
        PoiSearchManager.getInstance().searchPoi(new Object(), area, city, keyword, type, null, null, null, near, lat, lng, page, grade, callback);
        return callback.await();
    }

    @Test
    public void keywordSearchReturnsOnlyMatchingPoisOfTheCity() throws Exception {
        Result r = search("kr", "shouer", "明洞", null, false, 0, 0, 1, false);
        List<FeatureEntity> features = r.result.getFeatures();
        assertEquals(4, features.size());
        for (FeatureEntity f : features) {
            assertEquals("shouer", f.getCityCode());
            String text = f.properties.title + f.properties.title_local + f.properties.title_en;
            assertTrue(f.properties.title, text.contains("明洞") || text.contains("명동") || text.contains("Myeongdong"));
        }
        assertFalse(r.result.hasMore());
    }

    @Test
    public void typeFilterWithGradeOrderKeepsOnlyThatTypeBestFirst() throws Exception {
        List<FeatureEntity> features = search("kr", null, null, "restaurant", false, 0, 0, 1, true).result.getFeatures();
        assertEquals(3, features.size());
        for (FeatureEntity f : features) {
            assertEquals("restaurant", f.properties.type);
            assertEquals("kr", f.getAreaCode());
        }
        assertEquals("p_sh_003", features.get(0).properties.id);
    }

    @Test
    public void nearSearchSortsByDistanceFromTheGivenPoint() throws Exception {
        // 20 m from Myeongdong Station: the station comes first, and Incheon airport (40 km) is left out.
        List<FeatureEntity> features = search("kr", "shouer", null, null, true, 37.5610, 126.9865, 1, false).result.getFeatures();
        assertEquals("p_sh_006", features.get(0).properties.id);
        for (FeatureEntity f : features) {
            assertFalse("p_sh_010".equals(f.properties.id));
        }
    }

    @Test
    public void secondPageHoldsOtherPois() throws Exception {
        Result first = search(null, null, null, null, false, 0, 0, 1, false);
        Result second = search(null, null, null, null, false, 0, 0, 2, false);
        assertTrue(first.result.hasMore());
        assertEquals(10, first.result.getFeatures().size());
        assertEquals(2, second.result.getPage());
        for (FeatureEntity f : second.result.getFeatures()) {
            assertFalse(first.result.getFeatures().contains(f));
        }
    }
}
