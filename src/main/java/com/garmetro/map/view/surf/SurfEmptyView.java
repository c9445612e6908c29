/*
 * A placeholder view that switches between loading, error and empty states and reports reload and
 * post-button taps to one listener. refreshView is the single entry point. For each state it sets
 * the visibility of the message block, its two icons and the post-empty panel, updates the text
 * and click handling, then re-centers the message block. One shared single-click listener serves
 * both the post button and the message block. The message block is hooked up only in the error
 * state without network. The spinning loading animator is created on the first LOADING and stopped
 * whenever another state is shown.
 */
package com.garmetro.map.view.surf;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.network.NetworkMonitor;
import com.garmetro.map.utils.AnimatorUtil;
import com.garmetro.map.utils.SingleClickListener;

public class SurfEmptyView extends LinearLayout {
    private ObjectAnimator loadingAnimator;

    private View contentContainer;
    private View topIcon;
    private View leftIcon;
    private TextView textView;
    private View postEmptyView;

    private EmptyViewListener listener;

    public SurfEmptyView(Context context) {
        this(context, null);
    }

    public SurfEmptyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SurfEmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_surf_empty_view, this);
        initView();
    }

    private void initView() {
        contentContainer = findViewById(R.id.emptyContentContainer);
        topIcon = findViewById(R.id.taTopIcon);
        leftIcon = findViewById(R.id.taLeftIcon);
        textView = findViewById(R.id.tvText);
        postEmptyView = findViewById(R.id.postEmptyView);

        findViewById(R.id.pushPostBnt).setOnClickListener(clickListener);
    }

    /**
     * Dispatches by view id. emptyContentContainer reaches this listener only while the error
     * state has set it as the container's click target.
     */
    private SingleClickListener clickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.emptyContentContainer: {
                    if (listener != null) {
                        listener.onEmptyViewReload();
                    }
                    break;
                }
                case R.id.pushPostBnt: {
                    if (listener != null) {
                        listener.onEmptyViewPushPostBntClicked();
                    }
                    break;
                }
            }
        }
    };

    public void setEventListener(EmptyViewListener listener) {
        this.listener = listener;
    }

    public void refreshView(Status status) {
        refreshView(status, false);
    }

    /**
     * The flag only affects EMPTY. When true, the post-empty panel is shown in place of the
     * message block.
     */
    public void refreshView(Status status, boolean showsPostEmptyPostEmpty) {
        switch (status) {
            // LOADING leaves the container's click listener as the previous state set it. Only
            // leftIcon spins here, while topIcon is hidden.
            case LOADING: {
                postEmptyView.setVisibility(GONE);
                contentContainer.setVisibility(VISIBLE);
                topIcon.setVisibility(GONE);
                leftIcon.setVisibility(VISIBLE);
                textView.setText(R.string.loading);
                startLoadingAnimator();
                break;
            }
            case ERROR: {
                stopLoadingAnimator();
                postEmptyView.setVisibility(GONE);
                contentContainer.setVisibility(VISIBLE);
                leftIcon.setVisibility(GONE);
                topIcon.setVisibility(VISIBLE);
                // With network available, the text asks to retry later and tapping the block does
                // nothing. Without network, it shows the network error, and a tap calls
                // onEmptyViewReload.
                textView.setText(NetworkMonitor.getInstance().isNetworkOK()
                                 ? R.string.not_has_data_request_later : R.string.network_error_msg);
                contentContainer.setOnClickListener(NetworkMonitor.getInstance().isNetworkOK()
                                                    ? null : clickListener);
                break;
            }
            case EMPTY: {
                stopLoadingAnimator();
                if (showsPostEmptyPostEmpty) {
                    postEmptyView.setVisibility(VISIBLE);
                    contentContainer.setVisibility(GONE);
                } else {
                    postEmptyView.setVisibility(GONE);
                    contentContainer.setVisibility(VISIBLE);
                    leftIcon.setVisibility(GONE);
                    topIcon.setVisibility(VISIBLE);
                    textView.setText(R.string.not_has_data_request_later);
                }
                // In the empty state the message block never reacts to taps, whichever panel is
                // shown.
                contentContainer.setOnClickListener(null);
                break;
            }
            default: {
                stopLoadingAnimator();
                postEmptyView.setVisibility(GONE);
                contentContainer.setVisibility(GONE);
                contentContainer.setOnClickListener(null);
                break;
            }
        }
        refreshEmptyViewParam();
    }

    private void startLoadingAnimator() {
        // The animator is bound to leftIcon on first use and reused for every later LOADING.
        if (loadingAnimator == null) {
            loadingAnimator = AnimatorUtil.getLoadingAnimator(leftIcon);
        }
        AnimatorUtil.startAnimator(loadingAnimator);
    }

    private void stopLoadingAnimator() {
        if (loadingAnimator == null) {
            return;
        }
        // Only a running animator is stopped. Before any LOADING there is no animator, and the
        // method has already returned.
        if (loadingAnimator.isRunning()) {
            AnimatorUtil.stopAnimator(loadingAnimator);
        }
    }

    private void refreshEmptyViewParam() {
        // The cast requires contentContainer's layout params to be FrameLayout params, which
        // follow from its parent in the inflated layout. Any other params type would throw
        // ClassCastException.
        FrameLayout.LayoutParams linearParams = (FrameLayout.LayoutParams) contentContainer.getLayoutParams();
        linearParams.gravity = Gravity.CENTER;
        contentContainer.setLayoutParams(linearParams);
    }

    public enum Status {
        LOADING,
        ERROR,
        EMPTY,
    }

    public interface EmptyViewListener {
        void onEmptyViewReload();
        void onEmptyViewPushPostBntClicked();
    }
}
