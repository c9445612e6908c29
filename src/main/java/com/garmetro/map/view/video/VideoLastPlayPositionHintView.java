/*
 * A small overlay that shows a "resume from last position" hint with a close icon and a seek
 * button. refreshLastPlayPositionHint fills the hint text from a number of seconds. Clicks on
 * either control are routed by view id through one SingleClickListener to the HintListener set by
 * the host. onOrientationChanged moves the hint by changing the root view's margins.
 */
package com.garmetro.map.view.video;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.TextAwesome;

public class VideoLastPlayPositionHintView extends FrameLayout {

    private HintListener eventListener;

    private View     rootView;
    private TextView hintText;
    private TextView seekButton;

    private TextAwesome closeIcon;

    /**
     * One shared listener serves both controls and dispatches on the clicked view's id. If no
     * HintListener has been set, clicks do nothing.
     */
    private SingleClickListener clickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            if (eventListener == null) return;
            switch (view.getId()) {
                case R.id.taClose:
                    eventListener.onCloseClicked();
                    return;

                case R.id.tvSeekToLastPosition:
                    eventListener.onSeekToLastPlayPositionClicked();
                    return;

            }
        }
    };


    public VideoLastPlayPositionHintView(Context context) {
        this(context, null);
    }

    public VideoLastPlayPositionHintView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoLastPlayPositionHintView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_video_last_play_position_hint_view, this);
        initView();
        setAction();
    }

    private void setAction() {
        closeIcon.setOnClickListener(clickListener);
        seekButton.setOnClickListener(clickListener);
    }

    private void initView() {
        rootView = findViewById(R.id.rootView);
        closeIcon = findViewById(R.id.taClose);
        hintText = findViewById(R.id.tvHintText);
        seekButton = findViewById(R.id.tvSeekToLastPosition);
    }

    public void setEventListener(HintListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * The seconds are formatted by CKUtil.formatSecondToString and inserted into the string
     * resource's format argument.
     */
    public void refreshLastPlayPositionHint(int seconds) {
        hintText.setText(getResources().getString(R.string.video_last_play_position_hint,
                CKUtil.formatSecondToString(seconds)));
    }

    /**
     * Landscape uses 20 dp left and 53 dp bottom margins, and every other orientation value uses
     * 10 dp and 35 dp. The cast assumes the root view's parent gives it FrameLayout params.
     */
    public void onOrientationChanged(int orientation) {
        FrameLayout.LayoutParams layoutParams = (LayoutParams) rootView.getLayoutParams();
        // Before the root view is attached to a parent it has no params, so the call returns
        // without change.
        if (layoutParams == null) return;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutParams.setMargins(CKUtil.dip2px(20), 0, 0, CKUtil.dip2px(53));
        } else {
            layoutParams.setMargins(CKUtil.dip2px(10), 0, 0, CKUtil.dip2px(35));
        }
        // Setting the params again is what triggers a new layout pass with the new margins.
        rootView.setLayoutParams(layoutParams);
    }

    public interface HintListener {
        void onCloseClicked();

        void onSeekToLastPlayPositionClicked();
    }
}
