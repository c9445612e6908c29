package com.garmetro.map.activity.main;

import static com.garmetro.map.activity.post.PostsTestSupport.text;
import static com.garmetro.map.activity.post.PostsTestSupport.views;
import static com.garmetro.map.activity.post.PostsTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.garmetro.map.R;
import com.garmetro.map.activity.StartTestSupport;
import com.garmetro.map.activity.post.PostsTestSupport;
import com.garmetro.map.activity.video.VideoActivity;
import com.garmetro.map.activity.video.VideoActivityTest;
import com.garmetro.map.adapter.SurfVideoListAdapter;
import com.garmetro.map.manager.RegionManager;
import com.garmetro.map.view.surf.RegionTabCellView;
import com.garmetro.map.view.surf.SurfViewPageCellView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The SURF tab shows the selected regions as tabs and the posts the server has for the region. */
@RunWith(RobolectricTestRunner.class)
public class SurfFragmentTest {

    private FragmentActivity host;

    private SurfFragment surf() throws Exception {
        StartTestSupport.freshProcess();
        PostsTestSupport.appStarted();
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SurfFragment surf = new SurfFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, surf).commitNow();
        return surf;
    }

    @Test
    public void showsRegionTabsAndTheRegionsPosts() throws Exception {
        SurfFragment surf = surf();
        RecyclerView tabs = surf.getView().findViewById(R.id.regionTabsListView);
        int regions = RegionManager.getInstance().getSelectedRegionList(false).size();
        assertTrue(regions > 0);
        waitUntil("region tabs", () -> tabs.getAdapter() != null && tabs.getAdapter().getItemCount() == regions);
        waitUntil("posts of the region", () -> views(surf.getView(), SurfViewPageCellView.class).stream().anyMatch(cell -> {
            RecyclerView grid = cell.findViewById(R.id.gridview);
            return grid.getAdapter() instanceof BaseQuickAdapter && !((BaseQuickAdapter) grid.getAdapter()).getData().isEmpty();
        }));
    }

    /** Taps the region's tab and waits until it is selected and wholly in the tab strip. */
    private static void pickRegion(SurfFragment surf, String name) throws Exception {
        RecyclerView regionTabs = surf.getView().findViewById(R.id.regionTabsListView);
        waitUntil(name + " tab shown", () -> text(regionTabs, name) != null);
        StartTestSupport.tap((View) text(regionTabs, name).getParent().getParent());
        waitUntil(name + " selected and in view", () -> {
            TextView tab = text(regionTabs, name);
            View cell = tab == null ? null : (View) tab.getParent().getParent();
            return cell != null && cell.findViewById(R.id.ivSelectedTips).getVisibility() == View.VISIBLE
                    && cell.getLeft() >= 0 && cell.getRight() <= regionTabs.getWidth();
        });
    }

    /** Region tabs and the region's tabs sit side by side; a picked region tab stays in view. */
    @Test
    public void tabsShowSideBySideAndThePickedRegionIsInView() throws Exception {
        SurfFragment surf = surf();
        RecyclerView regionTabs = surf.getView().findViewById(R.id.regionTabsListView);
        waitUntil("several region tabs shown", () -> views(regionTabs, RegionTabCellView.class).size() > 2);
        pickRegion(surf, "首尔");
        RecyclerView tabs = surf.getView().findViewById(R.id.tabsListView);
        waitUntil("several tabs of the region shown", () -> views(tabs, TextView.class).size() > 2);
    }

    /** SURF → 首尔 → 视频 lists the city's videos; a tap opens the player, which plays on to the next video. */
    @Test
    public void theVideosTabListsVideosAndOpensThePlayer() throws Exception {
        SurfFragment surf = surf();
        pickRegion(surf, "首尔");
        RecyclerView tabs = surf.getView().findViewById(R.id.tabsListView);
        waitUntil("the 视频 tab", () -> text(tabs, "视频") != null);
        StartTestSupport.tap((View) text(tabs, "视频").getParent());
        RecyclerView[] list = new RecyclerView[1];
        waitUntil("videos listed", () -> views(surf.getView(), SurfViewPageCellView.class).stream().anyMatch(cell -> {
            list[0] = cell.findViewById(R.id.gridview);
            return list[0].getAdapter() instanceof SurfVideoListAdapter && list[0].findViewById(R.id.ivImage) != null;
        }));
        View row = (View) list[0].findViewById(R.id.ivImage).getParent().getParent();
        assertTrue(((TextView) row.findViewById(R.id.tvTitle)).length() > 0);
        StartTestSupport.tap(row);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        VideoActivityTest.playsToTheEndAndOnToTheNext(player, intent.getStringExtra("id"));
    }
}
