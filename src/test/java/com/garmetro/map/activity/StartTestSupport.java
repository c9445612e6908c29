package com.garmetro.map.activity;

import com.garmetro.map.manager.AppPreferences;
import com.garmetro.map.manager.MainMapStatusManager;
import com.garmetro.map.manager.RegionManager;
import com.garmetro.map.manager.WeChatManager;
import com.garmetro.map.manager.account.AccountManager;
import com.garmetro.map.standin.server.StandinServer;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.thirdPart.okhttp.OkHttpClientManager;
import com.garmetro.map.view.surf.SurfView;
import com.tencent.mm.opensdk.openapi.WeChatStandIn;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.garmetro.map.R;
import com.garmetro.map.activity.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Puts the app back to a fresh install between tests: the process-wide statics that a real
 * process restart would clear (the init flag, the cached preferences file and account, the
 * requests in flight).
 */
public final class StartTestSupport {
    private StartTestSupport() {
    }

    /** The activities the last "process" started, destroyed when the next one begins. */
    private static final java.util.List<org.robolectric.android.controller.ActivityController<?>> started = new java.util.ArrayList<>();

    public static void freshProcess() throws Exception {
        for (org.robolectric.android.controller.ActivityController<?> c : started) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // finished by the test itself
            }
        }
        started.clear();
        // The old process's requests die with it: none of their replies reaches the new one.
        OkHttpClientManager http = OkHttpClientManager.getInstance();
        http.getOkHttpClient().dispatcher().cancelAll();
        for (int i = 0; i < 200 && http.getOkHttpClient().dispatcher().runningCallsCount() > 0; i++) {
            Thread.sleep(10);
        }
        http.getDelivery().removeCallbacksAndMessages(null);
        StandinServer.ensureStarted();
        CKMapApplication.isDebugBuild = false;
        // The managers start again with the first activity of the new process.
        CKMapApplication.createdCount = 0;
        CKMapApplication.destroyedCount = 0;
        setStatic(Analytics.class, "initialized", false);
        setStatic(MainMapStatusManager.class, "instance", null);
        setStatic(AppPreferences.class, "globalSp", null);
        setStatic(AccountManager.class, "instance", null);
        // The selected regions are read again from the preferences, the SURF tabs built anew.
        setStatic(RegionManager.class, "instance", null);
        setStatic(RegionManager.class, "prefs", null);
        SurfView.regionTabs = null;
        SurfView.selectedRegionIndex = 0;
        // The area picker opens on no remembered area set.
        com.garmetro.map.entity.area.UserLastVisitedState.clearAllState();
        // The player asks again before playing on mobile data.
        setStatic(com.garmetro.map.view.video.VideoPlayerContainerView.class, "allowCellularPlay", false);
        // A new process reads its record stores again from its files.
        setStatic(com.garmetro.map.manager.data.RecordManager.class, "instances", new java.util.HashMap<>());
        setStatic(com.garmetro.map.manager.FavoriteManager.class, "sInstance", null);
        setStatic(WeChatManager.class, "initialized", false);
        setStatic(WeChatManager.class, "wxApi", null);
        AccountManager.needLoginAgainForTco = false;
        WeChatStandIn.reset();
        // A new process reads its file provider's folders again (each test has its own).
        setStatic(androidx.core.content.FileProvider.class, "sCache", new java.util.HashMap<>());
    }

    /**
     * The first start as the user goes through it: the launcher opens Welcome, the user agrees to
     * the terms, and Welcome opens the main screen (past the first-run guide when guide is false).
     */
    public static MainActivity startToMainScreen(boolean guide) {
        if (!guide) {
            AppPreferences.disableGuide();
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), WelcomeActivity.class.getName());
        org.robolectric.android.controller.ActivityController<WelcomeActivity> welcomeController = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup();
        started.add(welcomeController);
        WelcomeActivity welcome = welcomeController.get();
        tap(welcome.findViewById(R.id.btnAgree));
        Intent toMain = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        org.robolectric.android.controller.ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class, toMain).setup();
        started.add(mainController);
        MainActivity main = mainController.get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * A user's tap some seconds after the last one: the app's click listeners drop taps that
     * follow the previous one within their interval (up to 10 s for the launch ad).
     */
    public static void tap(View view) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        view.performClick();
    }

    public static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
