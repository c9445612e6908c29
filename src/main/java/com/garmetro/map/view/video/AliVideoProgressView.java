/*
 * A seek overlay that shows a forward or backward icon next to a "current/duration" time text
 * while the user drags through a video.
 */
package com.garmetro.map.view.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.view.TextAwesome;

public class AliVideoProgressView extends FrameLayout {
    private TextAwesome statusIcon;
    private TextView progressText;

    public enum Status {
        FORWARD,
        BACKWARD,
    }

    public AliVideoProgressView(Context context) {
        this(context, null);
    }

    public AliVideoProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AliVideoProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_video_progress_view, this);

        intView();
    }

    private void intView() {
        statusIcon = (TextAwesome) findViewById(R.id.taStatusIcon);
        progressText = (TextView) findViewById(R.id.tvProgress);
    }

    /**
     * Both times are in milliseconds and are cut to whole seconds, so current 65000 and duration
     * 180000 format 65 and 180 joined by a slash; FORWARD shows the forward glyph and BACKWARD the
     * backward glyph.
     */
    public void setStatus(Status status, int duration, int current) {
        progressText.setText(CKUtil.formatSecondToString(current / 1000) + "/" + CKUtil.formatSecondToString(duration / 1000));
        statusIcon.setText(status == Status.FORWARD ? R.string.fa_forward : R.string.fa_backward);
    }
}
