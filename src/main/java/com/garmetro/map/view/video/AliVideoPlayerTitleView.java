/*
 * A title bar for the video player that shows a title text and a back button. Back taps are passed
 * to the TitleEventListener when one has been set and are ignored otherwise.
 */
package com.garmetro.map.view.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.TextAwesome;

public class AliVideoPlayerTitleView extends FrameLayout {

    private TextView titleView;

    public interface TitleEventListener {
        void onBackClick();
    }

    private TitleEventListener eventListener;

    public AliVideoPlayerTitleView(Context context) {
        this(context, null);
    }

    public AliVideoPlayerTitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AliVideoPlayerTitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_video_player_title_view, this);
        TextAwesome backBtn = (TextAwesome) findViewById(R.id.taBack);
        titleView = (TextView) findViewById(R.id.tvTitle);

        // The listener is read at tap time, so setEventListener may be called after construction
        // or called again to replace it.
        backBtn.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if(eventListener == null) {
                    return;
                }
                eventListener.onBackClick();
            }
        });
    }

    public void setEventListener(TitleEventListener listener) {
        this.eventListener = listener;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
