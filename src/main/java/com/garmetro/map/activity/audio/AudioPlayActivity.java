/*
 * Shows the player screen for the playlist's current audio and loads the points of interest linked
 * to that audio through AudioApi, handing them to AudioPlayView. onInternalCreate inflates the
 * views, wires listeners for the play controls, the point list, the seek-bar banner and the audio
 * set picker, and subscribes to "PlayingAudioStateChanged". Each such event refreshes the picker
 * and calls loadAudioPois again, which sends no request when the current audio id equals the last
 * one loaded with an OK response. A static flag shared by all instances stops the delayed banner
 * from being scheduled once the banner has been shown. Listeners are detached on back press and
 * again on destroy, where a pending banner timer is cancelled.
 */
package com.garmetro.map.activity.audio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;

import com.garmetro.map.R;
import com.garmetro.map.activity.BaseStatelessActivity;
import com.garmetro.map.activity.PoiWebActivity;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.audio.AudioEntity;
import com.garmetro.map.entity.audio.AudioPoisEntity;
import com.garmetro.map.manager.AudioManager2;
import com.garmetro.map.network.AudioApi;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.view.audio.AudioPlayView;
import com.garmetro.map.view.audio.AudioPoiListView;
import com.garmetro.map.view.audio.AudioSeekBarView;
import com.garmetro.map.view.audio.AudioSetPickerView;

import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Request;

