package com.garmetro.map.activity.post;

import static com.garmetro.map.activity.post.PostsTestSupport.idle;
import static com.garmetro.map.activity.post.PostsTestSupport.text;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.standin.server.StandinServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The SURF tab's region editor: regions added and removed are stored for the next start. */
@RunWith(RobolectricTestRunner.class)
public class RegionCustomActivityTest {

    @Before
    public void setUp() {
        PostsTestSupport.appStarted();
    }

    private static String storedSelection() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SurfRegionsManager", Context.MODE_PRIVATE)
                .getString("key_selected_regions_v4.0.0_4000", "");
    }

    /** The add/remove button of the cell showing the region name. */
    private static View button(RegionCustomActivity activity, String name) {
        TextView nameView = text(activity.getWindow().getDecorView(), name);
        assertNotNull("cell of " + name, nameView);
        return ((View) nameView.getParent()).findViewById(R.id.addOrDeleteContainer);
    }

    @Test
    public void regionsAddedAndRemovedPersist() {
        ActivityController<RegionCustomActivity> controller = Robolectric.buildActivity(RegionCustomActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RegionCustomActivity.class)).setup();
        RegionCustomActivity activity = controller.get();
        idle();

        // 京都 is among the recommended regions; its + adds it to the selection.
        button(activity, "京都").performClick();
        idle();
        activity.onBackPressed();
        idle();
        assertTrue(storedSelection(), storedSelection().contains("jingdu"));

        controller = Robolectric.buildActivity(RegionCustomActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RegionCustomActivity.class)).setup();
        activity = controller.get();
        idle();
        activity.findViewById(R.id.selectedEditOrFinish).performClick();
        idle();
        button(activity, "京都").performClick();
        idle();
        activity.findViewById(R.id.selectedEditOrFinish).performClick();
        idle();
        assertFalse(storedSelection(), storedSelection().contains("jingdu"));
    }
}
