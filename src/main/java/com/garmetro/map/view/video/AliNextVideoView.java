package com.garmetro.map.view.video;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.garmetro.map.R;
import com.garmetro.map.entity.video.VideoIntroEntity;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.FrescoManager;

/**
 * Shown when a video ends: replay it, or play the recommended next video (its cover and title).
 */
public class AliNextVideoView extends FrameLayout implements View.OnClickListener {

    public interface PlayEventListener {
        void onReplayClicked();

        void onPlayNextClicked();
    }

    private final View nextContainer;
    private final SimpleDraweeView coverView;
    private final TextView titleView;
    private PlayEventListener eventListener;
    private double displayAr;

    public AliNextVideoView(Context context) {
        this(context, null);
    }

    public AliNextVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_video_next, this);
        nextContainer = findViewById(R.id.nextContainer);
        coverView = findViewById(R.id.sdvNextCover);
        titleView = findViewById(R.id.tvNextTitle);
        findViewById(R.id.replayButton).setOnClickListener(this);
        nextContainer.setOnClickListener(this);
    }

    public void setEventListener(PlayEventListener listener) {
        this.eventListener = listener;
    }

    /** No next video hides the next entry and leaves only replay. */
    public void setData(VideoIntroEntity nextVideo, double displayAr) {
        this.displayAr = displayAr;
        if (nextVideo == null) {
            nextContainer.setVisibility(GONE);
            return;
        }
        nextContainer.setVisibility(VISIBLE);
        titleView.setText(nextVideo.title);
        // Fresco's resize needs a size: half the screen wide, shaped like the video.
        int width = CKUtil.getScreenWidth(getContext()) / 2;
        FrescoManager.setImageUri(coverView, nextVideo.url, width, displayAr > 0 ? (int) (width / displayAr) : width, null);
    }

    /** The cover keeps the video's shape: its height follows the width in landscape. */
    public void onOrientationChanged(int orientation) {
        if (displayAr <= 0) {
            return;
        }
        int width = coverView.getLayoutParams().width;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && width > 0) {
            coverView.getLayoutParams().height = (int) (width / displayAr);
            coverView.requestLayout();
        }
    }

    @Override
    public void onClick(View v) {
        if (eventListener == null) {
            return;
        }
        if (v.getId() == R.id.replayButton) {
            eventListener.onReplayClicked();
        } else {
            eventListener.onPlayNextClicked();
        }
    }
}
