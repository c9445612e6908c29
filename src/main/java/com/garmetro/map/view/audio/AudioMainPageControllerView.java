/*
 * A compact audio bar that shows the current track's title and swaps between a pause state and a
 * play state. The layout is inflated in the constructor and three child views forward clicks to an
 * OnControllerClickListener. refreshView reads the playlist and playback state from the
 * AudioManager2 singleton, so callers must invoke it whenever either one changes.
 */
package com.garmetro.map.view.audio;

import android.content.Context;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.garmetro.map.R;
import com.garmetro.map.manager.AudioManager2;
import com.garmetro.map.service.AudioState;
import com.garmetro.map.view.MarqueTextView;
import com.garmetro.map.view.TextAwesome;

public class AudioMainPageControllerView extends LinearLayout implements View.OnClickListener {

    private TextAwesome closeButton, rightButton;
    private AudioPlayTextAnimationView animationView;
    private MarqueTextView titleView;
    private View leftView;
    private OnControllerClickListener listener;

    public AudioMainPageControllerView(Context context) {
        this(context, null);
    }

    public AudioMainPageControllerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AudioMainPageControllerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The third argument attaches the inflated layout straight to this view, so each
        // findViewById below searches it.
        inflate(context, R.layout.view_audio_main_page_controller, this);
        closeButton = (TextAwesome) findViewById(R.id.ta_close);
        animationView = (AudioPlayTextAnimationView) findViewById(R.id.audio_animation);
        leftView = findViewById(R.id.fl_left);
        rightButton = (TextAwesome) findViewById(R.id.ta_right);
        titleView = (MarqueTextView) findViewById(R.id.tv_title);
        setAction();
    }

    /**
     * Only the left area, right button and title are wired; clicks on them reach onClick.
     */
    private void setAction() {
        leftView.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        titleView.setOnClickListener(this);
    }

    /**
     * 设置点击事件的回调
     *
     * @param listener 设置监听器
     */
    public void setOnEventListener(@NonNull OnControllerClickListener listener) {
        this.listener = listener;
    }

    /**
     * 刷新界面的UI展示
     */
    public void refreshView() {
        // With no playlist only the animation is hidden; the title, buttons and close button keep
        // their last state.
        AudioManager2.Playlist playlist = AudioManager2.getInstance().getPlaylist();
        if (playlist == null) {
            animationView.goneAnimation();
        } else {
            // The current audio's name is put into a formatted string resource rather than shown
            // on its own.
            titleView.setText(getResources().getString(R.string.audio_main_page_controller_title, playlist.getCurrentAudio().name));
            AudioState playState = AudioManager2.getInstance().getAudioState();

            // Preparing is treated like Playing here, so loading already shows the pause glyph and
            // the running animation.
            if (playState == AudioState.Preparing || playState == AudioState.Playing) {
                //设置播放暂停按钮
                closeButton.setVisibility(GONE);
                rightButton.setText(R.string.fa_custom_pause_thin);
                animationView.startAnimation();
            } else {
                closeButton.setVisibility(VISIBLE);
                rightButton.setText(R.string.fa_custom_play_thin);
                animationView.goneAnimation();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each branch checks for a listener, so clicks before setOnEventListener are silently
        // dropped.
        switch (v.getId()) {
            case R.id.fl_left:
                if (listener != null) {
                    listener.onTitleLeftClicked();
                }
                break;
            case R.id.ta_right:
                if (listener != null) {
                    listener.onTitleRightClicked();
                }
                break;
            case R.id.tv_title:
                if (listener != null) {
                    listener.onTitleTextClicked();
                }
                break;
        }
    }

    public interface OnControllerClickListener {
        void onTitleLeftClicked();

        void onTitleRightClicked();

        void onTitleTextClicked();
    }
}
