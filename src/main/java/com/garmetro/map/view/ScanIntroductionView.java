/*
 * Inflates an introduction panel for barcode scanning, fills its description text with two colored
 * bold ranges, and passes clicks on the close button or the panel itself on to a listener supplied
 * by the caller.
 */
package com.garmetro.map.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.utils.SingleClickListener;

public class ScanIntroductionView extends RelativeLayout {

    private SingleClickListener clickListener;

    public ScanIntroductionView(Context context) {
        this(context, null);
    }

    public ScanIntroductionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScanIntroductionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.view_scan_introduction, this);

        // One forwarding listener serves both views; clicks before
        // setIntroductionViewClickListener is called are ignored by the null check.
        SingleClickListener listener = new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (clickListener != null) {
                    clickListener.onSingleClick(v);
                }
            }
        };

        this.findViewById(R.id.closeBtn).setOnClickListener(listener);
        this.findViewById(R.id.rootView).setOnClickListener(listener);

        TextView tv = (TextView) findViewById(R.id.barCodeText);

        String customText = "扫描商品条形码，就可以查看该商品的生产日期、成分、功效等中文详情，不靠翻译APP也能轻松购物。 \n目前支持日本、韩国商品的扫码翻译，例如化妆品、美容仪器、药品、食品、日用品、家电等。";
        SpannableStringBuilder builder = new SpannableStringBuilder(customText);

        // Two separate span objects are needed because setting the same span object again moves it
        // instead of adding a second range.
        ForegroundColorSpan blueSpan = new ForegroundColorSpan(getContext().getResources().getColor(R.color.moonstone_blue));
        ForegroundColorSpan blueSpan1 = new ForegroundColorSpan(getContext().getResources().getColor(R.color.moonstone_blue));

        // Offsets are character indices into customText with an exclusive end, so editing the text
        // requires recomputing both ranges.
        builder.setSpan(blueSpan, 28, 32, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new StyleSpan(Typeface.BOLD), 28, 32, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        builder.setSpan(blueSpan1, 53, 58, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new StyleSpan(Typeface.BOLD), 53, 58, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        tv.setText(builder);
    }

    public void setIntroductionViewClickListener(SingleClickListener listener) {
        clickListener = listener;
    }
}
