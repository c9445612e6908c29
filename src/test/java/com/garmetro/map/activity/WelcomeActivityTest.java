package com.garmetro.map.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.activity.main.MainActivity;
import com.garmetro.map.manager.AppPreferences;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Before
    public void setUp() throws Exception {
        StartTestSupport.freshProcess();
    }

    private static ActivityController<WelcomeActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), WelcomeActivity.class.getName());
        return Robolectric.buildActivity(WelcomeActivity.class, intent).setup();
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void firstRunShowsTheConsentPageAndAgreeingOpensTheMainScreen() {
        WelcomeActivity welcome = launch().get();

        assertEquals(View.VISIBLE, welcome.findViewById(R.id.ppAndTosFrameLayout).getVisibility());
        TextView text = welcome.findViewById(R.id.tvPPAndTosText);
        assertTrue(text.getText().toString().contains("《隐私政策》"));
        assertTrue(text.getText().toString().contains("《服务条款》"));

        StartTestSupport.tap(welcome.findViewById(R.id.btnAgree));

        assertFalse(AppPreferences.shouldWatchPPAndTos());
        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void disagreeingStaysOnTheConsentPage() {
        WelcomeActivity welcome = launch().get();

        StartTestSupport.tap(welcome.findViewById(R.id.btnDisagree));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(AppPreferences.shouldWatchPPAndTos());
        assertFalse(welcome.isFinishing());
    }

    @Test
    public void onALaterStartTheLaunchAdShowsAndItsSkipGoesOn() throws Exception {
        // First start: consent, while the app fetches its config and caches the launch ad for
        // the city the user was last located in.
        StartTestSupport.tap(launch().get().findViewById(R.id.btnAgree));
        AppPreferences.setUserLastGeocode("kr", "[\"shouer\"]");
        File adImage = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ADs/launch_ad_v2/ad_seoul_spring/img");
        for (int i = 0; i < 200 && !adImage.exists(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(adImage.exists());

        // A later start in a new process.
        StartTestSupport.freshProcess();
        nextStarted();
        WelcomeActivity welcome = launch().get();
        View skip = welcome.findViewById(R.id.skip_ad);
        // The ad shows once the map is ready; Welcome checks every 200 ms.
        for (int i = 0; i < 50 && skip.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }

        assertEquals(View.VISIBLE, skip.getVisibility());
        assertNotNull(((ImageView) welcome.findViewById(R.id.launch_ad_image)).getDrawable());
        StartTestSupport.tap(skip);

        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void aSecondStartSkipsConsentAndGoesOnToTheMainScreen() {
        AppPreferences.setPPAndTosAsWatched();

        WelcomeActivity welcome = launch().get();
        assertEquals(View.GONE, welcome.findViewById(R.id.ppAndTosFrameLayout).getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        Intent next = nextStarted();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
