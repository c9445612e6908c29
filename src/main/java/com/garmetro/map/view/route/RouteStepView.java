/*
 * Fills one walking or driving step row with a maneuver icon, a title of mode, distance and
 * duration, and the optional instruction text with its divider line.
 */
package com.garmetro.map.view.route;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.directions.DirectionStep;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.TimeUtil;
import com.garmetro.map.view.TextAwesome;

public class RouteStepView extends LinearLayout {
    private TextAwesome awesomeIcon;
    private TextView textTitle;
    private View viewLine;
    private TextView textDescription;

    public RouteStepView(Context context) {
        this(context, null);
    }

    public RouteStepView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RouteStepView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_route_step, this);

        awesomeIcon = (TextAwesome)findViewById(R.id.awesomeIcon);
        textTitle = (TextView)findViewById(R.id.textTitle);
        viewLine = findViewById(R.id.viewLine);
        textDescription = (TextView)findViewById(R.id.textDescription);
    }

    public void setStep(DirectionStep directionStep) {
        int maneuverIconIdentifier = directionStep.getManeuverIconId();
        // TextView.setText(int) treats the value as a string resource id, so getManeuverIconId
        // must return a valid one.
        awesomeIcon.setText(maneuverIconIdentifier);

        String duration = TimeUtil.getFormattedTime(directionStep.getDurationInSec());
        String distance = CKUtil.getFormattedChineseDistance(directionStep.getDistanceInMeter());

        // Only an exact "WALKING" gets the walking prefix. Any other mode, including null, is
        // labeled as driving, and equals on the literal avoids a null dereference.
        if ("WALKING".equals(directionStep.getTravelMode())) {
            textTitle.setText("步行" + distance + "  " + duration);
        } else {
            textTitle.setText("驾车" + distance + "  " + duration);
        }


        CharSequence descriptionText = directionStep.getInstructions();
        // Empty instructions hide the divider along with the text. The else branch sets both back
        // to VISIBLE, because a row that hid them earlier would otherwise stay hidden.
        if (TextUtils.isEmpty(descriptionText)) {
            textDescription.setVisibility(GONE);
            viewLine.setVisibility(GONE);
        } else {
            textDescription.setText(descriptionText);
            textDescription.setVisibility(VISIBLE);
            viewLine.setVisibility(VISIBLE);
        }
    }
}
