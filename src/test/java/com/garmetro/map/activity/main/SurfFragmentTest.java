package com.garmetro.map.activity.main;

import static com.garmetro.map.activity.post.PostsTestSupport.views;
import static com.garmetro.map.activity.post.PostsTestSupport.waitUntil;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.garmetro.map.R;
import com.garmetro.map.activity.StartTestSupport;
import com.garmetro.map.activity.post.PostsTestSupport;
import com.garmetro.map.manager.RegionManager;
import com.garmetro.map.view.surf.SurfViewPageCellView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The SURF tab shows the selected regions as tabs and the posts the server has for the region. */
@RunWith(RobolectricTestRunner.class)
public class SurfFragmentTest {

    @Test
    public void showsRegionTabsAndTheRegionsPosts() throws Exception {
        StartTestSupport.freshProcess();
        PostsTestSupport.appStarted();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SurfFragment surf = new SurfFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, surf).commitNow();

        RecyclerView tabs = surf.getView().findViewById(R.id.regionTabsListView);
        int regions = RegionManager.getInstance().getSelectedRegionList(false).size();
        assertTrue(regions > 0);
        waitUntil("region tabs", () -> tabs.getAdapter() != null && tabs.getAdapter().getItemCount() == regions);
        waitUntil("posts of the region", () -> views(surf.getView(), SurfViewPageCellView.class).stream().anyMatch(cell -> {
            RecyclerView grid = cell.findViewById(R.id.gridview);
            return grid.getAdapter() instanceof BaseQuickAdapter && !((BaseQuickAdapter) grid.getAdapter()).getData().isEmpty();
        }));
    }
}
