/*
 * A full playback control strip with title, subtitle and play, previous and next buttons. The
 * constructor inflates the layout, wires the three buttons to onClick and calls refreshView once.
 * refreshView reads the playlist and state from AudioManager2 and sets the play button to a
 * loading glyph with an animator, a pause glyph or a play glyph. Clicks go to an
 * OnPlayControllerListener only while a playlist exists.
 */
package com.garmetro.map.view.audio;

import android.animation.ObjectAnimator;
import android.content.Context;
import androidx.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.audio.AudioEntity;
import com.garmetro.map.manager.AudioManager2;
import com.garmetro.map.service.AudioState;
import com.garmetro.map.utils.AnimatorUtil;
import com.garmetro.map.view.TextAwesome;

public class AudioPlayControllerView extends LinearLayout implements View.OnClickListener {

    private static final String TAG = "AudioPlayControllerView";

    private TextView titleView, subtitleView;
    private TextAwesome playButton;

    private ObjectAnimator loadingAnimator;
    /**
     * Not read anywhere in this class.
     */
    private static final int DURATION = 5000;

    private OnPlayControllerListener listener;

    public interface OnPlayControllerListener {
        void onPlayClicked();

        void onPreviousClicked();

        void onNextClicked();
    }

    public AudioPlayControllerView(Context context) {
        this(context, null);
    }

    public AudioPlayControllerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AudioPlayControllerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(getContext(), R.layout.view_audio_play_controller, this);
        titleView = (TextView) findViewById(R.id.tv_title);
        subtitleView = (TextView) findViewById(R.id.tv_subtitle);

        playButton = (TextAwesome) findViewById(R.id.ta_play);
        playButton.setOnClickListener(this);
        TextAwesome previousButton = (TextAwesome) findViewById(R.id.ta_previous);
        previousButton.setOnClickListener(this);
        TextAwesome nextButton = (TextAwesome) findViewById(R.id.ta_next);
        nextButton.setOnClickListener(this);

        refreshView();
    }

    /**
     * 设置Control的监听器
     *
     * @param listener 监听器
     */
    public void setOnAudioPlayControllerListener(@NonNull OnPlayControllerListener listener) {
        this.listener = listener;
    }

    /**
     * 刷新界面展示，根据playList和audioPlay的状态设置界面
     */
    public void refreshView() {
        // With no playlist nothing changes, so the view keeps whatever it showed last, including a
        // running loading animator.
        AudioManager2.Playlist playlist = AudioManager2.getInstance().getPlaylist();
        if (playlist != null) {
            AudioEntity currentAudio = playlist.getCurrentAudio();
            titleView.setText(currentAudio.name);
            subtitleView.setText(currentAudio.subname);
            AudioState playState = AudioManager2.getInstance().getAudioState();

            // Preparing is the only state that shows the loading glyph; Playing and all other
            // states stop the animator before setting their glyph.
            if (playState == AudioState.Preparing) {
                //设置播放暂停按钮
                playButton.setText(getResources().getString(R.string.fa_custom_loading));
                //资源加载中的状态
                startAnimator();

            } else if (playState == AudioState.Playing) {
                stopAnimator();
                playButton.setText(getResources().getString(R.string.fa_custom_pause_thin));

            } else {
                stopAnimator();
                playButton.setText(getResources().getString(R.string.fa_custom_play_thin));
            }
        }
    }


    /**
     * The animator is created once for playButton and reused by later calls. It is skipped when
     * there is no playlist, which refreshView has already checked.
     */
    private void startAnimator() {
        AudioManager2.Playlist playlist = AudioManager2.getInstance().getPlaylist();
        if (playButton != null && playlist != null) {
            if (loadingAnimator == null) {
                loadingAnimator = AnimatorUtil.getLoadingAnimator(playButton);
            }
            AnimatorUtil.startAnimator(loadingAnimator);
        }
    }

    /**
     * Safe to call before any animator exists; nothing happens until startAnimator has created
     * one.
     */
    private void stopAnimator() {
        if (loadingAnimator != null) {
            AnimatorUtil.stopAnimator(loadingAnimator);
        }
    }


    @Override
    public void onClick(View v) {
        // All button clicks are ignored while there is no playlist, even if a listener is set.
        if (AudioManager2.getInstance().getPlaylist() != null) {
            switch (v.getId()) {
                case R.id.ta_next:
                    if (listener != null) {
                        listener.onNextClicked();
                    }
                    break;
                case R.id.ta_play:
                    if (listener != null) {
                        listener.onPlayClicked();
                    }
                    break;
                case R.id.ta_previous:
                    if (listener != null) {
                        listener.onPreviousClicked();
                    }
                    break;
            }
        }
    }
}
