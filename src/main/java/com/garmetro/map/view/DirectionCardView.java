/*
 * Shows a place's name and address inside a scrolling area, with a close control that notifies a
 * CloseListener. setAddress fills both texts and scrolls back to the top. The click handler reads
 * the listener field when clicked, so the listener can be set or replaced at any time.
 */
package com.garmetro.map.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.scrolllayout.ContentScrollView;

public class DirectionCardView extends LinearLayout {

    private CloseListener eventListener;

    private TextView nameText;
    private TextView addressText;

    private ContentScrollView scrollView;

    public DirectionCardView(Context context) {
        this(context, null);
    }

    public DirectionCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DirectionCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    
        // The layout is inflated into this LinearLayout itself, which is why the findViewById
        // calls below find its views.
        inflate(context, R.layout.view_drection_card_layout, this);
    
        this.scrollView = this.findViewById(R.id.contentScrollView);
    
        // The same half-white color is used as the selected-text highlight in both text fields.
        int color = this.getResources().getColor(R.color.white_50);
    
        this.nameText = this.findViewById(R.id.tvNameText);
        this.nameText.setHighlightColor(color);
    
        this.addressText = this.findViewById(R.id.tvAddressText);
        this.addressText.setHighlightColor(color);
    
        this.findViewById(R.id.taClose).setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // With no listener set, a click on the close control does nothing.
                if (eventListener == null) {
                    return;
                }
                eventListener.onDirectionCardViewCloseClicked();
            }
        });
    }

    public void setAddress(String name, String address) {
        // The scroll is reset first so a new place is shown from the top and not at the previous
        // place's scroll offset.
        this.scrollView.smoothScrollTo(0, 0);
        this.nameText.setText(name);
        this.addressText.setText(address);
    }

    public void setEventListener(CloseListener eventListener) {
        this.eventListener = eventListener;
    }

    public interface CloseListener {
        void onDirectionCardViewCloseClicked();
    }
}
