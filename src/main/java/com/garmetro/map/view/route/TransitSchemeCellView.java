/*
 * Shows one transit leg as a vehicle icon and a name line, with a vertical connector line the
 * caller can hide. setStep reads the vehicle name and full line name from the step's transit
 * detail and, when a vehicle name exists, shows it as a smaller prefix.
 */
package com.garmetro.map.view.route;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.directions.DirectionLineEntity;
import com.garmetro.map.entity.directions.DirectionStep;
import com.garmetro.map.view.TextAwesome;

public class TransitSchemeCellView extends FrameLayout {

    private final View verticalLineView;
    private final TextAwesome iconView;
    private final TextView nameView;

    public TransitSchemeCellView(Context context) {
        this(context, null);
    }

    public TransitSchemeCellView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TransitSchemeCellView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflate(context, R.layout.view_transit_scheme_cell_view, this);

        iconView = (TextAwesome) findViewById(R.id.awesomeIcon);
        nameView = (TextView) findViewById(R.id.textTransitName);

        verticalLineView = findViewById(R.id.schemeCellVerticalLine);
    }

    /**
     * The step must have transit detail with a line and a vehicle, because each is read without a
     * null check.
     */
    public void setStep(DirectionStep step) {
        iconView.setText(step.transitDetail.getVehicleTypeIconIdentifier());
        DirectionLineEntity line = step.transitDetail.getLine();
        String vehicleName = line.getVehicle().getName();
        String transitName = line.getFullLineName();

        // A null or empty vehicle name shows only the line name; otherwise the text is the vehicle
        // name, two spaces, then the line name.
        if (TextUtils.isEmpty(vehicleName)) {
            nameView.setText(transitName);
        } else {
            SpannableString vehicleNameSpannableString = new SpannableString(vehicleName + "  " + transitName);
            // AbsoluteSizeSpan(12, true) means 12 dp and covers only the vehicle-name characters;
            // for a 3-character vehicle name, indexes 0 to 3 shrink and the two spaces and line
            // name keep the view's own size.
            vehicleNameSpannableString.setSpan(new AbsoluteSizeSpan(12, true), 0, vehicleName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            nameView.setText(vehicleNameSpannableString);
        }
    }

    /**
     * GONE rather than INVISIBLE, so a hidden line also gives up its layout space.
     */
    public void setVerticalLineVisible(boolean visible) {
        verticalLineView.setVisibility(visible ? VISIBLE : GONE);
    }
}
