package com.garmetro.map.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.activity.StartTestSupport;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.view.ListViewWithPlaceHolderLayout;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The old product list of the main city (nothing in the current app hosts it). */
@RunWith(RobolectricTestRunner.class)
public class SearchPoiTypeFragmentTest {

    private ActivityController<FragmentActivity> controller;

    @Before
    public void setUp() throws Exception {
        StartTestSupport.freshProcess();
        CKMapApplication.isDebugBuild = true;
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void listsTheLocalProductsOfTheMainCity() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SearchPoiTypeFragment fragment = new SearchPoiTypeFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.initData(null);

        ListView list = ((ListViewWithPlaceHolderLayout) fragment.getView().findViewById(R.id.listViewWithPlaceHolderLayout)).getOverScrollListView();
        // The header (general products) is always there; local products follow it.
        waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        android.view.View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("景福宫韩服体验", ((android.widget.TextView) row.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void aNewPlaceAskedForWhileTheCitysProductsLoadListsThatPlacesProducts() throws Exception {
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity host = controller.get();
        SearchPoiTypeFragment fragment = new SearchPoiTypeFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Central Seoul (places the product cache has not seen), then Haeundae, Busan, asked for
        // before Seoul's answer has come.
        fragment.initData(FeatureEntity.CustomLocationPoiEntity(37.5702f, 126.9831f, "shouer"));
        fragment.initData(FeatureEntity.CustomLocationPoiEntity(35.1587f, 129.1604f, "fushan"));

        ListView list = ((ListViewWithPlaceHolderLayout) fragment.getView().findViewById(R.id.listViewWithPlaceHolderLayout)).getOverScrollListView();
        waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        android.view.View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("釜山海云台游艇", ((android.widget.TextView) row.findViewById(R.id.tvTitle)).getText().toString());
    }
}
