/*
 * A small three-frame play indicator whose frames are drawn from icon glyphs sized by a layout
 * attribute. The AnimationDrawable is built lazily by the first start or pause, not in the
 * constructor, and set as the image view's background. refreshAnimation picks hide, start or pause
 * from the playlist and playback state in AudioManager2, and the three actions can also be called
 * directly.
 */
package com.garmetro.map.view.audio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garmetro.map.R;
import com.garmetro.map.manager.AudioManager2;
import com.garmetro.map.service.AudioState;
import com.garmetro.map.utils.CKUtil;

public class AudioPlayTextAnimationView extends FrameLayout {

    private ImageView imageView;
    private ViewGroup container;
    private AnimationDrawable animationDrawable;

    /**
     * Pixel size from the first attribute of the styleable, used for width, height and glyph size
     * of every frame; it is 0 when not set.
     */
    private int iconSize;

    public AudioPlayTextAnimationView(Context context) {
        this(context, null);
    }

    public AudioPlayTextAnimationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AudioPlayTextAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AudioPlayTextAnimationView);
        inflate(getContext(), R.layout.view_audio_play_text_animition, this);
        container = (ViewGroup) findViewById(R.id.audioPlayAnimContainer);

        iconSize = (int) typedArray.getDimension(0, 0);
        imageView = (ImageView) findViewById(R.id.iv_audio_play);

        typedArray.recycle();
    }

    /**
     * 刷新界面的UI展示
     */
    public void refreshAnimation() {
        AudioManager2.Playlist playlist = AudioManager2.getInstance().getPlaylist();
        // With no playlist the indicator is hidden; after that, Preparing and Playing start it and
        // every other state pauses it.
        if (playlist == null) {
            goneAnimation();
        } else {
            AudioState playState = AudioManager2.getInstance().getAudioState();
            if (playState == AudioState.Preparing || playState == AudioState.Playing) {
                startAnimation();
            } else {
                pauseAnimation();
            }
        }
    }

    /**
     * Three frames of 166 ms each, so one cycle lasts 498 ms; the drawable is set as the
     * background and stays there for later calls.
     */
    private void createAnimationDrawableAndAdd() {
        animationDrawable = new AnimationDrawable();
        Drawable first = CKUtil.getDrawableByText(R.string.fa_custom_play1, iconSize, iconSize, iconSize, -1);
        animationDrawable.addFrame(first, 166);
        Drawable second = CKUtil.getDrawableByText(R.string.fa_custom_play2, iconSize, iconSize, iconSize, -1);
        animationDrawable.addFrame(second, 166);
        Drawable third = CKUtil.getDrawableByText(R.string.fa_custom_play3, iconSize, iconSize, iconSize, -1);
        animationDrawable.addFrame(third, 166);
        imageView.setBackground(animationDrawable);
    }

    public void startAnimation() {
        container.setVisibility(View.VISIBLE);
        if (animationDrawable == null) {
            createAnimationDrawableAndAdd();
        }
        // stop() before start() makes the sequence begin again even when it is already running.
        animationDrawable.stop();
        animationDrawable.start();
    }

    public void pauseAnimation() {
        container.setVisibility(View.VISIBLE);
        // A first pause builds the frames but never starts them, so the indicator shows a still
        // first frame.
        if (animationDrawable == null) {
            createAnimationDrawableAndAdd();
        } else {
            if (animationDrawable.isRunning()) {
                animationDrawable.stop();
            }
        }
    }

    /**
     * Does not build the drawable, so hiding before any start or pause leaves animationDrawable
     * null.
     */
    public void goneAnimation() {
        container.setVisibility(View.GONE);
        if (animationDrawable != null && animationDrawable.isRunning()) {
            animationDrawable.stop();
        }
    }

}
