package com.garmetro.map.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.garmetro.map.R;
import com.garmetro.map.activity.AboutUsActivity;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.activity.OfflineMapActivity;
import com.garmetro.map.activity.SettingActivity;
import com.garmetro.map.activity.StartTestSupport;
import com.garmetro.map.activity.WelcomeActivity;
import com.garmetro.map.activity.post.PostsTestSupport;
import com.garmetro.map.activity.post.RegionCustomActivity;
import com.garmetro.map.constants.MainViewMode;
import com.garmetro.map.manager.AppPreferences;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.manager.ChatManager;
import com.garmetro.map.manager.MainMapStatusManager;
import com.garmetro.map.manager.account.AccountManager;
import com.garmetro.map.entity.RegionEntity;
import com.garmetro.map.manager.RegionManager;
import com.garmetro.map.view.surf.SurfView;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.WeChatStandIn;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        StartTestSupport.freshProcess();
    }

    private static MainActivity openMain() {
        return StartTestSupport.startToMainScreen(false);
    }

    private static Fragment shown(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof BaseMainFragment && !f.isHidden()) return f;
        }
        return null;
    }

    private static View visibleStartButton(View v) {
        if (v.getId() == R.id.btnStart && v.getVisibility() == View.VISIBLE) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = visibleStartButton(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String nextStartedClass() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        return next.getComponent().getClassName();
    }

    @Test
    public void theTabsSwitchBetweenMapSurfAndUser() {
        MainActivity main = openMain();
        assertTrue(shown(main) instanceof MapModeFragment);

        StartTestSupport.tap(main.findViewById(R.id.btnSurfMode));
        assertEquals(MainViewMode.SURF, MainActivity.getCurrentMode());
        assertTrue(shown(main) instanceof SurfFragment);

        StartTestSupport.tap(main.findViewById(R.id.btnUserMode));
        assertEquals(MainViewMode.USER, MainActivity.getCurrentMode());
        assertTrue(shown(main) instanceof UserHomeFragment);

        StartTestSupport.tap(main.findViewById(R.id.btnMapMode));
        assertTrue(shown(main) instanceof MapModeFragment);
    }

    @Test
    public void theUserTabEntriesOpenTheirScreens() throws Exception {
        MainActivity main = openMain();
        StartTestSupport.tap(main.findViewById(R.id.btnUserMode));

        StartTestSupport.tap(main.findViewById(R.id.userHomeOffline));
        assertEquals(OfflineMapActivity.class.getName(), nextStartedClass());
        StartTestSupport.tap(main.findViewById(R.id.userHomeSetting));
        assertEquals(SettingActivity.class.getName(), nextStartedClass());
        StartTestSupport.tap(main.findViewById(R.id.userHomeAbout));
        assertEquals(AboutUsActivity.class.getName(), nextStartedClass());

        // The assistant chat opens once this device's chat account has come from the server.
        for (int i = 0; i < 200 && ChatManager.getInstance().getRcAccountEntity() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        StartTestSupport.tap(main.findViewById(R.id.userHomeAssistant));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData().toString()
                .startsWith("rong://com.garmetro.map/conversation/private"));

        // Entries that need an account ask WeChat to sign in first.
        StartTestSupport.tap(main.findViewById(R.id.userHomeMyPosts));
        assertTrue(WeChatStandIn.sentRequests().get(0) instanceof SendAuth.Req);
    }

    @Test
    public void theFirstRunGuideCoversTheTabsUntilItsStartButton() {
        MainActivity main = StartTestSupport.startToMainScreen(true);

        assertEquals(View.GONE, main.findViewById(R.id.mainBottomTabBars).getVisibility());
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        StartTestSupport.tap(visibleStartButton(main.getWindow().getDecorView()));

        assertFalse(AppPreferences.guideEnabled());
        assertEquals(View.VISIBLE, main.findViewById(R.id.mainBottomTabBars).getVisibility());
    }

    @Test
    public void aMainScreenCreatedWithATargetOpensThatTab() {
        openMain();
        RegionCustomActivity regions = Robolectric.buildActivity(RegionCustomActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RegionCustomActivity.class)).setup().get();
        List<RegionEntity> selected = RegionManager.getInstance().getSelectedRegionList(true);
        RegionEntity picked = selected.get(selected.size() - 1);
        // A selected region's cell opens the main screen at SURF on that region; a main screen
        // created by that intent (none running to take it) opens there.
        PostsTestSupport.tap(PostsTestSupport.text(regions.getWindow().getDecorView(), picked.getName()));
        Intent toMain = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

        ActivityController<MainActivity> created = Robolectric.buildActivity(MainActivity.class, toMain).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(created.get()) instanceof SurfFragment);
        assertEquals(selected.indexOf(picked), SurfView.selectedRegionIndex);
        // Gone with this test, so its map tab hears no later test's location fixes.
        created.pause().stop().destroy();
    }

    @Test
    public void aPendingReLoginPromptComesBeforeThePermissionRequest() throws Exception {
        openMain();
        // A city was chosen, and the card account must sign in again.
        for (int i = 0; i < 200 && AreasManager.getCityEntity("shouer") == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        MainMapStatusManager.getMapModeStatus().setCityCode("shouer", null);
        assertTrue(MainMapStatusManager.hasEverSelectedCity());
        AccountManager.needLoginAgainForTco = true;

        ActivityController<MainActivity> resumed = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        MainActivity main = resumed.get();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("重新登录", shadowOf(prompt).getTitle().toString());
        assertTrue(prompt.isShowing());
        assertNull(shadowOf(main).getLastRequestedPermission());

        // Cancelling the prompt lets the permission request follow.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(main).getLastRequestedPermission());
        resumed.pause().stop().destroy();
    }

    @Test
    public void aScreenOpenedBeforeTheAppIsInitialisedGoesBackToWelcome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).create().get();

        assertTrue(main.isFinishing());
        assertEquals(WelcomeActivity.class.getName(), nextStartedClass());
    }
}
