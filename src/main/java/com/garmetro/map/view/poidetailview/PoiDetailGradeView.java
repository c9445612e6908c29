package com.garmetro.map.view.poidetailview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetro.map.R;

public class PoiDetailGradeView extends LinearLayout {
    private TextView gradeView;

    public PoiDetailGradeView(Context context) {
        this(context, null);
    }

    public PoiDetailGradeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PoiDetailGradeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(getContext(), R.layout.view_poi_detail_grade, this);

        gradeView = findViewById(R.id.textGrade);
    }

    public void setGrade(String grade) {
        // The resource string is a format pattern with the grade as its only argument, and the
        // whole text is rebuilt on every call.
        gradeView.setText(getResources().getString(R.string.view_poi_detail_grade, grade));
    }
}
