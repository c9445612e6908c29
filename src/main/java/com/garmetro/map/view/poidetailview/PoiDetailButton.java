package com.garmetro.map.view.poidetailview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.StringRes;

import com.garmetro.map.R;
import com.garmetro.map.view.TextAwesome;

public class PoiDetailButton extends FrameLayout {
    private TextAwesome iconView;
    private TextView nameView;

    public PoiDetailButton(Context context) {
        this(context, null);
    }

    public PoiDetailButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PoiDetailButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The custom attributes are read into a TypedArray, and all reads happen before recycle,
        // because the array cannot be used after it is recycled.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PoiDetailButton);

        // getString returns null when the attribute is absent from the XML, and the icon and name
        // then start with no text.
        String buttonIcon = typedArray.getString(R.styleable.PoiDetailButton_button_icon);
        // When no icon colour is given in the XML, the default icon colour resource is used.
        int buttonIconColor = typedArray.getColor(R.styleable.PoiDetailButton_button_icon_color, getContext().getResources().getColor(R.color.color_view_poi_detail_button_icon));
        String buttonName = typedArray.getString(R.styleable.PoiDetailButton_button_name);

        typedArray.recycle();

        // Inflates the layout with this view as its parent, so the findViewById calls below find
        // the icon and name inside it.
        inflate(getContext(), R.layout.view_poi_detail_button, this);

        iconView = findViewById(R.id.awesomeButtonIcon);
        nameView = findViewById(R.id.textButtonName);

        iconView.setTextColor(buttonIconColor);
        iconView.setText(buttonIcon);
        nameView.setText(buttonName);
    }

    public void setButtonIcon(@StringRes int iconRes) {
        iconView.setText(iconRes);
    }

    public void setButtonIconColor(@ColorInt int color) {
        iconView.setTextColor(color);
    }

    public void setButtonName(@StringRes int resId) {
        nameView.setText(resId);
    }

    public TextAwesome getIconView() {
        return iconView;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The enabled colours come from resources, not from the XML attribute, so enabling the
        // button again resets a custom icon colour to the default.
        if (enabled) {
            iconView.setTextColor(getResources().getColor(R.color.color_view_poi_detail_button_icon));
            nameView.setTextColor(getResources().getColor(R.color.color_view_poi_detail_text_black));
        } else {
            // When disabled, both icon and name share one gray colour.
            int disabledColor = getResources().getColor(R.color.color_view_poi_detail_text_gray);
            iconView.setTextColor(disabledColor);
            nameView.setTextColor(disabledColor);
        }
    }
}
