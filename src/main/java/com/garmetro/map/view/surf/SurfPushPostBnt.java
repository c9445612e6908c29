/*
 * A post button that shows a draft marker while PostDraftManager reports a saved draft. The marker
 * is refreshed on construction and on each attach. The view subscribes to the PostDraftNumChanged
 * event while attached and unsubscribes on detach, so draft changes update the marker only while
 * the view is in a window.
 */
package com.garmetro.map.view.surf;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.garmetro.map.R;
import com.garmetro.map.manager.config.PostDraftManager;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.facebook.drawee.view.SimpleDraweeView;

public class SurfPushPostBnt extends FrameLayout implements EventObserver {
    private SimpleDraweeView draftIcon;

    public SurfPushPostBnt(Context context) {
        this(context, null);
    }

    public SurfPushPostBnt(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SurfPushPostBnt(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_surf_push_post_bnt, this);
        draftIcon = findViewById(R.id.ivHasPostDraft);

        refreshHasPostDraftView();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventPublisher.removeObserver(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Refreshing before subscribing picks up any draft changes made while detached, when no
        // events were delivered.
        refreshHasPostDraftView();
        EventPublisher.addObserver(this, "PostDraftNumChanged");
    }

    public void refreshHasPostDraftView() {
        // Returns early if the inflated layout has no view with the ivHasPostDraft id.
        if (draftIcon == null) {
            return;
        }
        boolean hasDraft = PostDraftManager.getInstance().hasDraft();
        draftIcon.setVisibility(hasDraft ? VISIBLE : GONE);
    }

    @Override
    public void onObserverEvent(String eventName, Object ob) {
        switch (eventName) {
            case "PostDraftNumChanged": {
                refreshHasPostDraftView();
                break;
            }
        }
    }
}
