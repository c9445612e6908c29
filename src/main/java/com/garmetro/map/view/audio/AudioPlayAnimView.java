/*
 * An overlay that shows a frame animation while audio is preparing or playing and a still frame
 * otherwise. The constructor inflates the layout, gives the container a rounded tinted background
 * and takes the AnimationDrawable from the icon's background. setVisible reads the playback state
 * from AudioManager2 and routes to start, pause or hide.
 */
package com.garmetro.map.view.audio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garmetro.map.R;
import com.garmetro.map.manager.AudioManager2;
import com.garmetro.map.service.AudioState;

public class AudioPlayAnimView extends FrameLayout {

    private ViewGroup container;
    private AnimationDrawable animationDrawable;

    /**
     * Frame shown when paused or hidden; it is static, so changing it affects every instance.
     */
    public static int pausedFrame = 2;

    public AudioPlayAnimView(Context context) {
        this(context, null);
    }

    public AudioPlayAnimView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AudioPlayAnimView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AudioPlayAnimView);
        inflate(getContext(), R.layout.view_audio_play_anim, this);
        container = (ViewGroup) findViewById(R.id.audioPlayAnimContainer);
        // First attribute of the styleable, in pixels, used as the corner radius; it is 0 when not
        // set.
        int radius = (int) typedArray.getDimension(0, 0);
        int color = getResources().getColor(R.color.dark_jungle_green_50);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(radius);
        container.setBackground(shape);
        ImageView iconImageView = (ImageView) findViewById(R.id.iv_audio_play);
        // The cast requires the layout to give the icon an animation-list background.
        animationDrawable = (AnimationDrawable) iconImageView.getBackground();
        typedArray.recycle();
    }

    /**
     * 设置该View是否显示
     *
     * @param isShow 是否显示浮层
     */
    public void setVisible(boolean isShow) {
        if (isShow) {
            AudioState audioPlayState = AudioManager2.getInstance().getAudioState();
            if (audioPlayState == AudioState.Preparing || audioPlayState == AudioState.Playing) {
                startAnimation();
            } else {
                pauseAnimation();
            }
        } else {
            goneAnimation();
        }
    }

    private void startAnimation() {
        container.setVisibility(View.VISIBLE);
        // Stopping first lets start() begin the sequence again instead of doing nothing while it
        // is already running.
        if (animationDrawable.isRunning()) {
            animationDrawable.stop();
        }
        animationDrawable.start();
    }

    private void pauseAnimation() {
        container.setVisibility(View.VISIBLE);
        // The frame is chosen before stopping, so the paused icon always shows the same frame
        // whatever frame it stopped on.
        animationDrawable.selectDrawable(pausedFrame);
        if (animationDrawable.isRunning()) {
            animationDrawable.stop();
        }
    }

    private void goneAnimation() {
        container.setVisibility(View.GONE);
        // Resets to the paused frame even while hidden, so the next pause or show starts from the
        // same image.
        animationDrawable.selectDrawable(pausedFrame);
        if (animationDrawable.isRunning()) {
            animationDrawable.stop();
        }
    }
}
