package com.garmetro.map.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.garmetro.map.R;
import com.garmetro.map.activity.shake.ShakeSettingActivity;
import com.garmetro.map.activity.subway.CustomWebviewActivity;
import com.garmetro.map.manager.AppPreferences;
import com.garmetro.map.manager.account.AccountManager;
import com.garmetro.map.wxapi.WXEntryActivity;
import com.garmetro.map.standin.server.StandinServer;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.WeChatStandIn;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The older screens, each started by its explicit intent. */
@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {

    @Before
    public void setUp() throws Exception {
        StartTestSupport.freshProcess();
        CKMapApplication.isDebugBuild = true;
    }

    private static <T extends android.app.Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static Intent intent(Class<?> cls) {
        return new Intent(RuntimeEnvironment.getApplication(), cls);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void feedbackPostsItsFormToTheServerAndClosesOnSuccess() throws Exception {
        FeedBackActivity feedback = start(FeedBackActivity.class, intent(FeedBackActivity.class));
        ((EditText) feedback.findViewById(R.id.et_contact_way)).setText("13800000000");
        ((EditText) feedback.findViewById(R.id.et_suggestion)).setText("地图很好用");
        assertEquals("5/300", ((TextView) feedback.findViewById(R.id.tv_suggestion_length)).getText().toString());
        feedback.findViewById(R.id.tv_send).performClick();

        waitFor(feedback::isFinishing);
        assertEquals("反馈成功", ShadowToast.getTextOfLatestToast());
        boolean posted = false;
        for (String line : StandinServer.requestLog()) {
            posted |= line.contains("api/app_feedback");
        }
        assertTrue(posted);
    }

    @Test
    public void feedbackWithAnEmptyFieldIsNotSent() {
        FeedBackActivity feedback = start(FeedBackActivity.class, intent(FeedBackActivity.class));
        ((EditText) feedback.findViewById(R.id.et_suggestion)).setText("地图很好用");
        feedback.findViewById(R.id.tv_send).performClick();
        assertEquals(feedback.getString(R.string.text_toast_empty_feedback), ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());
    }

    @Test
    public void webPageLoadsTheUrlOfItsIntent() {
        WebActivity web = start(WebActivity.class, intent(WebActivity.class).putExtra("url", "http://127.0.0.1/help"));
        WebView webView = web.findViewById(R.id.default_webview_page_webview);
        assertEquals("http://127.0.0.1/help", shadowOf(webView).getLastLoadedUrl());
        web.findViewById(R.id.tv_close).performClick();
        assertTrue(web.isFinishing());
    }

    private ActivityController<WebActivity> turned;

    @After
    public void closeTurnedPage() {
        if (turned != null) {
            turned.pause().stop().destroy();
        }
    }

    @Test
    public void turningTheOnlyScreenRecreatesItAndKeepsTheAppRunning() {
        turned = Robolectric.buildActivity(WebActivity.class, intent(WebActivity.class).putExtra("url", "http://127.0.0.1/help")).setup();
        turned.recreate();
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /** The subway page of the city stored in the map preferences, as its WebView fetches it. */
    private static String subwayPage(String city) throws Exception {
        CustomWebviewActivity page = start(CustomWebviewActivity.class,
                intent(CustomWebviewActivity.class).putExtra("city_name", city));
        assertEquals(city, ((TextView) page.findViewById(R.id.webview_title)).getText().toString());
        String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(url, url.contains("/subway/?") && url.contains("city=" + city));
        try (java.io.InputStream in = new java.net.URL(new java.net.URI(url).toASCIIString()).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    @Test
    public void subwayPageShowsTheCityAndLoadsItsPageWithTheStoredPlace() throws Exception {
        android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("org.andnav.osm.prefs", 0);
        prefs.edit().putString("name", "首尔").putString("lat", "37.5").apply();
        String seoul = subwayPage("首尔");
        assertTrue(seoul, seoul.contains("首尔地铁4号线") && seoul.contains("首尔地铁3号线") && !seoul.contains("离你最近"));

        prefs.edit().putString("name", "釜山").putString("lat", "35.158").putString("lng", "129.06").apply();
        String busan = subwayPage("釜山");
        assertTrue(busan, busan.contains("釜山地铁1号线") && busan.contains("离你最近的地铁站：西面") && !busan.contains("首尔"));
    }

    @Test
    public void recommendSharesToAWeChatFriendOrMoments() {
        RecommendActivity recommend = start(RecommendActivity.class, intent(RecommendActivity.class));
        recommend.findViewById(R.id.tv_toWX).performClick();
        recommend.findViewById(R.id.tv_toWXCircle).performClick();
        List<?> sent = WeChatStandIn.sentRequests();
        assertEquals(SendMessageToWX.Req.WXSceneSession, ((SendMessageToWX.Req) sent.get(sent.size() - 2)).scene);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, ((SendMessageToWX.Req) sent.get(sent.size() - 1)).scene);
    }

    @Test
    public void shakeSettingSwitchStoresTheMainShakeFlag() {
        ShakeSettingActivity setting = start(ShakeSettingActivity.class, intent(ShakeSettingActivity.class));
        SwitchCompat shakeSwitch = setting.findViewById(R.id.switchShake);
        assertFalse(shakeSwitch.isChecked());
        shakeSwitch.performClick();
        assertTrue(AppPreferences.isMainShakeEnabled());
    }

    @Test
    public void oldUserHomeLogsInThroughWeChatAndShowsTheNickname() throws Exception {
        UserHomeActivity home = start(UserHomeActivity.class, intent(UserHomeActivity.class));
        TextView name = home.findViewById(R.id.textUserName);
        assertEquals(home.getString(R.string.my_activity_no_login), name.getText().toString());

        StartTestSupport.tap(home.findViewById(R.id.awesomeLogin));
        shadowOf(Looper.getMainLooper()).idle();
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(WXEntryActivity.class, answer).create();
        waitFor(() -> AccountManager.getInstance().isLoggedIn());
        assertEquals("背包客小林", name.getText().toString());
    }

    @Test
    public void emptyActivityFinishesAtOnce() {
        assertTrue(start(EmptyActivity.class, intent(EmptyActivity.class)).isFinishing());
    }
}
