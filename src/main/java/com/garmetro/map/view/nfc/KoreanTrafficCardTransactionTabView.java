/*
 * A tab label with an underline; its text and initial selection come from styleable attributes
 * when it is inflated, and setItemSelected can change the selection later, which isItemSelected
 * reports.
 */
package com.garmetro.map.view.nfc;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmetro.map.R;

public class KoreanTrafficCardTransactionTabView extends RelativeLayout {

    private View lineView;
    private TextView nameText;
    private boolean selected;

    public KoreanTrafficCardTransactionTabView(Context context) {
        this(context, null);
    }

    public KoreanTrafficCardTransactionTabView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KoreanTrafficCardTransactionTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attribute index 0 is read as the selected flag, default false, and index 1 as the label
        // text; the array is recycled before the layout is inflated.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.KoreanTrafficCardTransactionTabView);
        boolean defaultSelected = typedArray.getBoolean(0, false);
        String text = typedArray.getString(1);
        typedArray.recycle();

        inflate(context, R.layout.view_traffic_transaction_tb, this);
        nameText = (TextView) findViewById(R.id.tvName);
        lineView = findViewById(R.id.line);

        nameText.setText(text);
        setItemSelected(defaultSelected);
    }

    /**
     * Selected shows taupe bold text with the line visible; unselected shows dim gray normal text
     * with the line removed from layout.
     */
    public void setItemSelected(boolean selected) {
        this.selected = selected;
        nameText.setTextColor(getResources().getColor(selected ? R.color.taupe : R.color.dim_gray));
        nameText.getPaint().setFakeBoldText(selected);
        lineView.setVisibility(selected ? View.VISIBLE : View.GONE);
    }

    public boolean isItemSelected(){
        return selected;
    }

}
