/*
 * Abstract base for main content panels whose container slides vertically between positions.
 * setViewStatus stores the new status before calling the subclass hook, so onViewStatusChanged can
 * read viewStatus. refreshContainerView moves the subclass's container along translationY through
 * one reused animator.
 */
package com.garmetro.map.view.main;

import android.animation.ObjectAnimator;
import android.content.Context;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.garmetro.map.constants.MainContentViewStatus;
import com.garmetro.map.utils.CKUtil;

abstract public class MainContentBaseView extends FrameLayout {

    protected MainContentViewStatus viewStatus;
    protected static final int      topOffset       = 0;
    /**
     * Pixel scroll distance from 1000dp, which subclasses use to decide when to show a
     * scroll-to-top control.
     */
    protected static final int      scrollThreshold = CKUtil.dip2px(1000);
    private ObjectAnimator   translationAnimator;

    public MainContentBaseView(@NonNull Context context) {
        this(context, null);
    }

    public MainContentBaseView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainContentBaseView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public final void setViewStatus(MainContentViewStatus viewStatus) {
        this.viewStatus = viewStatus;
        onViewStatusChanged();
    }

    protected int getTopHeight() {
        // Takes the larger of the view height and the screen height. Before layout, when the
        // height is 0, it still yields the screen height, so a container placed there starts below
        // the visible area.
        return Math.max(this.getHeight(), CKUtil.getDisplayScreenHeight(getContext()));
    }

    abstract public void refreshView();

    abstract public View getContainerView();

    abstract public void onHeightChanged();

    abstract protected void onViewStatusChanged();

    abstract public void scrollToTop();

    protected void refreshContainerView(int fromValue, int toValue) {
        if (this.translationAnimator == null) {
            // Created lazily on the first call because the target comes from the subclass's
            // getContainerView, which must already return the container. The 0 to 0 values are
            // replaced before every start.
            this.translationAnimator = ObjectAnimator.ofFloat(this.getContainerView(), "translationY", 0, 0);
            // Zero duration makes each move an immediate jump rather than a visible animation.
            this.translationAnimator.setDuration(0);
        }

        // Cancelling first stops any run in progress, so the new from and to values are not mixed
        // with an old run.
        this.translationAnimator.cancel();
        this.translationAnimator.setFloatValues(fromValue, toValue);
        this.translationAnimator.start();
    }

}
