package com.garmetro.map.activity.area;

import static com.garmetro.map.activity.post.PostsTestSupport.idle;
import static com.garmetro.map.activity.post.PostsTestSupport.tap;
import static com.garmetro.map.activity.post.PostsTestSupport.text;
import static com.garmetro.map.activity.post.PostsTestSupport.views;
import static com.garmetro.map.activity.post.PostsTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.activity.post.PostsTestSupport;
import com.garmetro.map.manager.MainMapStatusManager;
import com.garmetro.map.manager.data.RecordManager;
import com.garmetro.map.standin.server.StandinServer;
import com.garmetro.map.view.area.HotCityView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Choosing the map's city: the area picker the MAP tab's title opens, and the city search. */
@RunWith(RobolectricTestRunner.class)
public class AreaActivityTest {

    @Before
    public void setUp() {
        PostsTestSupport.appStarted();
        RecordManager.searchCityRecordManager().clearAllRecords();
    }

    private AreaActivity openAreas() {
        AreaActivity activity = Robolectric.buildActivity(AreaActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AreaActivity.class)).setup().get();
        idle();
        return activity;
    }

    @Test
    public void pickingACitySwitchesTheMapCity() throws Exception {
        MainMapStatusManager.getMapModeStatus().setCityCode("shanghai", "test");
        AreaActivity activity = openAreas();
        // The area set "东亚" in the strip of area sets.
        TextView label = text(activity.getWindow().getDecorView(), "东亚");
        assertNotNull("area set label", label);
        tap(label);
        // Its areas are listed; Korea's city list has Busan.
        waitUntil("areas of the set", () -> text(activity.getWindow().getDecorView(), "韩国") != null);
        tap(text(activity.getWindow().getDecorView(), "韩国"));
        waitUntil("cities of Korea", () -> text(activity.getWindow().getDecorView(), "釜山") != null);
        tap(text(activity.getWindow().getDecorView(), "釜山"));

        assertEquals("fushan", MainMapStatusManager.getMapModeCityCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backIsRefusedUntilACityWasChosen() {
        AreaActivity activity = openAreas();
        activity.onBackPressed();
        if (MainMapStatusManager.hasEverSelectedCity()) {
            assertTrue(activity.isFinishing());
        } else {
            assertFalse(activity.isFinishing());
            assertEquals(activity.getString(R.string.activity_area_back_tips), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void citySearchFindsATypedCity() throws Exception {
        AreaActivity areas = openAreas();
        areas.findViewById(R.id.view_search_box_bg).performClick();
        Intent started = shadowOf(areas).getNextStartedActivity();
        assertEquals(CitySearchActivity.class.getName(), started.getComponent().getClassName());
        CitySearchActivity search = Robolectric.buildActivity(CitySearchActivity.class, started).setup().get();
        idle();

        EditText input = search.findViewById(R.id.et_search_box_input);
        input.setText("釜山");
        ListView results = search.findViewById(R.id.lv_search_city_result);
        waitUntil("city results", () -> results.getAdapter().getCount() > 0);
        assertEquals(View.VISIBLE, results.getVisibility());
        View first = results.getAdapter().getView(0, null, results);
        assertTrue(((TextView) first).getText().toString().startsWith("釜山"));

        results.performItemClick(first, 0, 0);
        idle();
        assertEquals("fushan", MainMapStatusManager.getMapModeCityCode());
        assertTrue(search.isFinishing());
        assertTrue(RecordManager.searchCityRecordManager().getAllRecords().contains("fushan"));
    }
}
