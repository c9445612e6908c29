package com.garmetro.map.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.standin.server.StandinServer;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.thirdPart.okhttp.exception.CustomNetworkException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import okhttp3.Request;

/** How the network layer hands the server's error answers to the callbacks. */
@RunWith(RobolectricTestRunner.class)
public class ErrorAnswerTest {

    @BeforeClass
    public static void server() {
        StandinServer.ensureStarted();
    }

    static final class Result extends ResultCallback<CKHTTPJsonResponse> {
        CKHTTPJsonResponse response;
        Exception error;
        boolean done;

        @Override
        public void onError(Request request, Exception e) {
            error = e;
            done = true;
        }

        @Override
        public void onResponse(CKHTTPJsonResponse r) {
            response = r;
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

    @Test
    public void httpFailureStatusReachesOnErrorWithItsCode() throws Exception {
        Result r = new Result();
        BaseRequest.get(AppConstants.BASE_URL + "api/no_such_endpoint", null, r);
        r.await();
        assertNull(r.response);
        assertTrue(r.error instanceof CustomNetworkException.FailedStatusException);
        assertEquals(404, ((CustomNetworkException.FailedStatusException) r.error).code);
    }

    @Test
    public void failureCodeArrivesAsAResponseThatIsNotOk() throws Exception {
        Result r = new Result();
        PoiApi.getPoiFeature("no_such_poi", "kr", r);
        r.await();
        assertNull(r.error);
        assertFalse(r.response.isRespOK());
        assertEquals("000404", r.response.code);
    }
}
