/*
 * Placeholder for a list that shows a loading, network-error or other-error state. setMode records
 * the mode and reconfigures the icons and message. LOADING spins the left icon, and each error
 * mode hides it, stops the spinner, and shows a top icon with a message. The spinner animator is
 * created on the first LOADING and reused. It is also stopped whenever this view itself becomes
 * GONE, so hiding the view from outside does not leave the animation running.
 */
package com.garmetro.map.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.utils.AnimatorUtil;

public class ListViewGeneralEmptyView extends FrameLayout {

    private View emptyContainer;
    private View emptyContentContainer;
    private TextAwesome topIcon;
    private TextAwesome leftIcon;
    private TextView textView;
    private ObjectAnimator loadingAnimator;

    /**
     * Last value passed to setMode; null until setMode is first called.
     */
    private Mode mode;

    public ListViewGeneralEmptyView(Context context) {
        this(context, null);
    }

    public ListViewGeneralEmptyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListViewGeneralEmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.layout_images_staggered_empty, this);
        initEmptyView();
    }

    private void initEmptyView() {
        emptyContainer = findViewById(R.id.emptyContainer);
        emptyContentContainer = findViewById(R.id.emptyContentContainer);
        topIcon = findViewById(R.id.taTopIcon);
        leftIcon = findViewById(R.id.taLeftIcon);
        textView = findViewById(R.id.tvText);
    }

    public void setMode(Mode mode) {
        this.mode = mode;
        // LOADING hides the top icon without resetting its text, and each error mode sets that
        // text again before showing the icon.
        switch (mode) {
            case LOADING:
                emptyContainer.setVisibility(VISIBLE);
                topIcon.setVisibility(GONE);
                leftIcon.setVisibility(VISIBLE);
                textView.setText(R.string.loading);
                startLoadingAnimation();
                break;
            case NET_ERROR:
                stopLoadingAnimation();
                emptyContainer.setVisibility(VISIBLE);
                leftIcon.setVisibility(GONE);
                topIcon.setText(R.string.fa_custom_refresh);
                topIcon.setVisibility(VISIBLE);
                textView.setText(R.string.network_error_msg);
                break;
            case OTHER_ERROR:
                stopLoadingAnimation();
                emptyContainer.setVisibility(VISIBLE);
                leftIcon.setVisibility(GONE);
                topIcon.setText(R.string.fa_custom_unknown);
                topIcon.setVisibility(VISIBLE);
                textView.setText(R.string.request_fail_msg);
                break;
            default:
                stopLoadingAnimation();
                emptyContainer.setVisibility(GONE);
                break;
        }
    }

    /**
     * LayoutParams here resolves to FrameLayout.LayoutParams because this class extends
     * FrameLayout. The gravity, e.g. Gravity.TOP, positions the content block inside the empty
     * container.
     */
    public void setContentGravity(int gravity) {
        LayoutParams layoutParams = (LayoutParams) emptyContentContainer.getLayoutParams();
        layoutParams.gravity = gravity;
        emptyContentContainer.setLayoutParams(layoutParams);
    }

    public Mode getMode() {
        return mode;
    }

    private void startLoadingAnimation() {
        if (loadingAnimator == null) {
            loadingAnimator = AnimatorUtil.getLoadingAnimator(leftIcon);
        }
        AnimatorUtil.startAnimator(loadingAnimator);
    }

    /**
     * Returns early when no animator exists yet or it is not running, so every non-loading mode
     * can call this even if LOADING never happened.
     */
    private void stopLoadingAnimation() {
        if (loadingAnimator == null) {
            return;
        }
        if (!loadingAnimator.isRunning()) {
            return;
        }
        AnimatorUtil.stopAnimator(loadingAnimator);
    }

    /**
     * The callback also fires when an ancestor changes visibility, so the check reacts only to
     * this view itself becoming GONE; INVISIBLE keeps the animation running.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (changedView == this && visibility == GONE) {
            stopLoadingAnimation();
        }
    }

    public enum Mode {
        LOADING,
        NET_ERROR,
        OTHER_ERROR
    }
}
