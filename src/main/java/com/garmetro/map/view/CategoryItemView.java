/*
 * A category tile built from an inflated layout holding a name label and a Fresco icon; setName
 * sizes the label text by name length, and setCategoryIconUrl loads the icon behind a placeholder.
 */
package com.garmetro.map.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.utils.FrescoManager;
import com.facebook.drawee.view.SimpleDraweeView;

public class CategoryItemView extends RelativeLayout {
    private TextView nameView;
    private SimpleDraweeView iconView;

    public CategoryItemView(Context context) {
        this(context, null);
    }

    public CategoryItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CategoryItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.view_category_item_view, this);
        this.nameView = this.findViewById(R.id.categoryItemName);
        this.iconView = this.findViewById(R.id.categoryItemIcon);
    }

    /**
     * name must not be null because its length is read; 4 characters or fewer use 13 dip, exactly
     * 5 use 10 dip, and 6 or more use 9 dip.
     */
    public void setName(String name) {
        this.nameView.setText(name);
        int size;
        if (name.length() <= 4) {
            size = 13;
        } else if (name.length() <= 5) {
            size = 10;
        } else {
            size = 9;
        }
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }

    public void setCategoryIconUrl(String url, int size, int placeHolder) {
        // The placeholder is set before the load starts so it shows until the image arrives; the
        // icon is requested as a size by size square.
        this.iconView.getHierarchy().setPlaceholderImage(placeHolder);
        FrescoManager.setImageUri(iconView, url, size, size, null);
    }
}
