package com.garmetro.map.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.PoiPacks.BasicPoiPackEntity;
import com.garmetro.map.entity.PoiPacks.PoiPackEntity;
import com.garmetro.map.manager.data.RecordManager;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.NearbyPoiApi;
import com.garmetro.map.standin.server.StandinServer;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.WeChatStandIn;

import java.util.function.BooleanSupplier;

import okhttp3.Request;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The POI-pack page: its places, favourite and the back prompt. */
@RunWith(RobolectricTestRunner.class)
public class PoiPackDetailActivityTest {

    @Before
    public void setUp() throws Exception {
        StartTestSupport.freshProcess();
        CKMapApplication.isDebugBuild = true;
        WeChatStandIn.setInstalled(true);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The pack as the card fragment gets it from the server before opening the page. */
    static PoiPackEntity fetchPack(String packId) throws Exception {
        final PoiPackEntity[] pack = new PoiPackEntity[1];
        NearbyPoiApi.getPoiPack(null, packId, false, new ResultCallback<CKHTTPJsonResponse>() {
            @Override
            public void onError(Request request, Exception e) {
                throw new AssertionError(e);
            }

            @Override
            public void onResponse(CKHTTPJsonResponse response) {
                pack[0] = response.data.getObject("poi_pack", PoiPackEntity.class);
            }
        });
        waitFor(() -> pack[0] != null);
        return pack[0];
    }

    static PoiPackDetailActivity open(PoiPackEntity pack) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PoiPackDetailActivity.class)
                .putExtra("basic_poi_pack_entity", (BasicPoiPackEntity) pack)
                .putExtra(PoiPackDetailActivity.POI_PACK_ENTITY_KEY, pack);
        return Robolectric.buildActivity(PoiPackDetailActivity.class, intent).setup().get();
    }

    @Test
    public void showsThePacksPlacesAndFavouritesIt() throws Exception {
        PoiPackDetailActivity page = open(fetchPack("pk_sh_food"));
        assertEquals("明洞吃货一日游", ((TextView) page.findViewById(R.id.poi_pack_title)).getText().toString());
        ListView list = page.findViewById(R.id.poi_pack_list_view);
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("明洞饺子", ((TextView) row.findViewById(R.id.textPoiName)).getText().toString());
        assertEquals("☆", ((TextView) page.findViewById(R.id.add_favorite_icon)).getText().toString());

        page.findViewById(R.id.add_favorite).performClick();

        assertEquals("pk_sh_food", RecordManager.poiPackFavoriteRecordManager().getAllRecords().getFirst().pack_id);
        assertEquals("★", ((TextView) page.findViewById(R.id.add_favorite_icon)).getText().toString());
        waitFor(() -> favoriteRequests("pk_sh_food") == 1);

        // A second tap takes the favourite back; the server is told only of additions.
        page.findViewById(R.id.add_favorite).performClick();
        assertTrue(RecordManager.poiPackFavoriteRecordManager().isEmpty());
        assertEquals("☆", ((TextView) page.findViewById(R.id.add_favorite_icon)).getText().toString());
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, favoriteRequests("pk_sh_food"));
    }

    @Test
    public void aTapOnAPlaceOpensItsPage() throws Exception {
        Intent web = tapSecondPlace();
        assertEquals(PoiWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("外滩", ((com.garmetro.map.entity.FeatureEntity) web.getSerializableExtra("feature_entity")).properties.title);
        assertEquals("poi_web_type_detail", web.getStringExtra("poi_web_type"));
    }

    @Test
    public void aPlacesPageRunsCkCommandsOnlyWhenItIsOnTheAppsServer() throws Exception {
        Intent web = tapSecondPlace();
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);

        WebView own = webViewOf(Robolectric.buildActivity(PoiWebActivity.class, web).setup().get());
        shadowOf(own).getWebViewClient().shouldOverrideUrlLoading(own, "http://127.0.0.1/ck_command?command=copy_text&text=A1");
        assertEquals("A1", cm.getPrimaryClip().getItemAt(0).getText().toString());

        ((com.garmetro.map.entity.FeatureEntity) web.getSerializableExtra("feature_entity")).properties.url = "https://example.com/p.html";
        WebView other = webViewOf(Robolectric.buildActivity(PoiWebActivity.class, web).setup().get());
        shadowOf(other).getWebViewClient().shouldOverrideUrlLoading(other, "https://example.com/ck_command?command=copy_text&text=B2");
        assertEquals("A1", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** Taps the second place of the night pack's list; returns the page it starts. */
    private static Intent tapSecondPlace() throws Exception {
        PoiPackDetailActivity page = open(fetchPack("pk_shh_night"));
        ListView list = page.findViewById(R.id.poi_pack_list_view);
        View row = list.getChildAt(1);
        long now = android.os.SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // A single tap is confirmed once no second tap follows.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        return shadowOf(page).getNextStartedActivity();
    }

    private static WebView webViewOf(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return SearchTestSupport.views(activity.getWindow().getDecorView(), WebView.class).get(0);
    }

    private static long favoriteRequests(String packId) {
        return StandinServer.requestLog().stream().filter(l -> l.contains("poi_pack/favorite") && l.contains(packId)).count();
    }

    @Test
    public void theFirstBackOnAPackNotKeptAsksOnceThenBackReturnsThePack() throws Exception {
        PoiPackDetailActivity page = open(fetchPack("pk_sh_history"));
        page.onBackPressed();
        assertFalse(page.isFinishing());
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
        assertEquals("pk_sh_history", RecordManager.poiPackFavoriteRecordManager().getAllRecords().getFirst().pack_id);

        // The prompt is shown once per install: the next pack closes at once and hands itself back.
        PoiPackDetailActivity next = open(fetchPack("pk_dj_temple"));
        next.onBackPressed();
        assertTrue(next.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(next).getResultCode());
        PoiPackEntity returned = (PoiPackEntity) shadowOf(next).getResultIntent().getSerializableExtra(PoiPackDetailActivity.POI_PACK_ENTITY_KEY);
        assertEquals("pk_dj_temple", returned.pack_id);
        assertEquals(1, RecordManager.poiPackFavoriteRecordManager().getAllRecords().size());
    }

    @Test
    public void sharingToAWeChatFriendCountsTheShareOnceTheConfigAllowsIt() throws Exception {
        PoiPackDetailActivity page = open(fetchPack("pk_fs_sea"));
        // The share button follows the remote config (can_share_poi_pack), which arrives after start.
        waitFor(() -> page.findViewById(R.id.rl_share_poi_pack).getVisibility() == View.VISIBLE);
        TextView count = page.findViewById(R.id.shared_count);
        assertEquals("分享 1", count.getText().toString());

        page.findViewById(R.id.rl_share_poi_pack).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        clickText(sheet.findViewById(android.R.id.content), "微信好友");

        SendMessageToWX.Req sent = (SendMessageToWX.Req) WeChatStandIn.sentRequests().get(WeChatStandIn.sentRequests().size() - 1);
        assertEquals(SendMessageToWX.Req.WXSceneSession, sent.scene);
        assertTrue(((WXWebpageObject) sent.message.mediaObject).webpageUrl.endsWith("poi_pack/pack_web_view?pack_id=pk_fs_sea&ck_from=wechat"));
        assertEquals("分享 2", count.getText().toString());
        waitFor(() -> StandinServer.requestLog().stream().anyMatch(l -> l.contains("poi_pack/share") && l.contains("pk_fs_sea")));
    }

    private static void clickText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clickText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
