/*
 * Loading header whose spinning icon runs while the view has been set VISIBLE through
 * setVisibility and stops for any other value; the animator is created on first use and then
 * reused.
 */
package com.garmetro.map.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.garmetro.map.R;
import com.garmetro.map.utils.AnimatorUtil;

public class ListLoadingHeaderView extends FrameLayout {

    private TextAwesome loadingIcon;
    private ObjectAnimator loadingAnimator;

    public ListLoadingHeaderView(Context context) {
        this(context, null);
    }

    public ListLoadingHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListLoadingHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_list_loading_header, this);
        loadingIcon = findViewById(R.id.loadingIcon);
    }

    /**
     * Follows only the value passed here, not whether the view is actually on screen; INVISIBLE
     * and GONE both stop the animation.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            if (loadingAnimator == null && loadingIcon != null) {
                loadingAnimator = AnimatorUtil.getLoadingAnimator(loadingIcon);
            }
            AnimatorUtil.startAnimator(loadingAnimator);
        } else {
            AnimatorUtil.stopAnimator(loadingAnimator);
        }
    }

}
