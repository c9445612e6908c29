/*
 * A bar button made of an icon and a title inflated from a layout. Callers set the icon and the
 * text, and refreshTitle stores a selected flag and styles the title to match. isSelected reports
 * that stored flag instead of View's own selected state.
 */
package com.garmetro.map.view.image;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmetro.map.R;

public class ImageShareBottomBtnView extends FrameLayout {
    private ImageView icon;
    private boolean selected;
    private TextView title;

    public ImageShareBottomBtnView(Context context) {
        this(context, null);
    }

    public ImageShareBottomBtnView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ImageShareBottomBtnView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        inflate(context, R.layout.view_image_share_bottom_btn, this);
        this.icon = (ImageView) findViewById(R.id.ivIcon);
        this.title = (TextView) findViewById(R.id.tvTitle);
    }

    public void setIcon(int id) {
        this.icon.setImageResource(id);
    }

    public void setTitle(String titleText) {
        this.title.setText(titleText);
    }

    public void refreshTitle(boolean selected) {
        this.selected = selected;
        // A selected title is black and bold. Otherwise it is dim gray and normal.
        if (selected) {
            this.title.setTextColor(getResources().getColor(R.color.black));
            // The two-argument setTypeface keeps the current font family and changes only the
            // style.
            this.title.setTypeface(this.title.getTypeface(), Typeface.BOLD);
            return;
        }
        this.title.setTextColor(getResources().getColor(R.color.dim_gray));
        this.title.setTypeface(this.title.getTypeface(), Typeface.NORMAL);
    }

    /**
     * Only refreshTitle changes what this returns; View.setSelected is not overridden, so it does
     * not affect this flag.
     */
    @Override
    public boolean isSelected() {
        return this.selected;
    }
}