public class AudioPlayActivity extends BaseStatelessActivity implements EventObserver, AudioPlayView.PlayViewListener, AudioPoiListView.PoiListListener {
    public static final String TAG = "AudioPlayActivity";
    public static final String DOWNLOAD_URL = "http://sj.qq.com/myapp/detail.htm?apkName=com.tommy.mjtt_an_pro";
    /**
     * Static, so it outlives a single screen: the first time the banner becomes visible,
     * onMjBannerVisibleChanged clears it, and later instances skip the delayed banner for the rest
     * of the process.
     */
    public static boolean SHOW_MJ_BANNER = true;
    AudioPlayView audioPlayView;
    AudioSetPickerView audioSetPicker;
    /**
     * Audio id of the last points response that came back OK; null at first, so the first load
     * always sends a request.
     */
    private String lastAudioId;
    /**
     * Created only when the delayed banner is scheduled; cancelled in onInternalDestroy so the
     * task does not fire after the screen is gone.
     */
    private Timer timer;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers start this screen from a context that is not an
     * activity, such as the application context.
     */
    public static void startActivity(@NonNull Context context) {
        Intent intent = new Intent(context, AudioPlayActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onInternalCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_audio_play);
        audioPlayView = findViewById(R.id.audio_play_view);
        audioSetPicker = findViewById(R.id.audio_set_picker);
        // Starts the request before any listeners are set; the result arrives later in the
        // callback, which checks that audioPlayView is non-null before using it.
        loadAudioPois();
        // Subscribing here means later playback changes refresh the picker and reload the points
        // (see onObserverEvent).
        EventPublisher.addObserver(this, "PlayingAudioStateChanged");
        audioPlayView.setClickedEventListener(this);
        audioPlayView.setOnAudioPoiListItemClickListener((adapter, view, position) -> {
            FeatureEntity featureEntity = (FeatureEntity) adapter.getItem(position);
            // Only points that report a detail open the web page; taps on other points do nothing.
            if (featureEntity != null && featureEntity.hasDetail()) {
                PoiWebActivity.startActivity(this, featureEntity, "poi_web_type_detail");
            }
        });
        audioPlayView.setAudioSeekBarEventListener(new AudioSeekBarView.SeekBarViewListener() {
            @Override
            public void onDownLoadMjClicked(View view) {
                CKUtil.openSystemBrowser(AudioPlayActivity.this, DOWNLOAD_URL);
            }

            @Override
            public void onCloseMjBannerViewClicked(View view) {
                audioPlayView.setMjBannerVisible(false);
            }

            @Override
            public void onOpenMjBannerViewClicked(View view) {
                audioPlayView.setMjBannerVisible(true);
            }

            @Override
            public void onMjBannerVisibleChanged(boolean visible) {
                // Clearing the static flag on the first visible change keeps later screens from
                // scheduling the 3-second banner again.
                if (visible && SHOW_MJ_BANNER) {
                    SHOW_MJ_BANNER = false;
                }
            }
        });

        audioPlayView.setAudioPoiListViewEventListener(this);
        audioSetPicker.setOnCloseClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (audioSetPicker.getVisibility() == View.VISIBLE) {
                    audioSetPicker.setVisibility(View.GONE);
                }
            }
        });
        audioSetPicker.setOnItemClickListener((adapter, view, position) -> {
            AudioEntity audioEntity = (AudioEntity) adapter.getItem(position);
            AudioManager2.Playlist playlist = AudioManager2.getInstance().getPlaylist();
            // Tapping the audio that is already current does nothing, so it is not restarted;
            // otherwise the tapped position is passed to playAudio with the "direct_play" source
            // string.
            if (audioEntity != null && playlist != null && !audioEntity.equals(playlist.getCurrentAudio())) {
                AudioManager2.getInstance().playAudio(position, "direct_play");
            }
        });
        // After 3000 ms the task runs on the Timer's background thread, so it posts to the UI
        // thread through runOnUiThread before touching the view.
        if (SHOW_MJ_BANNER) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            audioPlayView.setMjBannerVisible(true);
                        }
                    });
                }
            }, 3000);
        }
    }

    private void scheduleMjBanner() {
        if (SHOW_MJ_BANNER) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            audioPlayView.setMjBannerVisible(true);
                        }
                    });
                }
            }, 3000);
        }
    }

    private void loadAudioPois() {
        AudioManager2.Playlist playlist = AudioManager2.getInstance().getPlaylist();
        if (playlist != null) {
            final String audioId = playlist.getCurrentAudio().id;
            // Only reload when the current audio differs from the last loaded one
            if (TextUtils.isEmpty(lastAudioId) || !lastAudioId.equals(audioId)) {
                // The audio id is given to the callback as its tag; both handlers compare it with
                // the current audio through isRequestCurrent, so a late response is dropped, e.g.
                // a request for audio "a" that finishes after playback moved to "b" changes
                // nothing.
                AudioApi.getAudioPoisData(this, audioId, new ResultCallback<CKHTTPJsonResponse>(audioId) {
                    @Override
                    public final void onError(Request request, Exception e) {
                        CKUtil.logExceptionStacktrace("ResultCallback", e);
                        // On failure the view is refreshed with false and no data; lastAudioId
                        // stays unchanged, so a reload click or the next state event sends the
                        // request again.
                        if (isRequestCurrent()) {
                            audioPlayView.refreshAudioPoisView(false, null);
                        }
                    }

                    @Override
                    public final void onResponse(CKHTTPJsonResponse responseJson) {
                        if (isRequestCurrent()) {
                            audioPlayView.refreshAudioPoisView(responseJson.isRespOK(), responseJson.data.toJavaObject(AudioPoisEntity.class));
                            // Recorded only after an OK response is shown. Repeated state events for
                            // the same audio then skip the request.
                            if (responseJson.isRespOK()) {
                                lastAudioId = (String) tag;
                            }
                        }
                    }

                    private boolean isRequestCurrent() {
                        AudioManager2.Playlist current = AudioManager2.getInstance().getPlaylist();
                        // Also false once the activity is no longer running, so no view is updated
                        // after the screen has stopped.
                        return isActivityRunning() && audioPlayView != null && tag != null && current != null
                                && current.getCurrentAudio() != null && tag.equals(current.getCurrentAudio().id);
                    }
                });
            }
        }
    }

    private void bindListeners() {
        EventPublisher.addObserver(this, "PlayingAudioStateChanged");
        audioPlayView.setClickedEventListener(this);
        audioPlayView.setOnAudioPoiListItemClickListener((adapter, view, position) -> {
            FeatureEntity featureEntity = (FeatureEntity) adapter.getItem(position);
            if (featureEntity != null && featureEntity.hasDetail()) {
                PoiWebActivity.startActivity(this, featureEntity, "poi_web_type_detail");
            }
        });
        audioPlayView.setAudioSeekBarEventListener(new AudioSeekBarView.SeekBarViewListener() {
            @Override
            public void onDownLoadMjClicked(View view) {
                CKUtil.openSystemBrowser(AudioPlayActivity.this, DOWNLOAD_URL);
            }

            @Override
            public void onCloseMjBannerViewClicked(View view) {
                audioPlayView.setMjBannerVisible(false);
            }

            @Override
            public void onOpenMjBannerViewClicked(View view) {
                audioPlayView.setMjBannerVisible(true);
            }

            @Override
            public void onMjBannerVisibleChanged(boolean visible) {
                if (visible && SHOW_MJ_BANNER) {
                    SHOW_MJ_BANNER = false;
                }
            }
        });

        audioPlayView.setAudioPoiListViewEventListener(this);
        audioSetPicker.setOnCloseClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (audioSetPicker.getVisibility() == View.VISIBLE) {
                    audioSetPicker.setVisibility(View.GONE);
                }
            }
        });
        audioSetPicker.setOnItemClickListener((adapter, view, position) -> {
            AudioEntity audioEntity = (AudioEntity) adapter.getItem(position);
            AudioManager2.Playlist playlist = AudioManager2.getInstance().getPlaylist();
            if (audioEntity != null && playlist != null && !audioEntity.equals(playlist.getCurrentAudio())) {
                AudioManager2.getInstance().playAudio(position, "direct_play");
            }
        });
    }

    /**
     * Removes the event observer and the click listeners of both views; it runs from onBackPressed
     * before the screen finishes and again from onInternalDestroy.
     */
    private void unbindListeners() {
        EventPublisher.removeObserver(this);
        audioPlayView.setClickedEventListener(null);
        audioPlayView.setOnAudioPoiListItemClickListener(null);
        audioPlayView.setAudioPoiListViewEventListener(null);
        audioSetPicker.setOnCloseClickListener(null);
        audioSetPicker.setOnItemClickListener(null);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open picker; only a second back leaves the screen.
        if (audioSetPicker.getVisibility() == View.VISIBLE) {
            audioSetPicker.setVisibility(View.GONE);
        } else {
            unbindListeners();
            super.onBackPressed();
        }
    }

    @Override
    protected final void onInternalDestroy() {
        unbindListeners();
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onOpenAudioSetClicked() {
        if (audioSetPicker != null) {
            audioSetPicker.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackClicked() {
        onBackPressed();
    }

    @Override
    public void onObserverEvent(String event, Object object) {
        switch (event) {
            case "PlayingAudioStateChanged":
                // Redraws the picker for the new playing state, then reloads the points, which
                // sends a request only when the current audio id differs from lastAudioId.
                audioSetPicker.notifyDataSetChanged();
                loadAudioPois();
                break;
            default:
                break;
        }
    }

    @Override
    public void onReloadDataViewClicked() {
        // Retries the points request; if the last response for this audio was OK, lastAudioId
        // matches and nothing is sent.
        loadAudioPois();
    }
}
