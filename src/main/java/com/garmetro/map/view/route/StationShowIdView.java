/*
 * Draws a station marker as a round card with an id text view inside it. setData chooses the card
 * size, the text view's margin and the text view's fill color from the marker type. It then
 * applies the card color, resizes the card into a circle and insets the text view, which has an
 * oval drawable as its background, and fits the optional id text by length.
 */
package com.garmetro.map.view.route;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.garmetro.map.R;
import com.garmetro.map.utils.CKUtil;

public class StationShowIdView extends FrameLayout {
    public enum Type {
        Ends, Stop, ShowId
    }

    private CardView containerCard;
    private TextView idTextView;
    private GradientDrawable backgroundDrawable;

    public StationShowIdView(Context context) {
        this(context, null);
    }

    public StationShowIdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StationShowIdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflate(context, R.layout.view_station_show_id_layout, this);
        idTextView = (TextView) findViewById(R.id.stationShowId);
        containerCard = (CardView) findViewById(R.id.stationShowIdContainer);
        backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setShape(GradientDrawable.OVAL);
    }

    /**
     * Ends gives a 14 dp card with a 1.5 dp margin, Stop a 10 dp card with no margin and the
     * white_60 fill, and ShowId a 24 dp card with a 2 dp margin; Ends and ShowId use plain white.
     * cardColor is a color value, not a resource id.
     */
    public void setData(Type type, String stationShowId, int cardColor) {
        int containerSize = 0;
        int containerMargin = 0;
        int containerColor = R.color.white;
        switch (type) {
            case Ends:
                containerSize = CKUtil.dip2px(14);
                containerMargin = CKUtil.dip2px(1.5f);
                break;
            case Stop:
                containerSize = CKUtil.dip2px(10);
                containerMargin = CKUtil.dip2px(0f);
                containerColor = R.color.white_60;
                break;
            case ShowId:
                containerSize = CKUtil.dip2px(24);
                containerMargin = CKUtil.dip2px(2);
                break;
        }

        backgroundDrawable.setColor(getResources().getColor(containerColor));
        idTextView.setBackground(backgroundDrawable);
        containerCard.setCardBackgroundColor(cardColor);

        updateContainerSize(containerSize);
        updateStationShowIdMargin(containerMargin);

        // A null or empty id leaves the earlier text and size in place, so a reused view keeps its
        // old id. Otherwise the size shrinks with length: up to 3 characters 10 sp, 4 gives 8 sp,
        // 5 gives 7 sp, and longer ids 6 sp; for example, "A12" uses 10 sp and "A1234" uses 7 sp.
        if (!TextUtils.isEmpty(stationShowId)) {
            int stationShowIdLength = stationShowId.length();
            int textSize = 0;
            if (stationShowIdLength <= 3) {
                textSize = 10;
            } else if (stationShowIdLength <= 4) {
                textSize = 8;
            } else if (stationShowIdLength <= 5) {
                textSize = 7;
            } else {
                textSize = 6;
            }
            idTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            idTextView.setText(stationShowId);
        }
    }

    private void updateContainerSize(int size) {
        // Width and height are both set to size and the radius to half of it, so the card stays a
        // circle; a 24 dp card gets a 12 dp radius. The cast requires the card's parent to be a
        // FrameLayout.
        FrameLayout.LayoutParams containerCardParams = (FrameLayout.LayoutParams) containerCard.getLayoutParams();
        containerCardParams.width = size;
        containerCardParams.height = size;
        containerCard.setLayoutParams(containerCardParams);
        containerCard.setRadius(size * 1.0f / 2);
    }

    private void updateStationShowIdMargin(int margin) {
        // The same FrameLayout cast applies to the text view, and all four margins get the same
        // value.
        FrameLayout.LayoutParams showIdTextViewParams = (FrameLayout.LayoutParams) idTextView.getLayoutParams();
        showIdTextViewParams.leftMargin = margin;
        showIdTextViewParams.rightMargin = margin;
        showIdTextViewParams.topMargin = margin;
        showIdTextViewParams.bottomMargin = margin;
        idTextView.setLayoutParams(showIdTextViewParams);
    }
}
