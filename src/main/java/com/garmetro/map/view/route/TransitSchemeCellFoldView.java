/*
 * A row that stands in for folded steps. It shows a count text and passes taps on that text to the
 * listener given through setExpandAllStepsClickListener.
 */
package com.garmetro.map.view.route;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garmetro.map.R;

public class TransitSchemeCellFoldView extends FrameLayout {

    private final TextView foldedNumView;

    public TransitSchemeCellFoldView(Context context) {
        this(context, null);
    }

    public TransitSchemeCellFoldView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TransitSchemeCellFoldView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflate(context, R.layout.view_transit_scheme_cell_fold_view, this);

        foldedNumView = (TextView) findViewById(R.id.textFoldedNum);
    }

    /**
     * The count arrives as a string and fills a string resource, so callers must convert numbers
     * first.
     */
    public void setFoldedNum(String foldedNum) {
        foldedNumView.setText(getContext().getString(R.string.activity_route_scheme_cell_folded_num_text, foldedNum));
    }

    /**
     * The listener is attached only to the count text, so taps elsewhere in the row do not reach
     * it; passing null removes it.
     */
    public void setExpandAllStepsClickListener(View.OnClickListener onExpandAllStepsClickListener) {
        foldedNumView.setOnClickListener(onExpandAllStepsClickListener);
    }
}
