package com.garmetro.map.view.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.activity.StartTestSupport;
import com.garmetro.map.activity.audio.AudioPlayActivity;
import com.garmetro.map.constants.MainContentViewStatus;
import com.garmetro.map.manager.AudioManager2;
import com.garmetro.map.standin.server.StandinServer;
import com.garmetro.map.utils.PoiTypesConfig;
import com.garmetro.map.view.PoiTypeButtonLayout;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The content panels of the old main modes (normal, audio, image), each shown in a plain host
 * activity as its mode fragment would show it.
 */
@RunWith(RobolectricTestRunner.class)
public class OldModeContentViewsTest {

    private Activity host;

    @Before
    public void setUp() throws Exception {
        StartTestSupport.freshProcess();
        CKMapApplication.isDebugBuild = true;
        StartTestSupport.setStatic(AudioManager2.class, "instance", null);
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    public static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    public static TextView findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void theAudioPanelListsTheAreasAudioSetsAndATapPlaysOne() throws Exception {
        String url = StandinServer.url() + "/media/audio/au_sh_001.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MainAudioContentView panel = new MainAudioContentView(host);
        host.setContentView(panel);
        panel.refreshLocation("kr", null, true);
        assertEquals("韩国", ((TextView) panel.findViewById(R.id.tv_area_name)).getText().toString());

        ViewPager pager = panel.findViewById(R.id.id_stickynavlayout_viewpager);
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);
        layout(panel);
        RecyclerView sets = (RecyclerView) pager.getChildAt(0);
        layout(sets);
        TextView setName = findText(sets, "首尔讲解");
        assertNotNull(setName);

        sets.findContainingItemView(setName).performClick();
        assertEquals("set_sh", AudioManager2.getInstance().getPlaylist().getSetId());
        assertEquals("au_sh_001", AudioManager2.getInstance().getPlaylist().getCurrentAudio().id);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(AudioPlayActivity.class.getName(), started.getComponent().getClassName());

        // The player's state change marks the playing set in the list, and only that one.
        shadowOf(Looper.getMainLooper()).idle();
        layout(sets);
        View playingRow = sets.findContainingItemView(findText(sets, "首尔讲解"));
        View otherRow = sets.findContainingItemView(findText(sets, "明洞夜游"));
        assertEquals(View.VISIBLE, playingRow.findViewById(R.id.tv_playing).getVisibility());
        assertEquals(View.GONE, otherRow.findViewById(R.id.tv_playing).getVisibility());

        // Tapping the set already playing only opens the player again: playback is not restarted.
        AudioManager2.getInstance().playNext("skip");
        playingRow.performClick();
        assertEquals("au_sh_002", AudioManager2.getInstance().getPlaylist().getCurrentAudio().id);
        assertEquals(AudioPlayActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anAreaWithoutAudioShowsTheEmptyMessage() throws Exception {
        MainAudioContentView panel = new MainAudioContentView(host);
        host.setContentView(panel);
        panel.refreshLocation("jp", null, true);
        View error = panel.findViewById(R.id.audio_error_container);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("日本 暂时还没有语音讲解", ((TextView) panel.findViewById(R.id.tv_text)).getText().toString());
    }

    @Test
    public void theNormalPanelShowsTheCitysImagesAndItsPoiTypeButtons() throws Exception {
        MainNormalContentView panel = new MainNormalContentView(host);
        host.setContentView(panel);
        String[] clicked = new String[1];
        panel.setEventListener(new MainNormalContentView.ContentEventListener() {
            @Override
            public void onContentTitleSearchClicked(View view) {
            }

            @Override
            public void onPoiTypesClicked(View view) {
                clicked[0] = ((PoiTypeButtonLayout) view).getType();
            }
        });
        assertEquals("首尔 · 旅图", ((TextView) panel.findViewById(R.id.city_name_textview)).getText().toString());
        assertEquals("在【首尔】搜索", ((TextView) panel.findViewById(R.id.tvTitle)).getText().toString());

        RecyclerView grid = panel.findViewById(R.id.gridview);
        // Loading header, video banner and footer are always there; the images come after them.
        waitFor(() -> grid.getAdapter().getItemCount() > 4);
        layout(panel);
        assertNotNull(findText(grid, "首尔旅游"));

        panel.findViewById(R.id.hotel_button).performClick();
        assertEquals("hotel", clicked[0]);
    }

    @Test
    public void eachPoiTypeButtonKeepsTheColorOfItsType() {
        MainNormalContentView panel = new MainNormalContentView(host);
        for (int id : new int[] {R.id.food_button, R.id.hotel_button}) {
            PoiTypeButtonLayout button = panel.findViewById(id);
            GradientDrawable background = (GradientDrawable) button.findViewById(R.id.rl_bg).getBackground();
            assertEquals(PoiTypesConfig.getInstance().getConfigForType(button.getType()).getColor(),
                    background.getColor().getDefaultColor());
        }
    }

    @Test
    public void theImagePanelShowsTheCatalogTabsAndTheirImages() throws Exception {
        MainImageContentView panel = new MainImageContentView(host);
        host.setContentView(panel);
        panel.setViewStatus(MainContentViewStatus.Top);
        RecyclerView grid = panel.findViewById(R.id.imagesListView).findViewById(R.id.gridview);
        waitFor(() -> grid.getAdapter().getItemCount() > 4);
        layout(panel);
        assertNotNull(findText(panel.findViewById(R.id.tabListView), "推荐"));
        // An image with an account shows the account's name.
        assertNotNull(findText(grid, "首尔旅游"));
    }
}
