/*
 * Lays out a single row of tags for a product, price tags first and then plain tags, keeping only
 * as many as fit the view's current width. setProduct clears the row and hides the view when both
 * tag lists are empty; if the view has no width yet, it posts a retry of itself 100 ms later. Each
 * tag adds its text width, twice its padding and, for every tag after the first, the spacing
 * margin to a running total. The first tag that would overflow ends the layout, so no later price
 * or plain tags are added.
 */
package com.garmetro.map.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.ProductEntity;
import com.garmetro.map.utils.CKUtil;

public class ProductsCellTagsView extends LinearLayout {

    // The retry waiting for a width; setProduct drops it, so it cannot show an older product
    private Runnable pendingRetry;

    public ProductsCellTagsView(Context context) {
        this(context, null);
    }

    public ProductsCellTagsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProductsCellTagsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(getContext(), R.layout.product_cell_tags_view_layout, this);
    }

    public void setProduct(final ProductEntity product) {
        removeCallbacks(pendingRetry);
        // Removes the previous product's tags, which also clears the children the constructor
        // inflated.
        removeAllViews();

        if (product.isTagsEmpty() && product.isPriceTagsEmpty()) {
            setVisibility(GONE);
            return;
        }

        setVisibility(VISIBLE);

        int measuredWidth = getWidth();
        int totalWidth = 0;

        // Not laid out yet; retry once the view has a width
        if (measuredWidth == 0) {
            pendingRetry = new Runnable() {
                @Override
                public void run() {
                    setProduct(product);
                }
            };
            postDelayed(pendingRetry, 100);
            return;
        }

        TextView otherTView;
        // Example: at width 200, a first tag with 70 px of text and 5 px padding totals 80; a
        // second with 6 px space, 100 px text and 10 px of padding reaches 196 and fits; a third
        // then passes 200 and stops the row.
        for (String text : product.price_tags) {
            otherTView = (TextView) inflate(getContext(), R.layout.product_price_tags_layout, null);
            // Only tags after the first child get the left margin, and the same space is added to
            // the running total.
            if (getChildCount() > 0) {
                LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.product_tag_space);
                otherTView.setLayoutParams(layoutParams);
                totalWidth += getResources().getDimensionPixelSize(R.dimen.product_tag_space);
            }

            otherTView.setText(text);
            totalWidth += CKUtil.getTextViewWidth(otherTView);
            totalWidth += getResources().getDimensionPixelSize(R.dimen.product_price_tag_padding) * 2;
            if (totalWidth <= measuredWidth) {
                addView(otherTView);
            } else {
                // Returning here also skips every plain tag, not just the remaining price tags.
                return;
            }
        }

        // Plain tags continue from the width the price tags used, with their own layout and
        // padding dimension.
        for (String text : product.tags) {
            otherTView = (TextView) inflate(getContext(), R.layout.product_tags_layout, null);
            if (getChildCount() > 0) {
                LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.product_tag_space);
                otherTView.setLayoutParams(layoutParams);
                totalWidth += getResources().getDimensionPixelSize(R.dimen.product_tag_space);
            }

            otherTView.setText(text);
            totalWidth += CKUtil.getTextViewWidth(otherTView);
            totalWidth += getResources().getDimensionPixelSize(R.dimen.product_tag_padding) * 2;
            if (totalWidth <= measuredWidth) {
                addView(otherTView);
            } else {
                return;
            }
        }
    }

}
