/*
 * A title and value row inflated from a layout, with helpers that let a caller align several rows:
 * getTitleWidth reads the title's width through CKUtil, and setTitleViewWidth forces the title
 * column to a given width.
 */
package com.garmetro.map.view.route;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garmetro.map.R;
import com.garmetro.map.utils.CKUtil;

public class RouteLineMetadataView extends RelativeLayout {

    private TextView titleView;
    private TextView valueView;

    public RouteLineMetadataView(@NonNull Context context) {
        this(context, null);
    }

    public RouteLineMetadataView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RouteLineMetadataView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.view_route_line_metadata_layout, this);

        titleView = findViewById(R.id.tvTitle);
        valueView = findViewById(R.id.tvValue);
    }

    public void setText(String title, String value) {
        titleView.setText(title);
        valueView.setText(value);
    }

    public int getTitleWidth() {
        return CKUtil.getTextViewWidth(titleView);
    }

    /**
     * The width is in pixels and replaces the title's layout width. Passing the params back
     * through setLayoutParams makes the view lay out again.
     */
    public void setTitleViewWidth(int width) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
        lp.width = width;
        titleView.setLayoutParams(lp);
    }
}
