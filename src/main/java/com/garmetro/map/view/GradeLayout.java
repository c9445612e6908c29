/*
 * Shows a 0 to 5 rating as a row of lightbulb glyphs in one TextView added into the inflated
 * layout; setGrade rebuilds that text from the grade.
 */
package com.garmetro.map.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetro.map.R;

public class GradeLayout extends LinearLayout {
    private TextView lightbulbView;

    public GradeLayout(Context context) {
        super(context);
        init();
    }

    public GradeLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public GradeLayout(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.grade_layout, this);
        this.lightbulbView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.lightbulb_for_grade, null);
        ((LinearLayout) findViewById(R.id.grade_layout)).addView(this.lightbulbView);
        setOrientation(HORIZONTAL);
    }

    public void setGrade(float grade) {
        // Cleared first so that repeated calls replace the bulbs instead of adding to them.
        this.lightbulbView.setText("");
        float clampedGrade = Math.max(Math.min(grade, 5.0f), 0.0f);
        int floor = (int) Math.floor(clampedGrade);
        CharSequence fullBulb = getResources().getText(R.string.fa_lightbulb_custom);
        CharSequence outlineBulb = getResources().getText(R.string.fa_lightbulb_o_custom);
        // The grade is clamped to 0..5, giving one full bulb per whole unit and an outline bulb
        // when the fraction is at least 0.5; for example 3.7 gives three full and one outline, and
        // 7 gives five full.
        for (int i = 1; i <= clampedGrade; i++) {
            this.lightbulbView.append(fullBulb);
        }
        if (clampedGrade - floor >= 0.5) {
            this.lightbulbView.append(outlineBulb);
        }
    }
}
