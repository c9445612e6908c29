/*
 * Drives a list footer that shows either a "no more" image or a text row with an optional spinning
 * icon. The spinner animator is created on the first loading request and reused afterwards. The
 * click listener stored by setOnSingleClickListener is attached to the root view only when
 * showText is called with clicks enabled, so the listener must be set before that call.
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
import com.garmetro.map.utils.SingleClickListener;

public class ListFooterView extends FrameLayout {

    private View footerRootView;
    private View textContainer;
    private View leftIcon;
    private TextView textView;
    private View noMoreImg;
    private ObjectAnimator loadingAnimator;

    /**
     * Held here and attached only by showText(..., true); setting it later does not reach a footer
     * that is already showing.
     */
    private SingleClickListener clickListener;

    public ListFooterView(Context context) {
        this(context, null);
    }

    public ListFooterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListFooterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.list_footer_view, this);
        footerRootView = findViewById(R.id.footerRootView);
        textContainer = findViewById(R.id.textContainer);
        leftIcon = findViewById(R.id.taLeftIcon);
        textView = findViewById(R.id.tvText);
        noMoreImg = findViewById(R.id.noMoreImg);
    }

    public void setOnSingleClickListener(SingleClickListener listener) {
        clickListener = listener;
    }

    public void showNoMoreView() {
        noMoreImg.setVisibility(VISIBLE);
        textContainer.setVisibility(GONE);

        // loadingAnimator may still be null if loading was never requested, and it is passed to
        // AnimatorUtil as it is.
        AnimatorUtil.stopAnimator(loadingAnimator);
    }

    /**
     * stringRes is a string resource id. The animator is created once on the first loading request
     * and restarted on later ones.
     */
    public void showText(boolean showLoading, int stringRes, boolean enableClick) {
        textContainer.setVisibility(VISIBLE);
        noMoreImg.setVisibility(GONE);
        textView.setText(stringRes);

        if (showLoading) {
            if (loadingAnimator == null) {
                loadingAnimator = AnimatorUtil.getLoadingAnimator(leftIcon);
            }
            AnimatorUtil.startAnimator(loadingAnimator);
        } else {
            AnimatorUtil.stopAnimator(loadingAnimator);
        }
        leftIcon.setVisibility(showLoading ? VISIBLE : GONE);

        // With enableClick false the root listener is replaced with null, so taps do nothing until
        // a later showText enables them again.
        footerRootView.setOnClickListener(enableClick ? clickListener : null);

    }

}
