package com.garmetro.map.activity.video;

import static com.garmetro.map.activity.image.ImagesWallActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.standin.server.StandinServer;
import com.garmetro.map.view.video.CKVideoPlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    @Before
    public void setUp() throws Exception {
        StandinServer.ensureStarted();
        CKMapApplication.isDebugBuild = true;
        // A new process: the player asks again before playing on mobile data.
        com.garmetro.map.activity.StartTestSupport.setStatic(com.garmetro.map.view.video.VideoPlayerContainerView.class, "allowCellularPlay", false);
    }


    @Test
    public void playsGoesToTheNextVideoOnCompletionAndPausesWhenTheScreenTurnsOff() throws Exception {
        // The intent VideoActivity.startActivity sends from a preset wall.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra("id", "v_001").putExtra("play_from", VideoActivity.PlayInfoFrom.PRESET_IMAGES.getFrom())
                .putExtra("enter_from", VideoActivity.EnterFrom.PRESET_IMAGES.getFrom()).putExtra("preset_id", "preset_seoul");
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        CKVideoPlayerView player = playsToTheEndAndOnToTheNext(activity, "v_001");

        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CKVideoPlayerView.PlayerStatus.Paused, player.getPlayerStatus());
        // the play button shown on the paused video starts it again
        View playButton = activity.findViewById(R.id.taPlayStatus);
        assertTrue(playButton.isShown());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        playButton.performClick();
        assertEquals(CKVideoPlayerView.PlayerStatus.Playing, player.getPlayerStatus());
    }

    /**
     * The loaded video's details show under the player; once confirmed on mobile data it plays, and
     * when the stand-in player completes (after its 30 s) the next video's card shows, a tap plays it.
     */
    public static CKVideoPlayerView playsToTheEndAndOnToTheNext(VideoActivity activity, String videoId) throws Exception {
        CKVideoPlayerView player = activity.findViewById(R.id.aliPlayerView);
        TextView title = activity.findViewById(R.id.videoRelatedMessageView).findViewById(R.id.tvTitle);
        waitUntil("the video's details", () -> title.length() > 0);
        // Robolectric's network is mobile data: the app asks before playing on it.
        View reminder = activity.findViewById(R.id.cellularPlayReminderView);
        waitUntil("the mobile data reminder", () -> reminder.getVisibility() == View.VISIBLE);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        activity.findViewById(R.id.startPlayContainer).performClick();
        waitUntil("playing", () -> player.getPlayerStatus() == CKVideoPlayerView.PlayerStatus.Playing);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        View next = activity.findViewById(R.id.nextVideoView);
        assertEquals(View.VISIBLE, next.getVisibility());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        activity.findViewById(R.id.nextContainer).performClick();
        waitUntil("the next video playing", () -> player.getPlayerStatus() == CKVideoPlayerView.PlayerStatus.Playing
                && StandinServer.requestLog().toString().contains("prev_vid=" + videoId));
        return player;
    }
}
