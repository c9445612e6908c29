/*
 * Shows a small text panel that can switch into a loading state. setLoading(true) shows the
 * spinning icon, starts its animator, shows the mask and draws white 12dp text. setLoading(false)
 * stops the animator, hides the icon and mask and draws light gray 14dp text, while setText sets
 * the message on its own.
 */
package com.garmetro.map.view.post;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.utils.AnimatorUtil;

public class PostHudView extends FrameLayout {
    private View maskView;
    private View iconView;
    private TextView textView;

    /**
     * Created on first start, reused by later starts, and dropped on stop.
     */
    private ObjectAnimator loadingAnimator;

    public PostHudView(Context context) {
        this(context, null);
    }

    public PostHudView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PostHudView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_post_hud_layout, this);
        maskView = findViewById(R.id.mask);
        iconView = findViewById(R.id.taIcon);
        iconView = findViewById(R.id.taIcon);
        textView = findViewById(R.id.tvText);
    }

    public void setMaskVisible(boolean visible) {
        maskView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setLoading(boolean isLoading) {
        if (isLoading) {
            iconView.setVisibility(VISIBLE);
            startLoadingAnimator();
        } else {
            stopLoadingAnimator();
        }
        this.setMaskVisible(isLoading);
        this.setTextColor(this.getResources().getColor(isLoading ? R.color.white : R.color.light_gray));
        this.setTextSize(isLoading ? 12 : 14);
    }

    private void stopLoadingAnimator() {
        // Clearing the field after stopping makes the next start build a fresh animator for the
        // icon.
        if (loadingAnimator != null) {
            AnimatorUtil.stopAnimator(loadingAnimator);
            loadingAnimator = null;
        }
        iconView.setVisibility(GONE);
    }

    private void startLoadingAnimator() {
        if (loadingAnimator == null) {
            loadingAnimator = AnimatorUtil.getLoadingAnimator(iconView, 1500);
        }
        AnimatorUtil.startAnimator(loadingAnimator);
    }

    public void setText(String strText) {
        textView.setText(strText);
    }

    private void setTextColor(int color) {
        textView.setTextColor(color);
    }

    private void setTextSize(int size) {
        // Sizes are set in dip units, so the 12 and 14 given by setLoading scale with screen
        // density.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }
}
