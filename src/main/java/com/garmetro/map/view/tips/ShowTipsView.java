package com.garmetro.map.view.tips;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A tips bubble shown over the activity's content just below an anchor view: the given layout on
 * a rounded background of the given colour. margin moves it down from the anchor (negative pulls
 * it up), corner is the background's corner radius.
 */
public class ShowTipsView extends FrameLayout {
    private final View anchor;
    private final int margin;

    private ShowTipsView(Context context, View anchor, int bgColor, int layoutRes, int margin, int corner) {
        super(context);
        this.anchor = anchor;
        this.margin = margin;
        GradientDrawable background = new GradientDrawable();
        background.setColor(bgColor);
        background.setCornerRadius(corner);
        setBackground(background);
        LayoutInflater.from(context).inflate(layoutRes, this, true);
    }

    public static ShowTipsView create(Context context, View anchor, int bgColor, int layoutRes, int margin, int corner) {
        return new ShowTipsView(context, anchor, bgColor, layoutRes, margin, corner);
    }

    public void show(Activity activity) {
        if (activity == null || getParent() != null) return;
        ViewGroup content = activity.findViewById(android.R.id.content);
        int[] anchorPos = new int[2];
        int[] contentPos = new int[2];
        anchor.getLocationInWindow(anchorPos);
        content.getLocationInWindow(contentPos);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = anchorPos[0] - contentPos[0];
        params.topMargin = anchorPos[1] - contentPos[1] + anchor.getHeight() + margin;
        content.addView(this, params);
    }

    public void dismiss(Activity activity) {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }
}
