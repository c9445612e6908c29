package com.garmetro.map.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetro.map.R;

/**
 * One step of the activity's progress: a status mark, the step's text and the line to the next
 * step. Finished, on-going and pending steps show in different colours.
 */
public class ActivityStepView extends LinearLayout {

    public enum Status {
        Finished,
        OnGoing,
        Pending
    }

    private final TextView markView;
    private final TextView textView;
    private final View lineView;

    public ActivityStepView(Context context) {
        this(context, null);
    }

    public ActivityStepView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_activity_step, this);
        markView = findViewById(R.id.tvStepMark);
        textView = findViewById(R.id.tvStepText);
        lineView = findViewById(R.id.stepLine);
        setStatus(Status.Pending);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setStatus(Status status) {
        int color;
        switch (status) {
            case Finished:
                color = Color.parseColor("#43A047");
                markView.setText("✓");
                break;
            case OnGoing:
                color = Color.parseColor("#1E88E5");
                markView.setText("●");
                break;
            default:
                color = Color.parseColor("#BDBDBD");
                markView.setText("○");
                break;
        }
        markView.setTextColor(color);
        textView.setTextColor(color);
        lineView.setBackgroundColor(color);
    }

    public void setLineVisible(boolean visible) {
        lineView.setVisibility(visible ? VISIBLE : GONE);
    }
}
