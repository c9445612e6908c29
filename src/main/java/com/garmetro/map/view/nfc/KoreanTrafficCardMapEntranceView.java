/*
 * Map entrance button showing a single image. The constructor inflates the layout and immediately
 * loads a fixed default image, which a later setImageUrl call replaces.
 */
package com.garmetro.map.view.nfc;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.garmetro.map.R;
import com.garmetro.map.utils.FrescoManager;
import com.facebook.drawee.view.SimpleDraweeView;

public class KoreanTrafficCardMapEntranceView extends FrameLayout {
    private SimpleDraweeView entranceImageView;

    public KoreanTrafficCardMapEntranceView(Context context) {
        this(context, null);
    }

    public KoreanTrafficCardMapEntranceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KoreanTrafficCardMapEntranceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflate(getContext(), R.layout.view_korean_traffic_card_map_entrance, this);
        entranceImageView = (SimpleDraweeView) findViewById(R.id.ivTrafficCardImage);

        // Loading here gives the entrance an image even if no caller ever sets one.
        setImageUrl("http://static.app.example/image/tco/entry.png");
    }

    public void setImageUrl(String imageUrl) {
        // Both requested dimensions equal map_button_width, so the image is requested at the size
        // of a square map button.
        int entranceImageMaxSize = getResources().getDimensionPixelSize(R.dimen.map_button_width);
        FrescoManager.setImageUri(entranceImageView, imageUrl, entranceImageMaxSize, entranceImageMaxSize
                , null, null);
    }
}
