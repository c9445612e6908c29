package com.garmetro.map.activity.main;

import static com.garmetro.map.view.main.OldModeContentViewsTest.findText;
import static com.garmetro.map.view.main.OldModeContentViewsTest.layout;
import static com.garmetro.map.view.main.OldModeContentViewsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.activity.SearchboxActivity;
import com.garmetro.map.activity.StartTestSupport;
import com.garmetro.map.activity.image.ImagesRelatedWallActivity;
import com.garmetro.map.constants.MainViewMode;
import com.garmetro.map.mapbox.CKMapContainer;
import com.garmetro.map.mapbox.CKMapContainerMap;
import com.garmetro.map.view.main.MainBottomTabBars;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.garmetro.map.view.main.MainTopNavBar;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The old main modes, which nothing in the current app hosts: each is attached to a plain host
 * activity and handed the shared map container and nav bar, as the old home did.
 */
@RunWith(RobolectricTestRunner.class)
public class OldModeFragmentsTest {

    private FragmentActivity host;

    @Before
    public void setUp() throws Exception {
        StartTestSupport.freshProcess();
        CKMapApplication.isDebugBuild = true;
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        MainActivity.setCurrentMode(MainViewMode.MAP);
    }

    @Test
    public void theImageModeShowsTheMapTheCityAndItsImagesAndOpensATappedImage() throws Exception {
        MainActivity.setCurrentMode(MainViewMode.SURF);
        ImageModeFragment fragment = new ImageModeFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        CKMapContainer map = new CKMapContainer(host);
        // The host hands the mode its map controller once the shared map is ready.
        map.setCkMapReadyEventListener((container, mapboxMap) -> fragment.onCKMapReady(container, new CKMapContainerMap(container)));
        MainTopNavBar navBar = new MainTopNavBar(host);
        fragment.setTitleView(navBar);
        fragment.setMapContainer(map);
        fragment.onBecomeActive();

        View view = fragment.getView();
        assertSame(view.findViewById(R.id.mapContainer), map.getParent());
        assertSame(view.findViewById(R.id.titleContainer), navBar.getParent());
        assertEquals("首尔", ((TextView) navBar.findViewById(R.id.tvTitle)).getText().toString());

        RecyclerView grid = view.findViewById(R.id.imagesListView).findViewById(R.id.gridview);
        waitFor(() -> grid.getAdapter().getItemCount() > 4);
        layout(view);
        // An image with an account shows the account's name.
        TextView account = findText(grid, "首尔旅游");
        assertNotNull(account);

        grid.findContainingItemView(account).performClick();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(ImagesRelatedWallActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getStringExtra("image_id").startsWith("img_"));

        // Leaving the mode hands the shared nav bar back, detached for the next mode to take.
        fragment.onBecomeInactive();
        assertNull(navBar.getParent());
    }

    @Test
    public void theNormalModeShowsTheMapAndTheCityContentAndAPoiTypeOpensTheSearch() throws Exception {
        NormalModeFragment fragment = new NormalModeFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        CKMapContainer map = new CKMapContainer(host);
        // The host hands the mode its map controller once the shared map is ready.
        map.setCkMapReadyEventListener((container, mapboxMap) -> fragment.onCKMapReady(container, new CKMapContainerMap(container)));
        MainTopNavBar navBar = new MainTopNavBar(host);
        fragment.setTitleView(navBar);
        fragment.setBottomTabBars(new MainBottomTabBars(host));
        fragment.setMapContainer(map);
        fragment.onBecomeActive();

        View view = fragment.getView();
        assertSame(view.findViewById(R.id.mapContainer), map.getParent());
        assertEquals("首尔", ((TextView) navBar.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("首尔 · 旅图", ((TextView) view.findViewById(R.id.city_name_textview)).getText().toString());
        RecyclerView grid = view.findViewById(R.id.gridview);
        waitFor(() -> grid.getAdapter().getItemCount() > 4);
        layout(view);
        assertNotNull(findText(grid, "首尔旅游"));

        // A long press makes the point a custom-location POI: its detail panel opens over the
        // hidden bottom bars.
        MainBottomTabBars tabBars = fragment.bottomTabBars;
        waitFor(() -> fragment.cKMapController != null);
        fragment.onMapLongClick(new LatLng(37.5512, 126.9882));
        waitFor(() -> view.findViewById(R.id.poiDetail).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, tabBars.getVisibility());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.mainBottomCenterView).getVisibility());

        view.findViewById(R.id.hotel_button).performClick();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(SearchboxActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("hotel", started.getStringExtra("type"));
        assertEquals("content", started.getStringExtra("from"));
    }
}
