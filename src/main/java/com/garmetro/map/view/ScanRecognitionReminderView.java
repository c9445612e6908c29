package com.garmetro.map.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.garmetro.map.R;
import com.garmetro.map.utils.SingleClickListener;

/**
 * Inflates a reminder panel and passes clicks on its confirm button on to a listener supplied by
 * the caller.
 */
public class ScanRecognitionReminderView extends RelativeLayout {

    private SingleClickListener clickListener;

    public ScanRecognitionReminderView(Context context) {
        this(context, null);
    }

    public ScanRecognitionReminderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScanRecognitionReminderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.view_scan_recognition_reminder, this);

        // The listener looks up clickListener at click time, so a listener set later through
        // setReminderViewClickListener still receives clicks, and clicks before any is set are
        // ignored.
        findViewById(R.id.reminderConfirmedBtn).setOnClickListener(
                new SingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        if (clickListener != null) {
                            clickListener.onSingleClick(v);
                        }
                    }
                }
        );
    }

    /**
     * Replaces any previous listener; passing null stops forwarding.
     */
    public void setReminderViewClickListener(SingleClickListener listener) {
        clickListener = listener;
    }

}
