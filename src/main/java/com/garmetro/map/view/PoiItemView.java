/*
 * Shows one place in a row: image, name, local name, price, grade, distance, a rank label and a
 * description. These views come from a fixed layout and are looked up once in the constructor. The
 * grade, distance, rank and description setters hide their view when given an empty or null
 * string. The divider between grade and distance depends on both, so each of those two setters
 * recomputes it afterwards, and the result is right whichever of them is called last.
 */
package com.garmetro.map.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.utils.PoiTypesConfig;
import com.facebook.drawee.view.SimpleDraweeView;

public class PoiItemView extends RelativeLayout {

    private SimpleDraweeView poiImage;

    private TextView nameText;

    private TextView localNameText;

    private TextView priceText;

    private TextView gradeText;

    private View gradeDistanceDivider;

    private LinearLayout distanceContainer;

    private TextView distanceText;

    private TextView descriptionText;

    private TextView topLabel;

    public PoiItemView(Context context) {
        this(context, null);
    }

    public PoiItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PoiItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(getContext(), R.layout.view_poi_item, this);

        poiImage = findViewById(R.id.simpleDraweePoiImage);
        topLabel = findViewById(R.id.textLabelPoiTop);
        nameText = findViewById(R.id.textPoiName);
        localNameText = findViewById(R.id.textPoiLocalName);
        priceText = findViewById(R.id.textPoiPrice);
        gradeText = findViewById(R.id.textPoiGrade);
        gradeDistanceDivider = findViewById(R.id.viewGradeDistanceDivider);
        distanceContainer = findViewById(R.id.linearDistanceContainer);
        distanceText = findViewById(R.id.textDistance);
        descriptionText = findViewById(R.id.textPoiDescription);
    }

    public void setPoiImage(String poiImage) {
        // Hands the string to the Fresco drawee, which loads the image from that URI.
        this.poiImage.setImageURI(poiImage);
    }

    public void setPoiName(String poiName) {
        nameText.setText(poiName);
    }

    public void setPoiLocalName(String localName) {
        this.localNameText.setText(localName);
    }

    public void setPoiPrice(String poiPrice) {
        if (!TextUtils.isEmpty(poiPrice)) {
            // Each carriage return or line feed becomes a space so the price stays on one line;
            // "10\r\n20" becomes "10  20" with two spaces. Null and empty values pass through
            // unchanged.
            poiPrice = poiPrice.replaceAll("\r|\n", " ");
        }
        priceText.setText(poiPrice);
    }

    public void setPoiGrade(String poiGrade) {
        if (!TextUtils.isEmpty(poiGrade)) {
            gradeText.setVisibility(VISIBLE);
            // The item_grade resource is a format string filled with the grade, read through the
            // application context.
            String gradeString = CKMapApplication.getContext().getResources().getString(R.string.item_grade);
            gradeText.setText(String.format(gradeString, poiGrade));
        } else {
            gradeText.setVisibility(GONE);
        }

        updateViewGradeDistanceDividerVisibility();
    }

    public void setDistance(String distance) {
        if (TextUtils.isEmpty(distance)) {
            distanceContainer.setVisibility(GONE);
        } else {
            distanceContainer.setVisibility(VISIBLE);
            this.distanceText.setText(distance);
        }

        updateViewGradeDistanceDividerVisibility();
    }

    public void setPoiTop(String rank, String type) {
        if (TextUtils.isEmpty(rank)) {
            topLabel.setVisibility(GONE);
        } else {
            // The type is resolved to its configured display name, which goes into rank_text
            // before the rank, so the resource's placeholders must take them in that order.
            // Nothing is looked up when rank is empty.
            String typeName = PoiTypesConfig.getInstance().getConfigForType(type).getName();
            topLabel.setText(String.format(getContext().getString(R.string.rank_text), typeName, rank));
            topLabel.setVisibility(VISIBLE);
        }
    }

    public void setPoiDescription(String poiDescription) {
        if (TextUtils.isEmpty(poiDescription)) {
            descriptionText.setVisibility(GONE);
        } else {
            descriptionText.setText(poiDescription);
            descriptionText.setVisibility(VISIBLE);
        }
    }

    private void updateViewGradeDistanceDividerVisibility() {
        // The divider shows only when both grade and distance are visible; for example, a grade
        // with an empty distance hides it.
        if (distanceContainer.getVisibility() == VISIBLE && gradeText.getVisibility() == VISIBLE) {
            gradeDistanceDivider.setVisibility(VISIBLE);
        } else {
            gradeDistanceDivider.setVisibility(GONE);
        }
    }

}
