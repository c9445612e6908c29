/*
 * Provides the content of the picker item that opens custom text, an icon plus a label, and
 * recolors both when the item's selected state changes.
 */
package com.garmetro.map.view.image;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.garmetro.map.R;
import com.garmetro.map.view.TextAwesome;

/**
 * 用于分享图片的底部开启自定义文字项
 */

public class ImageShareTextPickerCustomCellView extends FrameLayout {

    /**
     * Label of the item.
     */
    private TextView textView;

    /**
     * Icon of the item, colored the same way as the label.
     */
    private TextAwesome iconView;

    public ImageShareTextPickerCustomCellView(@NonNull Context context) {
        this(context,null);
    }

    public ImageShareTextPickerCustomCellView(@NonNull Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageShareTextPickerCustomCellView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Inflates the layout into this frame, then looks up the icon and label from it.
        inflate(context, R.layout.view_image_share_text_picker_custom_text, this);
        iconView = findViewById(R.id.taIcon);
        textView = findViewById(R.id.tvText);
    }

    @Override
    public void setSelected(boolean selected) {
        if (selected) {
            textView.setTextColor(getResources().getColor(R.color.taupe));
            iconView.setTextColor(getResources().getColor(R.color.taupe));
        } else {
            textView.setTextColor(getResources().getColor(R.color.dim_gray));
            iconView.setTextColor(getResources().getColor(R.color.dim_gray));
        }
    }

}
