/*
 * One step of a card charging guide: an image loaded by URL and a text label, with the label first
 * filled from the view's XML attribute.
 */
package com.garmetro.map.view.nfc;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.FrescoManager;
import com.facebook.drawee.view.SimpleDraweeView;

public class KoreanTrafficCardChargeStepView extends RelativeLayout {
    private SimpleDraweeView stepImageView;
    private TextView stepTextView;

    public KoreanTrafficCardChargeStepView(Context context) {
        this(context, null);
    }

    public KoreanTrafficCardChargeStepView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KoreanTrafficCardChargeStepView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The attributes are read before inflating and recycled only after the initial text has
        // been set from them.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.KoreanTrafficCardChargeStepView);

        inflate(context, R.layout.view_korean_traffic_card_charge_step_view, this);
        stepImageView = (SimpleDraweeView) findViewById(R.id.ivImage);
        stepTextView = (TextView) findViewById(R.id.tvStepText);

        // Index 0 is the first attribute of this styleable. If the XML omits it, getString returns
        // null and the label is set to null.
        setStepText(array.getString(0));
        array.recycle();
    }

    public void setImageUrl(String imageUrl) {
        // The image is requested as a square 118 dp wide, converted to pixels.
        int imageWidth = CKUtil.dip2px(118);
        FrescoManager.setImageUri(stepImageView, imageUrl, imageWidth, imageWidth, null, null);
    }

    public void setStepText(String stepText) {
        stepTextView.setText(stepText);
    }
}
