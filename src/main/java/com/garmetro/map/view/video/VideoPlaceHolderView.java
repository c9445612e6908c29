/*
 * A full-size placeholder shown over the video player that shows either a spinning loading icon or
 * an error message. setStatus switches between these states. Only network and other errors make
 * the reload area clickable, and those clicks are forwarded to ReloadListener. The placeholder's
 * height follows the orientation: a fixed dimension in portrait and the full parent height in
 * landscape. The height is set at construction and again each time the view becomes visible.
 * Hiding the view stops the loading animation.
 */
package com.garmetro.map.view.video;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.utils.AnimatorUtil;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.TextAwesome;

public class VideoPlaceHolderView extends FrameLayout {

    private ObjectAnimator loadingAnimator;
    private View reloadContainer;
    private View placeHolderView;

    private TextAwesome leftIcon;
    private TextAwesome   topIcon;
    private TextView      textView;
    private ReloadListener eventListener;

    private SingleClickListener clickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            if (eventListener == null) return;
            eventListener.onReloadClicked();
        }
    };

    public enum Status {
        /**
         * 加载中
         */
        LOADING,
        /**
         * 网络错误
         */
        NET_ERROR,
        /**
         * 视频不存在，点击不会重试
         */
        VIDEO_NOT_FOUND,
        /**
         * 其他错误
         */
        OTHER_ERROR,
    }

    public VideoPlaceHolderView(Context context) {
        this(context, null);
    }

    public VideoPlaceHolderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoPlaceHolderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_place_holder_view, this);
        leftIcon = findViewById(R.id.taLeftIcon);
        topIcon = findViewById(R.id.taTopIcon);
        textView = findViewById(R.id.tvText);
        reloadContainer = findViewById(R.id.reloadContainer);
        placeHolderView = findViewById(R.id.videoPlayerPlaceHolder);

        // Applies the current orientation once, so the height is right before any orientation
        // callback arrives.
        onOrientationChanged(getResources().getConfiguration().orientation);
    }

    /**
     * LOADING shows the left icon with its animation, white text and no click handler. Every other
     * status shows the top icon, stops the animation and uses grey text.
     */
    public void setStatus(Status status) {
        if (status == Status.LOADING) {
            topIcon.setVisibility(View.GONE);
            leftIcon.setVisibility(View.VISIBLE);
            // The animator is created lazily, the first time LOADING is set, and reused
            // afterwards. Until then loadingAnimator is null when it is passed to stopAnimator.
            if (loadingAnimator == null) {
                loadingAnimator = AnimatorUtil.getLoadingAnimator(leftIcon);
            }
            AnimatorUtil.startAnimator(loadingAnimator);
            reloadContainer.setOnClickListener(null);
            textView.setTextColor(Color.WHITE);
            textView.setText(R.string.loading);
        } else {
            topIcon.setVisibility(VISIBLE);
            leftIcon.setVisibility(View.GONE);
            AnimatorUtil.stopAnimator(loadingAnimator);
            // Only network and other errors can be retried. VIDEO_NOT_FOUND leaves the container
            // without a click listener.
            reloadContainer.setOnClickListener((status == Status.NET_ERROR || status == Status.OTHER_ERROR) ? clickListener : null);
            textView.setTextColor(getResources().getColor(R.color.manatee));
            // VIDEO_NOT_FOUND sets no text here, so its message comes from setText or stays from
            // before.
            if (status == Status.NET_ERROR) {
                textView.setText(R.string.network_error_msg);
            }

            if (status == Status.OTHER_ERROR) {
                textView.setText(R.string.request_fail_msg);
            }
        }
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setEventListener(ReloadListener listener) {
        this.eventListener = listener;
    }

    public void onOrientationChanged(int orientation) {
        // The cast requires placeholderView's parent to be a LinearLayout. Orientation values
        // other than portrait and landscape leave the height unchanged.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) placeHolderView.getLayoutParams();
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutParams.height = getResources().getDimensionPixelOffset(R.dimen.video_player_view_holder_height);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutParams.height = LayoutParams.MATCH_PARENT;
        }
        placeHolderView.setLayoutParams(layoutParams);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The layout is refreshed each time the view becomes visible, because orientation may have
        // changed while it was hidden.
        if (visibility == VISIBLE) {
            onOrientationChanged(getResources().getConfiguration().orientation);
        } else {
            AnimatorUtil.stopAnimator(loadingAnimator);
        }
    }

    public interface ReloadListener {
        void onReloadClicked();
    }
}
