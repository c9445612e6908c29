/*
 * Shows one catalog tab as an icon, a title and a selection marker inflated from a layout. The
 * marker is visible only when the cell is selected and its title is non-empty. setTitleText
 * re-applies the stored selected flag, so the marker stays correct when the title changes after
 * selection.
 */
package com.garmetro.map.view.main;

import android.content.Context;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.utils.CKUtil;
import com.facebook.drawee.view.SimpleDraweeView;

public class ImageCatalogTabCellView extends FrameLayout {

    private SimpleDraweeView iconView;
    private SimpleDraweeView selectedTipsView;
    private TextView         titleView;
    /**
     * Last value passed to refreshSelected, which setTitleText reuses to re-evaluate the marker.
     */
    private boolean          selected;

    public ImageCatalogTabCellView(@NonNull Context context) {
        this(context, null);
    }

    public ImageCatalogTabCellView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageCatalogTabCellView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_image_catalog_tab_cell, this);
        iconView = findViewById(R.id.ivIcon);
        selectedTipsView = findViewById(R.id.ivSelectedTips);
        titleView = findViewById(R.id.tvTitle);
    }

    public void setIcon(String url, int targetWidth, int targetHeight) {
        CKUtil.setImageUri(this.iconView, url, targetWidth, targetHeight);
    }

    public void setTitleText(String title) {
        // A null title becomes empty text, which keeps the selection marker hidden even if the
        // cell is selected.
        titleView.setText(title == null ? "" : title);
        refreshSelected(selected);
    }

    public void refreshSelected(boolean isSelected) {
        selected = isSelected;
        // For example, selected with title "" gives GONE, and selected with a non-empty title
        // gives VISIBLE.
        if (isSelected && !TextUtils.isEmpty(titleView.getText())) {
            selectedTipsView.setVisibility(VISIBLE);
        } else {
            selectedTipsView.setVisibility(GONE);
        }
    }
}
