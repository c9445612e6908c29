/*
 * Builds the audio player screen from a seek bar view, a playback controller, an audio set list
 * and a POI list, and passes their user actions to AudioManager2 or to a PlayViewListener.
 * Playback progress is polled through progressHandler. A message with code updateInterval
 * refreshes the seek bar and reposts itself every second while the player is Preparing or Playing.
 * A "PlayingAudioStateChanged" event restarts that loop and refreshes the list and the controller;
 * the subscription is added in the constructor and removed in onDetachedFromWindow. Dragging the
 * seek bar cancels polling until the touch ends, when the player seeks and polling resumes.
 */
package com.garmetro.map.view.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import androidx.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.garmetro.map.R;
import com.garmetro.map.entity.audio.AudioPoisEntity;
import com.garmetro.map.manager.AudioManager2;
import com.garmetro.map.service.AudioState;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;

public class AudioPlayView extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, EventObserver, AudioPlayControllerView.OnPlayControllerListener {

    private AudioSeekBarView seekBarView;
    private AudioPlayControllerView controllerView;
    private AudioSetListView setListView;
    private AudioPoiListView poiListView;

    private PlayViewListener listener;

    public AudioPlayView(Context context) {
        this(context, null);
    }

    public AudioPlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Serves both as the handler's message code and as the polling delay in milliseconds, so each
     * refresh message is rescheduled 1000 ms after it runs.
     */
    public final int updateInterval = 1000;

    public AudioPlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_audio_paly_view, this);

        findViewById(R.id.back).setOnClickListener(this);

        initSeekBar();
        initPlayController();
        initAudioSetListView();
        initAudioScenicSpotView();

        // The subscription is made only here and onDetachedFromWindow removes it, so a view
        // reattached after detaching no longer receives state changes.
        EventPublisher.addObserver(this, "PlayingAudioStateChanged");
    }

    private void initSeekBar() {
        seekBarView = findViewById(R.id.seek_bar_view);
        seekBarView.setOnSeekBarChangeListener(this);
        // Starts the first refresh at once; field initializers run before the constructor body, so
        // progressHandler already exists here.
        progressHandler.sendEmptyMessage(updateInterval);
    }

    private void initPlayController() {
        controllerView = findViewById(R.id.audio_controller_view);
        controllerView.setOnAudioPlayControllerListener(this);
    }

    private void initAudioSetListView() {
        setListView = findViewById(R.id.audio_set_listview);
        setListView.setOnOpenAudioSetClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onOpenAudioSetClicked();
                }
            }
        });

    }

    private void initAudioScenicSpotView() {
        poiListView = findViewById(R.id.audio_poi_listview);
    }

    /**
     * Passes the fetch result to the POI list; with dataOk false the list shows its retry panel.
     */
    public void refreshAudioPoisView(boolean dataOk, AudioPoisEntity poisEntity) {
        if(poiListView != null){
            poiListView.refreshView(dataOk, poisEntity);
        }
    }

    /**
     * Receives the back button tap and the audio set list's open tap; both taps are ignored while
     * no listener is set.
     */
    public interface PlayViewListener {
        void onBackClicked();

        void onOpenAudioSetClicked();
    }

    public void setClickedEventListener(PlayViewListener listener) {
        this.listener = listener;
    }

    public void setOnAudioPoiListItemClickListener(BaseQuickAdapter.OnItemClickListener itemClickListener){
        if(poiListView != null) {
            poiListView.setItemClickListener(itemClickListener);
        }
    }

    public void setAudioSeekBarEventListener(@NonNull AudioSeekBarView.SeekBarViewListener listener){
        if(seekBarView != null) {
            seekBarView.setOnEventListener(listener);
        }
    }

    public void setMjBannerVisible(boolean visible){
        if(seekBarView != null) {
            seekBarView.setMjBannerVisible(visible);
        }
    }

    public void setAudioPoiListViewEventListener(AudioPoiListView.PoiListListener listener){
        if(poiListView != null) {
            poiListView.setEventListener(listener);
        }
    }

    /*----------------------------------------------------------------------------------------------------*/
    ///  SeekBar
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags stop polling, because the setProgress calls made by refreshSeekBar also
        // arrive here with fromUser false and must not cancel the loop.
        if (fromUser) {
            progressHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Clearing queued refreshes keeps the one-second poll from snapping the thumb back to the
        // play position while the user drags.
        progressHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int progress = seekBar.getProgress();

        // The progress is in the same units as the bar's max, which AudioSeekBarView sets from the
        // current audio duration, so the thumb position maps directly to a seek target.
        AudioManager2.getInstance().seekTo(progress);
        // Restarts polling right away rather than after a delay, so the bar shows the new position
        // immediately.
        progressHandler.sendEmptyMessage(updateInterval);
    }

    @SuppressLint("HandlerLeak")
    private Handler progressHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case updateInterval: {
                    // Dropping pending messages first keeps at most one refresh queued, even when
                    // the constructor, a seek end and a state event trigger refreshes close
                    // together.
                    progressHandler.removeCallbacksAndMessages(null);
                    seekBarView.refreshView();
                    AudioState audioState = AudioManager2.getInstance().getAudioState();
                    // In any other state the loop ends here and waits for the next state-change
                    // event or seek to restart it.
                    if (audioState == AudioState.Preparing || audioState == AudioState.Playing) {
                        progressHandler.sendEmptyMessageDelayed(updateInterval, updateInterval);
                    }
                }
                break;
            }
        }
    };

    /*----------------------------------------------------------------------------------------------------*/
    ///  AudioPlayControllerView.OnPlayControllerListener
    @Override
    public void onPreviousClicked() {
        AudioManager2.getInstance().playPrevious("skip");
    }

    @Override
    public void onNextClicked() {
        AudioManager2.getInstance().playNext("skip");
    }

    @Override
    public void onPlayClicked() {
        switchCurrentAudioState();
    }

    private void switchCurrentAudioState() {
        AudioState currentAudioState = AudioManager2.getInstance().getAudioState();
        // A state not listed below leaves playback unchanged.
        switch (currentAudioState) {
            // 点击暂停
            case Playing:
            case Preparing:
                AudioManager2.getInstance().pause();
                break;
            // 点击播放
            case Unknown:
            case Error:
            case Stopped:
            case Paused:
            case PausedByLoseFocus:
                AudioManager2.getInstance().resume();
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the polling loop so that no refresh runs against a detached view.
        progressHandler.removeCallbacksAndMessages(null);

        EventPublisher.removeObserver(this);
    }

    /*----------------------------------------------------------------------------------------------------*/
    ///  EventObserver
    @Override
    public void onObserverEvent(String event, Object param) {
        switch (event) {
            case "PlayingAudioStateChanged": {
                // Restarts polling, which stops whenever a refresh finds the player neither
                // Preparing nor Playing.
                progressHandler.sendEmptyMessage(updateInterval);
                setListView.notifyDataSetChanged();
                controllerView.refreshView();
            }
            break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back: {
                if (listener != null) {
                    listener.onBackClicked();
                }
            }
            break;
        }
    }
}
