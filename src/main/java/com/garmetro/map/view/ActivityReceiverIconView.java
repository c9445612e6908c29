package com.garmetro.map.view;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;
import com.garmetro.map.utils.FrescoManager;

/**
 * Avatar of a user who received the activity's prize.
 */
public class ActivityReceiverIconView extends SimpleDraweeView {

    public ActivityReceiverIconView(Context context) {
        super(context);
    }

    public ActivityReceiverIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUrl(String url, int width, int height) {
        FrescoManager.setImageUri(this, url, width, height, null);
    }
}
