/*
 * Draws a round avatar with a coloured ring and an optional verification badge. setImageUrl loads
 * the avatar inside a stroke-wide padding and picks the ring colour and badge from vType. Values
 * 10 and 20 get their own ring colours and a badge whose URL is built from the vType; any other
 * value gets a grey ring and no badge.
 */
package com.garmetro.map.view.post;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.garmetro.map.R;
import com.garmetro.map.utils.FrescoManager;
import com.facebook.drawee.view.SimpleDraweeView;

public class PostUserIconView extends FrameLayout {

    public PostUserIconView(Context context) {
        this(context, null);
    }

    public PostUserIconView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PostUserIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_post_user_icon_view, this);
    }

    public void setImageUrl(String url, int vType, int avatarSize, int strokeWidth, int vTypeIconSize) {
        // Children are looked up on every call instead of being cached in fields.
        SimpleDraweeView userIcon = findViewById(R.id.userIcon);
        // Padding of strokeWidth on every side leaves a band of the background visible around the
        // image, which forms the ring. The caller sizes this view to avatarSize plus twice
        // strokeWidth, so the image keeps avatarSize.
        userIcon.setPadding(strokeWidth, strokeWidth, strokeWidth, strokeWidth);
        FrescoManager.setImageUri(userIcon, url, avatarSize, avatarSize, null);

        SimpleDraweeView ivVTips = findViewById(R.id.ivVTips);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ivVTips.getLayoutParams();

        switch (vType) {
            case 10: {
                userIcon.setBackgroundResource(R.drawable.circle_color_ffe9a3_bg);
                layoutParams.width = vTypeIconSize;
                layoutParams.height = vTypeIconSize;
                ivVTips.setLayoutParams(layoutParams);
                // The badge URL is the post_user_v_url string formatted with the vType as text,
                // for example "10".
                FrescoManager.setImageUri(ivVTips, getResources().getString(R.string.post_user_v_url, String.valueOf(vType)), vTypeIconSize, vTypeIconSize, null);
                ivVTips.setVisibility(VISIBLE);
                break;
            }
            case 20: {
                userIcon.setBackgroundResource(R.drawable.circle_color_d2f0ec_bg);
                layoutParams.width = vTypeIconSize;
                layoutParams.height = vTypeIconSize;
                ivVTips.setLayoutParams(layoutParams);
                FrescoManager.setImageUri(ivVTips, getResources().getString(R.string.post_user_v_url, String.valueOf(vType)), vTypeIconSize, vTypeIconSize, null);
                ivVTips.setVisibility(VISIBLE);
                break;
            }
            default: {
                userIcon.setBackgroundResource(R.drawable.circle_platinum_e5e5e5_bg);
                // The default case only hides the badge and leaves its layout size as a previous
                // call set it.
                ivVTips.setVisibility(GONE);
                break;
            }
        }
    }

}
