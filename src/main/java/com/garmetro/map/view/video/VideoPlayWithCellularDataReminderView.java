/*
 * A prompt that asks the user to confirm playback over cellular data. Taps on the start button and
 * on the portrait button are forwarded to PlayReminderListener. onOrientationChanged resizes the
 * start button and text in dp and shows the title row only in landscape.
 */
package com.garmetro.map.view.video;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.SingleClickListener;

public class VideoPlayWithCellularDataReminderView extends LinearLayout {
    private PlayReminderListener eventListener;

    private View startPlayContainer;
    private View titleContainer;
    private View portraitButton;
    private TextView playText;
    private TextView descriptionText;

    public VideoPlayWithCellularDataReminderView(Context context) {
        this(context, null);
    }

    public VideoPlayWithCellularDataReminderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoPlayWithCellularDataReminderView(Context context, AttributeSet attrs, int
            defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_video_play_with_cellular_data_reminder_view, this);
        startPlayContainer = findViewById(R.id.startPlayContainer);
        titleContainer = findViewById(R.id.titleContainer);
        portraitButton = findViewById(R.id.taSetToPortrait);
        playText = findViewById(R.id.tvPlay);
        descriptionText = findViewById(R.id.tvText);
        // Click handlers are attached once, here. They read eventListener when a click happens, so
        // the listener may be set after construction.
        seAction();
    }

    private void seAction() {
        startPlayContainer.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (eventListener == null) return;
                eventListener.onPlayWithCellularDataClicked();
            }
        });

        portraitButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (eventListener == null) return;
                eventListener.onCellularDataReminderSetToPortraitClicked();
            }
        });
    }

    /**
     * Portrait uses a 118 by 30 dp button with 12 dp and 14 dp text and hides the title row.
     * Landscape uses a 126 by 32 dp button with 14 dp and 16 dp text and shows the title row.
     * Other orientation values change nothing.
     */
    public void onOrientationChanged(int orientation) {
        // The cast requires startPlayContainer's parent to be a LinearLayout.
        LinearLayout.LayoutParams layoutParams = (LayoutParams) startPlayContainer.getLayoutParams();
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutParams.height = CKUtil.dip2px(30);
            layoutParams.width = CKUtil.dip2px(118);
            descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            playText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            titleContainer.setVisibility(GONE);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutParams.height = CKUtil.dip2px(32);
            layoutParams.width = CKUtil.dip2px(126);
            descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            playText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            titleContainer.setVisibility(VISIBLE);
        }
        // Setting the changed params again is what makes the new size take effect.
        startPlayContainer.setLayoutParams(layoutParams);
    }

    public void setEventListener(PlayReminderListener eventListener) {
        this.eventListener = eventListener;
    }

    public interface PlayReminderListener {
        void onPlayWithCellularDataClicked();

        void onCellularDataReminderSetToPortraitClicked();
    }
}
