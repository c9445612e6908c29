/*
 * Shows the current audio set's name, item count and cover image, an AudioSeekBar, and a banner
 * whose three links report through SeekBarViewListener. Every refreshView call reads all data from
 * AudioManager2 again; AudioPlayView calls it on each poll tick. The seek bar change listener is
 * handed on to the inner bar. Banner visibility changes fade the container in or out and notify
 * the listener.
 */
package com.garmetro.map.view.audio;

import android.content.Context;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.audio.AudioSetEntity;
import com.garmetro.map.manager.AudioManager2;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.SingleClickListener;
import com.facebook.drawee.view.SimpleDraweeView;

public class AudioSeekBarView extends FrameLayout {
    public static final String TAG = "AudioSeekBarView";

    private SeekBarViewListener eventListener;

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener;

    private SimpleDraweeView coverImage;
    private TextView audioSetNameView;
    private TextView audioNumView;
    private AudioSeekBar seekBar;

    private View mjBannerContainer;
    private View mjLinkView;

    /**
     * Cover height is the screen width divided by this ratio; a 1080-pixel screen gives (int)(1080
     * / 1.42) = 760.
     */
    private final double aspectRatio = 1.42;

    public interface SeekBarViewListener{
        void onOpenMjBannerViewClicked(View view);
        void onCloseMjBannerViewClicked(View view);
        void onDownLoadMjClicked(View view);
        void onMjBannerVisibleChanged(boolean visible);
    }

    public AudioSeekBarView(@NonNull Context context) {
        this(context, null);
    }

    public AudioSeekBarView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AudioSeekBarView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.view_audio_seek_bar_view, this);

        coverImage = findViewById(R.id.iv);
        audioSetNameView = findViewById(R.id.tv_audio_set_name);
        audioNumView = findViewById(R.id.tv_audio_num);

        mjBannerContainer = findViewById(R.id.mjBannerContainer);
        mjLinkView = findViewById(R.id.tv_mj_link);
        mjLinkView.setOnClickListener(singleClickListener);
        findViewById(R.id.taMjBannerClose).setOnClickListener(singleClickListener);
        findViewById(R.id.tv_mjtt_download_app).setOnClickListener(singleClickListener);

        seekBar = findViewById(R.id.seek_bar);
        if(seekBarChangeListener != null) {
            seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        }
        // Fills the views from whatever playlist AudioManager2 holds at construction time.
        refreshView();
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener l){
        seekBarChangeListener = l;
        if(seekBar != null) {
            seekBar.setOnSeekBarChangeListener(l);
        }
    }

    public void setOnEventListener(@NonNull SeekBarViewListener listener){
        eventListener = listener;
    }

    public void refreshView() {
        AudioManager2.Playlist audioList = AudioManager2.getInstance().getPlaylist();
        // With no playlist, every view, the seek bar included, keeps its previous contents.
        if(audioList != null) {
            AudioSetEntity audioSet = audioList.getAudioSet();
            audioSetNameView.setText(audioSet.name);
            // The count is turned into a string and passed into the set_audio_num format resource.
            audioNumView.setText(getResources().getString(R.string.set_audio_num, ""+audioSet.audio.size()));

            int width = CKUtil.getScreenWidth(getContext());
            int height = (int) (width / aspectRatio);
            CKUtil.setImageUri(coverImage, audioList.getCurrentAudio().big_image, width, height);

            refreshSeekBar();
        }
    }

    synchronized public void refreshSeekBar(){
        if (seekBar != null) {
            // A negative duration is clamped to a max of 0, so an unknown length gives an empty
            // range rather than a negative one.
            seekBar.setMax(AudioManager2.getInstance().getCurrentAudioDuration() < 0 ? 0 : AudioManager2.getInstance().getCurrentAudioDuration());
            seekBar.setProgress(AudioManager2.getInstance().getCurrentAudioPlayPosition());
            // The secondary progress draws the buffered part behind the play position.
            seekBar.setSecondaryProgress(AudioManager2.getInstance().getCurrentBufferingPosition());
        }
    }

    public void setMjBannerVisible(boolean  visible){
        // Acts only when the request differs from the current visibility, so repeating the same
        // value neither restarts a fade nor notifies again. During a fade-out the container still
        // reads VISIBLE until the animation ends.
        if(visible != (mjBannerContainer.getVisibility() == VISIBLE)) {
            if(visible) {
                AlphaAnimation alphaInAnimation = new AlphaAnimation(0, 1);
                alphaInAnimation.setDuration(800);
                mjBannerContainer.startAnimation(alphaInAnimation);
                // Made visible at once so the fade-in can be seen; hiding instead waits for
                // onAnimationEnd so that the fade-out stays on screen.
                mjBannerContainer.setVisibility(VISIBLE);
            } else {
                AlphaAnimation alphaOutAnimation = new AlphaAnimation(1, 0);
                alphaOutAnimation.setDuration(800);
                alphaOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mjBannerContainer.setVisibility(GONE);

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                mjBannerContainer.startAnimation(alphaOutAnimation);
            }
            if(eventListener != null){
                // The listener hears of the change when the fade starts, not when it ends.
                eventListener.onMjBannerVisibleChanged(visible);
            }
        }
    }

    SingleClickListener singleClickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            // The three banner views share this listener and are told apart by id; any other id is
            // ignored.
            switch (view.getId()) {
                case R.id.taMjBannerClose: {
                    if (eventListener != null) {
                        eventListener.onCloseMjBannerViewClicked(view);
                    }
                }
                break;
                case R.id.tv_mjtt_download_app: {
                    if (eventListener != null) {
                        eventListener.onDownLoadMjClicked(view);
                    }
                }
                break;
                case R.id.tv_mj_link: {
                    if (eventListener != null) {
                        eventListener.onOpenMjBannerViewClicked(view);
                    }
                }
                break;
                default:
                    break;
            }
        }
    };
}
