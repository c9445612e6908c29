package com.garmetro.map.activity.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.activity.StartTestSupport;
import com.garmetro.map.entity.audio.AudioEntity;
import com.garmetro.map.entity.audio.AudioResourceEntity;
import com.garmetro.map.entity.audio.AudioSetEntity;
import com.garmetro.map.manager.AudioManager2;
import com.garmetro.map.service.AudioState;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayActivityTest {

    private static final String URL = "http://127.0.0.1/media/au_sh_001.mp3";

    @Before
    public void setUp() throws Exception {
        StartTestSupport.freshProcess();
        CKMapApplication.isDebugBuild = true;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private static AudioSetEntity audioSet(String... ids) {
        AudioSetEntity set = new AudioSetEntity();
        set.set_id = "set_sh";
        set.name = "首尔讲解";
        set.audio = new ArrayList<>();
        for (String id : ids) {
            AudioEntity audio = new AudioEntity();
            audio.id = id;
            audio.name = id;
            audio.audio = new AudioResourceEntity();
            audio.audio.url = URL;
            set.audio.add(audio);
        }
        return set;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void theAudioPagePlaysTheAudioAndListsItsPois() throws Exception {
        AudioManager2.getInstance().playAudioList(new AudioManager2.Playlist(audioSet("au_sh_001"), 0), "direct_play");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioState.Playing, AudioManager2.getInstance().getAudioState());

        AudioPlayActivity page = Robolectric.buildActivity(AudioPlayActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AudioPlayActivity.class)).setup().get();
        RecyclerView list = page.findViewById(R.id.poi_listview);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        View first = list.getLayoutManager().findViewByPosition(0);
        assertEquals("景福宫", ((TextView) first.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void pausingWhilePreparingKeepsTheAudioPausedAndResumeStartsIt() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(60000, 500));
        AudioManager2 manager = AudioManager2.getInstance();
        manager.playAudioList(new AudioManager2.Playlist(audioSet("au_sh_001", "au_sh_002"), 0), "direct_play");
        assertEquals(AudioState.Preparing, manager.getAudioState());
        manager.pause();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(AudioState.Paused, manager.getAudioState());
        manager.resume();
        assertEquals(AudioState.Playing, manager.getAudioState());
        manager.playNext("skip");
        assertEquals("au_sh_002", manager.getPlaylist().getCurrentAudio().id);
    }
}
