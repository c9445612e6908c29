/*
 * Provides one tab of the home-screen bottom bar, an icon above a label. The label's horizontal
 * padding shrinks for longer text, and the icon, text color and weight change with the selected
 * state.
 */
package com.garmetro.map.view.main;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * 首页底部 view 左边或者右边的 tab 项
 */

public class MainBottomTabBarItemView extends LinearLayout {

    /**
     * Visual state passed to refreshStatus.
     */
    public enum Status {
        /**
         * 未选中态
         */
        UNSELECTED,
        /**
         * 已选中态
         */
        SELECTED
    }

    private SimpleDraweeView iconView;
    private TextView textView;

    private View.OnClickListener onClickListener;

    public MainBottomTabBarItemView(Context context) {
        this(context, null);
    }

    public MainBottomTabBarItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainBottomTabBarItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.view_main_bottom_tab_bar_item_layout, this);
        iconView = findViewById(R.id.icon);
        textView = findViewById(R.id.text);
    }

    /**
     * 设置文字
     */
    public void setText(String string) {
        // Null is shown as empty text, so the length check below is safe.
        string = null == string ? "" : string;
        textView.setText(string);

        // 文字长度 大于等于5个字，字体padding变成10
        int padding = 25;
        // Example: a 3-character label gets 25 on each side and a 5-character label gets 10;
        // setPadding takes these values in pixels.
        if (string.length() >= 5) {
            padding = 10;

        }
        textView.setPadding(padding, 0, padding, 0);
    }

    /**
     * 刷新UI
     * @param status 状态
     * @param iconResID 图标资源ID
     */
    public void refreshStatus(Status status, int iconResID) {
        // The caller passes the icon that matches the state. Unselected tabs use dim gray normal
        // text, and selected tabs use cadet blue bold text.
        switch (status) {
            case UNSELECTED:
                iconView.setActualImageResource(iconResID);
                textView.setTextColor(getResources().getColor(R.color.dim_gray));
                textView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                break;
            case SELECTED:
                iconView.setActualImageResource(iconResID);
                textView.setTextColor(getResources().getColor(R.color.cadet_blue_62b3aa));
                textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                break;
        }
    }
}
