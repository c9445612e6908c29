/*
 * A playback-controls overlay: it inflates a layout holding a play-status button, an orientation
 * toggle, a seek bar, progress and duration labels, a mask and a gesture view. The host calls
 * setSeekVideoDuration and then refreshVideoSeekBarProgress, both with millisecond values, and
 * calls refreshPlayState whenever the player status changes. Button taps reach the host through
 * ControllerEventListener, while seek bar and gesture callbacks are handed straight to the inner
 * widgets. The loading animator is built on the first Buffering state and is stopped when Playing
 * or Paused arrives, when the button hides, or when the view detaches.
 */
package com.garmetro.map.view.video;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.utils.AnimatorUtil;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.TextAwesome;

public class AliVideoPlayControllerView extends FrameLayout {

    /**
     * Stays null until the first Buffering state and is reused after that, so the stop calls
     * elsewhere may receive it while it is still null.
     */
    private ObjectAnimator loadingAnimator;
    private TextAwesome playStatusView;

    private TextAwesome orientationChangeButton;
    private TextView progressTextView;
    private TextView durationTextView;
    private SeekBar seekBar;

    private View maskView;
    private View bottomContainer;

    private AliVideoGestureView gestureView;

    public interface ControllerEventListener {
        void onPlayStatesBtnClicked();

        void onPlayStatesBtnShown();

        void onOrientationChangedClicked();
    }

    private ControllerEventListener eventListener;
    /**
     * Routes taps by view id to the host; taps that arrive before setEventListener has been called
     * are dropped.
     */
    private SingleClickListener clickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (eventListener == null) {
                return;
            }

            switch (v.getId()) {
                case R.id.taPlayStatus: {
                    eventListener.onPlayStatesBtnClicked();
                    break;
                }
                case R.id.taOrientationChangeBtn: {
                    eventListener.onOrientationChangedClicked();
                    break;
                }
            }
        }
    };

    public AliVideoPlayControllerView(Context context) {
        this(context, null);
    }

    public AliVideoPlayControllerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The layout must be inflated before intView looks up its children, and intView must run
     * before setAction attaches listeners to them.
     */
    public AliVideoPlayControllerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_video_play_controller_view, this);
        intView();
        setAction();
    }

    private void intView() {
        playStatusView = (TextAwesome) findViewById(R.id.taPlayStatus);
        orientationChangeButton = (TextAwesome) findViewById(R.id.taOrientationChangeBtn);
        progressTextView = (TextView) findViewById(R.id.tvProgress);
        durationTextView = (TextView) findViewById(R.id.tvDuration);
        seekBar = (SeekBar) findViewById(R.id.videoSeekBar);
        maskView = findViewById(R.id.mask);
        bottomContainer = findViewById(R.id.bottomContainer);
        gestureView = (AliVideoGestureView) findViewById(R.id.videoGestureView);

        // Sets the orientation icon from the current configuration at creation, because afterwards
        // it changes only when the host calls onOrientationChanged.
        Configuration configuration = getResources().getConfiguration();
        onOrientationChanged(configuration.orientation);
    }

    private void setAction() {
        playStatusView.setOnClickListener(clickListener);
        orientationChangeButton.setOnClickListener(clickListener);
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        seekBar.setOnSeekBarChangeListener(listener);
    }

    public void setEventListener(ControllerEventListener listener) {
        this.eventListener = listener;
    }

    public void setOnGestureListener(AliVideoGestureController.GestureListener callback) {
        gestureView.setOnGestureListener(callback);
    }

    public void enableGesture(boolean enable) {
        gestureView.enableGesture(enable);
    }

    /**
     * The duration is in milliseconds: the seek bar keeps the full value as its max, while the
     * label shows whole seconds, so 95500 is formatted as 95.
     */
    public void setSeekVideoDuration(int duration) {
        seekBar.setMax(duration);
        durationTextView.setText(CKUtil.formatSecondToString(duration / 1000));
    }

    /**
     * Progress and buffer must use the same millisecond scale as the max given to
     * setSeekVideoDuration.
     */
    public void refreshVideoSeekBarProgress(int progress, int buffer) {
        seekBar.setProgress(progress);
        seekBar.setSecondaryProgress(buffer);

        refreshVideoProgress(progress);
    }

    public void refreshVideoProgress(int progress) {
        progressTextView.setText(CKUtil.formatSecondToString(progress / 1000));
    }

    public void onOrientationChanged(int orientation) {
        // Landscape shows the pinch glyph, and any other orientation value, undefined included,
        // shows the enlarge glyph.
        orientationChangeButton.setText(orientation == Configuration.ORIENTATION_LANDSCAPE ? R.string.fa_custom_pinch : R.string.fa_custom_enlarge);
    }

    /**
     * The mask and the bottom bar are always shown or hidden together.
     */
    public void setMaskViewVisible(boolean show) {
        bottomContainer.setVisibility(show ? VISIBLE : GONE);
        maskView.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * Buffering shows a spinning loading glyph with no background, Playing shows the pause glyph
     * and Paused the play glyph, and both of these stop the spinner; any other status hides the
     * button whatever show says.
     */
    public void refreshPlayState(CKVideoPlayerView.PlayerStatus status, boolean show) {
        if (status == CKVideoPlayerView.PlayerStatus.Buffering) {
            playStatusView.setBackground(null);
            playStatusView.setText(R.string.fa_custom_loading);
            if (loadingAnimator == null)
                loadingAnimator = AnimatorUtil.getLoadingAnimator(playStatusView);
            AnimatorUtil.startAnimator(loadingAnimator);
            setPlayStateViewVisible(show);
        } else if(status == CKVideoPlayerView.PlayerStatus.Playing){
            playStatusView.setBackground(getResources().getDrawable(R.drawable.circle_black_30_bg));
            playStatusView.setText(R.string.fa_custom_pause_thin);
            AnimatorUtil.stopAnimator(loadingAnimator);
            setPlayStateViewVisible(show);
        } else if (status == CKVideoPlayerView.PlayerStatus.Paused) {
            playStatusView.setBackground(getResources().getDrawable(R.drawable.circle_black_30_bg));
            playStatusView.setText(R.string.fa_custom_play0);
            AnimatorUtil.stopAnimator(loadingAnimator);
            setPlayStateViewVisible(show);
        } else {
            setPlayStateViewVisible(false);
        }
    }

    /**
     * Each call with true notifies the listener, even if the button was already visible, and
     * hiding the button also stops the loading animation.
     */
    public void setPlayStateViewVisible(boolean visible) {
        if (visible) {
            playStatusView.setVisibility(VISIBLE);
            if (eventListener != null) {
                eventListener.onPlayStatesBtnShown();
            }
        } else {
            playStatusView.setVisibility(GONE);
            AnimatorUtil.stopAnimator(loadingAnimator);
        }
    }

    /**
     * Resets duration, buffer and progress to zero and turns gestures back on; it leaves the
     * play-state button and the listeners as they are.
     */
    public void release() {
        setSeekVideoDuration(0);
        seekBar.setSecondaryProgress(0);
        refreshVideoProgress(0);
        enableGesture(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the loading animation so it does not keep running after the view leaves the
        // window.
        AnimatorUtil.stopAnimator(loadingAnimator);
    }
}
