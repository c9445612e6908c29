package com.garmetro.map.activity.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.activity.StartTestSupport;
import com.garmetro.map.entity.images.ImageEntity;
import com.garmetro.map.entity.images.ImageShareInfoEntity;
import com.garmetro.map.standin.server.StandinServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ImagesWallActivityTest {

    @Before
    public void setUp() {
        StandinServer.ensureStarted();
        CKMapApplication.isDebugBuild = true;
    }

    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) return;
            Thread.sleep(20);
        }
        assertTrue("timed out waiting: " + what, condition.call());
    }

    /** The intent MapModeFragment.openImagesWall sends for a POI's preset. */
    private static ImagesWallActivity presetWall(String presetId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagesWallActivity.class);
        intent.putExtra("ps_id", presetId);
        intent.putExtra("ps_from", "poi");
        intent.putExtra("show_look_more", true);
        Bundle extras = new Bundle();
        extras.putSerializable("request_mode", ImagesWallActivity.RequestMode.PRESET);
        intent.putExtras(extras);
        return Robolectric.buildActivity(ImagesWallActivity.class, intent).setup().get();
    }

    private static BaseQuickAdapter<?, ?> adapter(ImagesWallActivity wall) {
        return (BaseQuickAdapter<?, ?>) ((RecyclerView) wall.findViewById(R.id.gridview)).getAdapter();
    }

    @Test
    public void presetWallListsTheServersImagesAndATapOpensTheRelatedWall() throws Exception {
        ImagesWallActivity wall = presetWall("preset_seoul");
        waitUntil("the preset's images", () -> adapter(wall).getData().size() == 3);
        assertEquals("img_001", ((ImageEntity) adapter(wall).getData().get(0)).id);

        adapter(wall).getOnItemClickListener().onItemClick(adapter(wall), null, 1);
        Intent next = shadowOf(wall).getNextStartedActivity();
        assertEquals(ImagesRelatedWallActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("img_002", next.getStringExtra("image_id"));
        assertEquals("preset", next.getStringExtra("from"));

        // The related wall lists the server's images related to the tapped one.
        ImagesRelatedWallActivity related = Robolectric.buildActivity(ImagesRelatedWallActivity.class, next).setup().get();
        BaseQuickAdapter<?, ?> relatedAdapter = (BaseQuickAdapter<?, ?>) ((RecyclerView) related.findViewById(R.id.gridview)).getAdapter();
        waitUntil("the related images", () -> !relatedAdapter.getData().isEmpty());
        assertEquals("乐天免税店", ((ImageEntity) relatedAdapter.getData().get(0)).name);
        // a tap on a related image opens it in the zoomable viewer, whose share button opens its share card
        View viewer = related.findViewById(R.id.imageZoomableImageView);
        assertEquals(View.GONE, viewer.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        StartTestSupport.tap(((RecyclerView) related.findViewById(R.id.gridview)).getLayoutManager().findViewByPosition(0));
        assertEquals(View.VISIBLE, viewer.getVisibility());
        StartTestSupport.tap(viewer.findViewById(R.id.imageShareBtn));
        Intent[] share = new Intent[1];
        waitUntil("the share card", () -> (share[0] = shadowOf(related).getNextStartedActivity()) != null);
        assertEquals(ImageShareActivity.class.getName(), share[0].getComponent().getClassName());
        assertEquals("分享「乐天免税店」给朋友", ((ImageShareInfoEntity) share[0].getSerializableExtra("image_share_info_key")).getHint());
        // back closes the viewer, a second back leaves the related wall
        related.onBackPressed();
        assertEquals(View.GONE, viewer.getVisibility());
        assertFalse(related.isFinishing());
        related.onBackPressed();
        assertTrue(related.isFinishing());

        // the account of an image opens its brand wall
        wall.accountClicked(((ImageEntity) adapter(wall).getData().get(0)).account);
        ImagesWallActivity brand = Robolectric.buildActivity(ImagesWallActivity.class, shadowOf(wall).getNextStartedActivity()).setup().get();
        waitUntil("the brand's images", () -> adapter(brand).getData().size() == 4);
        assertEquals("首尔旅游", ((TextView) brand.findViewById(R.id.textTitle)).getText().toString());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        // Zoom 1 covers the whole data set: 11 images, 10 a page.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagesWallActivity.class);
        intent.putExtra("lat", 37.57).putExtra("lng", 126.98).putExtra("zoom", 1.0);
        Bundle extras = new Bundle();
        extras.putSerializable("request_mode", ImagesWallActivity.RequestMode.LOCATION);
        intent.putExtras(extras);
        ImagesWallActivity wall = Robolectric.buildActivity(ImagesWallActivity.class, intent).setup().get();
        waitUntil("the first page", () -> adapter(wall).getData().size() == 10);

        RecyclerView list = wall.findViewById(R.id.gridview);
        list.scrollToPosition(adapter(wall).getItemCount() - 1);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        waitUntil("the second page", () -> adapter(wall).getData().size() == 11);
    }
}
