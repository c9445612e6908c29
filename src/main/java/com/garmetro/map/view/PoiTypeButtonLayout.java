/*
 * A button that shows one point-of-interest type. The XML constructors read the type from a
 * styleable attribute, inflate poi_type_button into this layout, then fill the name, a white icon
 * and the background color from that type's PoiTypesConfig entry. The one-argument constructor
 * does none of this, leaving type null and the layout empty.
 */
package com.garmetro.map.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.PoiTypesEntity;
import com.garmetro.map.utils.PoiTypesConfig;

public class PoiTypeButtonLayout extends RelativeLayout {

    protected String type;
    /**
     * The five type keys the layout works with.
     */
    public static String[] POI_TYPES = {"food", "shop", "view", "hotel", "entern"};

    public PoiTypeButtonLayout(Context context) {
        super(context);
    }

    public PoiTypeButtonLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PoiTypeButtonLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PoiTypeButtonLayout);
        // Index 0 is the first attribute in the PoiTypeButtonLayout styleable.
        type = typedArray.getString(0);
        // Recycled right after reading because the TypedArray is a shared resource that must be
        // returned.
        typedArray.recycle();

        inflate(getContext(), R.layout.poi_type_button, this);
        PoiTypesEntity poiTypesEntity = PoiTypesConfig.getInstance().getConfigForType(type);
        TextView textView = (TextView) findViewById(R.id.tv_type_name);
        textView.setText(poiTypesEntity.getName());

        TextAwesome textAwesome = (TextAwesome) findViewById(R.id.ta_type_icon);
        // The type's icon is drawn white at size 25.
        ActionBarIcons.setBoundAndShow(textAwesome, ActionBarIcons.getDrawableAwesome(poiTypesEntity.getIconId(), Color.WHITE, 25), 0);

        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.rl_bg);
        // mutate gives this view its own drawable state, so recoloring does not change other views
        // sharing the same background resource.
        GradientDrawable drawable = (GradientDrawable) relativeLayout.getBackground().mutate();
        drawable.setColor(poiTypesEntity.getColor());
    }

    public String getType() {
        return type;
    }

}
