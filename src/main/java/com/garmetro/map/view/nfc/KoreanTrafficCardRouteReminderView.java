/*
 * Reminder card on a route offering a traffic card, made of an image and two buttons. The
 * constructor sizes the image from the screen width and keeps that size in final fields, so
 * setImageUrl requests the image at its displayed size. Both buttons route through one
 * single-click listener to RouteReminderListener, and clicks are ignored until setEventListener
 * supplies one.
 */
package com.garmetro.map.view.nfc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.garmetro.map.R;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.FrescoManager;
import com.garmetro.map.utils.SingleClickListener;
import com.facebook.drawee.view.SimpleDraweeView;

public class KoreanTrafficCardRouteReminderView extends FrameLayout {
    private RouteReminderListener listener;

    private SimpleDraweeView imageView;
    /**
     * Fixed once in the constructor from the screen width at that moment.
     */
    private final int cardWidth;
    private final int cardHeight;

    public KoreanTrafficCardRouteReminderView(Context context) {
        this(context, null);
    }

    public KoreanTrafficCardRouteReminderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KoreanTrafficCardRouteReminderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflate(getContext(), R.layout.view_korean_traffic_card_route_reminder, this);

        findViewById(R.id.tvGetIt).setOnClickListener(singleClickListener);
        findViewById(R.id.tvGetTrafficCard).setOnClickListener(singleClickListener);

        imageView = (SimpleDraweeView) findViewById(R.id.ivImage);
        // The cast requires the image's parent in this layout to be a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        double screenWidth = CKUtil.getScreenWidth(getContext());
        double imageWidthRate = 0.75;
        // Width is 75% of the screen, and height keeps a 281:177 ratio. For example, a 1080 px
        // screen gives width 810 and height (int)(810 / 281.0 * 177) = 510.
        cardWidth = (int) (screenWidth * imageWidthRate);
        cardHeight = (int) (cardWidth / 281.0 * 177);
        layoutParams.width = cardWidth;
        layoutParams.height = cardHeight;
        imageView.setLayoutParams(layoutParams);
    }

    public void setEventListener(RouteReminderListener listener) {
        this.listener = listener;
    }

    public void setImageUrl(String imageUrl) {
        // The image is requested at the card size computed in the constructor, along with the
        // icon_default_257_110 drawable.
        FrescoManager.setImageUri(imageView, imageUrl, cardWidth, cardHeight, getResources().getDrawable(R.drawable.icon_default_257_110), null);
    }

    /**
     * This field initializer runs before the constructor body, so the listener already exists when
     * the buttons receive it.
     */
    private SingleClickListener singleClickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.tvGetIt:
                    // Each case checks for null on its own, so a click before setEventListener
                    // does nothing.
                    if (listener != null) {
                        listener.geiIt();
                    }
                    break;

                case R.id.tvGetTrafficCard:
                    if (listener != null) {
                        listener.openTrafficCard();
                    }
                    break;

            }
        }
    };

    /**
     * geiIt is called for tvGetIt and openTrafficCard for tvGetTrafficCard.
     */
    public interface RouteReminderListener {
        void geiIt();
        void openTrafficCard();
    }
}
