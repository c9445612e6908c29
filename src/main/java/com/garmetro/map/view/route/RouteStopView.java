/*
 * Renders one stop row of a transit route detail: a start or end stop, a start or end place, or a
 * transit boarding or alighting stop. `setStep` hands a `StopState` to `refreshView`, which first
 * clears padding and click listeners and then fills the icon, name, time, tip icon, colored side
 * line and station id badge for that row type. Every row's tap goes back through the single
 * `RouteStopListener` set on the view, using the route and step held in the state. A long press on
 * the stop name copies it through `CKUtil.copyText`. Because rows can be re-bound, each branch
 * sets the visibility of every child it uses.
 */
package com.garmetro.map.view.route;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.directions.DirectionRouteEntity;
import com.garmetro.map.entity.directions.DirectionStep;
import com.garmetro.map.entity.directions.DirectionStopEntity;
import com.garmetro.map.entity.directions.DirectionTimeEntity;
import com.garmetro.map.entity.directions.DirectionTransitDetail;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.view.TextAwesome;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class RouteStopView extends FrameLayout {

    private static final String EMPTY_STRING = "";

    private RouteStopListener routeStopListener;
    private View indicatorView;
    private View contentLayout;
    private View leftLine;
    private View leftLineTop;
    private View leftLineBottom;
    private ImageView stopTypeIcon;
    private TextView timeText;
    private TextView endsTipsText;
    private TextView stopNameText;
    private TextAwesome questionIcon;
    private StationShowIdView showIdView;

    /**
     * Shared by every row type on the stop name. It copies the view's current text, passing it
     * both as label and content. It returns true so the long press is consumed and the name's
     * click listener does not also fire.
     */
    private View.OnLongClickListener longClickCopyListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (v instanceof TextView) {
                String text = ((TextView) v).getText().toString();
                CKUtil.copyText(text, text);
            }
            return true;
        }
    };

    public RouteStopView(Context context) {
        this(context, null);
    }

    public RouteStopView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates `view_route_stop` into this layout and caches its children once. `refreshView`
     * assumes all these ids exist in that layout.
     */
    public RouteStopView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_route_stop, this);

        contentLayout = findViewById(R.id.linear1);
        leftLine = findViewById(R.id.routeStopLeftLine);
        leftLineTop = findViewById(R.id.leftLineTop);
        leftLineBottom = findViewById(R.id.leftLineBottom);
        stopTypeIcon = findViewById(R.id.stopTypeIcon1);
        timeText = findViewById(R.id.textTime1);
        endsTipsText = findViewById(R.id.textEndsTips);
        stopNameText = findViewById(R.id.textStopName1);
        questionIcon = findViewById(R.id.awesomeQuestion1);
        showIdView = findViewById(R.id.stationShowIdView1);
        indicatorView = findViewById(R.id.viewIndicator);
    }

    /**
     * Public entry point. The state's type decides which fields are read: stop and transit types
     * need `state.step`, while place types read only `state.routeResult`.
     */
    public void setStep(RouteStopView.StopState state) {
        refreshView(state);
    }

    private void refreshView(final RouteStopView.StopState state) {
        // Resets what a previous binding may have left: padding from a padded place type, and
        // click listeners from any type. A type matching no branch therefore ends with no padding
        // and no listeners, while the other children keep their old content.
        setPadding(0, 0, 0, 0);
        questionIcon.setOnClickListener(null);
        contentLayout.setOnClickListener(null);
        stopNameText.setOnLongClickListener(null);
        stopNameText.setOnClickListener(null);

        // First transit stop of the route. It uses the departure stop's tip, name and time in dim
        // gray, hides the side line and id badge, and reports clicks with `isArrival` false.
        if (state.type == RouteStopView.StopState.TYPE_START_STOP) {
            indicatorView.setVisibility(GONE);
            updateTips(state.step.transitDetail.getDepartureStop().getTipId(), questionIcon);
            stopTypeIcon.setVisibility(VISIBLE);
            stopTypeIcon.setImageResource(R.drawable.stop_type_start);
            endsTipsText.setText(R.string.route_detail_start_stop_name);
            endsTipsText.setVisibility(VISIBLE);
            stopNameText.setText(state.step.transitDetail.getDepartureStop().getName());
            stopNameText.setTextColor(getResources().getColor(R.color.dim_gray));
            setTime(state.step.transitDetail.getDepartureTime());
            leftLine.setVisibility(GONE);
            final OnClickListener clickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (routeStopListener != null) {
                        routeStopListener.onRouteStopClick(state.routeResult.getRoute(), state.step, false);
                    }
                }
            };
            stopNameText.setOnLongClickListener(longClickCopyListener);
            stopNameText.setOnClickListener(clickListener);
            contentLayout.setOnClickListener(clickListener);
            showIdView.setVisibility(GONE);
        } else if (state.type == RouteStopView.StopState.TYPE_START_POI) {
            // Start place from the request, as opposed to the first stop, with no extra spacing.
            updateStartPoi(state);
        } else if (state.type == RouteStopView.StopState.TYPE_START_POI_PADDED) {
            updateStartPoi(state);
            // Same as the start place, plus 20 (via `CKUtil.dip2px`) of bottom padding. The
            // padding is set after `updateStartPoi`, and it is cleared again on the next
            // `refreshView`.
            setPadding(0, 0, 0, CKUtil.dip2px(20));
        } else if (state.type == RouteStopView.StopState.TYPE_END_STOP) {
            // Mirror of the start stop using the arrival stop's tip, name and time. Clicks report
            // `isArrival` true.
            indicatorView.setVisibility(GONE);
            updateTips(state.step.transitDetail.getArrivalStop().getTipId(), questionIcon);
            stopTypeIcon.setVisibility(VISIBLE);
            stopTypeIcon.setImageResource(R.drawable.stop_type_end);
            endsTipsText.setText(R.string.route_detail_end_stop_name);
            endsTipsText.setVisibility(VISIBLE);
            stopNameText.setText(state.step.transitDetail.getArrivalStop().getName());
            stopNameText.setTextColor(getResources().getColor(R.color.dim_gray));
            setTime(state.step.transitDetail.getArrivalTime());
            leftLine.setVisibility(GONE);
            final OnClickListener clickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (routeStopListener != null) {
                        routeStopListener.onRouteStopClick(state.routeResult.getRoute(), state.step, true);
                    }
                }
            };
            stopNameText.setOnLongClickListener(longClickCopyListener);
            stopNameText.setOnClickListener(clickListener);
            contentLayout.setOnClickListener(clickListener);
            // 终点站不需要展示站点ID
            showIdView.setVisibility(GONE);
        } else if (state.type == RouteStopView.StopState.TYPE_END_POI) {
            updateEndPoi(state);
        } else if (state.type == RouteStopView.StopState.TYPE_END_POI_PADDED) {
            updateEndPoi(state);
            // End place with 20 (via `CKUtil.dip2px`) of top padding, where the start place
            // variant pads the bottom instead.
            setPadding(0, CKUtil.dip2px(20), 0, 0);
        } else if (state.type == RouteStopView.StopState.TYPE_TRANSIT_DEPARTURE) {
            // The indicator shows only when this step and the previous transit step both have a
            // non-empty basic fare id and the two ids are equal. For example, "A" and "A" shows
            // it, "A" and "B" hides it, and an empty or missing previous step hides it.
            DirectionStep preStep = DirectionStep.getPreTransitStep(state.routeResult.getRoute().getSteps(), state.step);
            String preQrCodeStationId = preStep == null ? null : preStep.getBasicFareId();
            String curQrCodeStationId = state.step.getBasicFareId();
            if (TextUtils.isEmpty(curQrCodeStationId) || TextUtils.isEmpty(preQrCodeStationId) ||
                    !preQrCodeStationId.equals(curQrCodeStationId)) {
                indicatorView.setVisibility(GONE);
            } else {
                indicatorView.setVisibility(VISIBLE);
            }
            updateTips(state.step.transitDetail.getDepartureStop().getTipId(), questionIcon);
            stopTypeIcon.setVisibility(GONE);
            endsTipsText.setVisibility(GONE);
            stopNameText.setText(state.step.transitDetail.getDepartureStop().getName());
            stopNameText.setTextColor(getResources().getColor(R.color.taupe));
            DirectionTimeEntity departureTime = state.step.transitDetail.getDepartureTime();
            // A whitespace-only time counts as empty here, the same as a null time entity. This
            // matches how `setTime` trims, so the line margin and the time column width agree.
            String time = (departureTime == null || TextUtils.isEmpty(departureTime.getTime().trim())) ? "" : departureTime.getTime();
            boolean isTimeEmpty = TextUtils.isEmpty(time);
            updateLeftLineMargin(isTimeEmpty);
            setTime(departureTime);
            // Boarding draws only the lower half of the side line in the line's color, with the
            // upper half left invisible. This makes the line appear to start at this stop and run
            // down into the segment below.
            leftLine.setVisibility(VISIBLE);
            leftLineBottom.setVisibility(VISIBLE);
            leftLineBottom.setBackgroundColor(state.step.transitDetail.getLine().getColor());
            leftLineTop.setVisibility(INVISIBLE);

            final OnClickListener clickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (routeStopListener != null) {
                        routeStopListener.onRouteStopClick(state.routeResult.getRoute(), state.step, false);
                    }
                }
            };
            stopNameText.setOnLongClickListener(longClickCopyListener);
            stopNameText.setOnClickListener(clickListener);
            contentLayout.setOnClickListener(clickListener);

            // Badge color and content come from the departure stop and the step's line.
            // `refreshShowIdView` makes the badge visible again after other row types hid it.
            refreshShowIdView(showIdView, state.step.transitDetail.getDepartureStop(), state.step.transitDetail);
        } else if (state.type == RouteStopView.StopState.TYPE_TRANSIT_ARRIVAL) {
            // Same fare-id check as boarding, but against the next transit step, so the indicator
            // links this alighting stop to the following leg.
            DirectionStep nextStep = DirectionStep.getNextTransitStep(state.routeResult.getRoute().getSteps(), state.step);
            String preQrCodeStationId = nextStep == null ? null : nextStep.getBasicFareId();
            String curQrCodeStationId = state.step.getBasicFareId();
            if (TextUtils.isEmpty(curQrCodeStationId) || TextUtils.isEmpty(preQrCodeStationId)
                    || !preQrCodeStationId.equals(curQrCodeStationId)) {
                indicatorView.setVisibility(GONE);
            } else {
                indicatorView.setVisibility(VISIBLE);
            }
            updateTips(state.step.transitDetail.getArrivalStop().getTipId(), questionIcon);
            stopTypeIcon.setVisibility(GONE);
            endsTipsText.setVisibility(GONE);
            stopNameText.setText(state.step.transitDetail.getArrivalStop().getName());
            stopNameText.setTextColor(getResources().getColor(R.color.taupe));
            DirectionTimeEntity arrivalTime = state.step.transitDetail.getArrivalTime();
            String time = (arrivalTime == null || TextUtils.isEmpty(arrivalTime.getTime().trim())) ? "" : arrivalTime.getTime();
            boolean isTimeEmpty = TextUtils.isEmpty(time);
            updateLeftLineMargin(isTimeEmpty);
            setTime(arrivalTime);
            leftLine.setVisibility(VISIBLE);
            // The reverse of boarding: only the upper half is drawn in line color, so the line
            // appears to arrive from above and end here.
            leftLineBottom.setVisibility(INVISIBLE);
            leftLineTop.setVisibility(VISIBLE);
            leftLineTop.setBackgroundColor(state.step.transitDetail.getLine().getColor());

            final OnClickListener clickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (routeStopListener != null) {
                        routeStopListener.onRouteStopClick(state.routeResult.getRoute(), state.step, true);
                    }
                }
            };
            stopNameText.setOnLongClickListener(longClickCopyListener);
            stopNameText.setOnClickListener(clickListener);
            contentLayout.setOnClickListener(clickListener);
            refreshShowIdView(showIdView, state.step.transitDetail.getArrivalStop(), state.step.transitDetail);
        }
    }

    /**
     * Sets the line's left margin to the center position minus half the line width, so the line is
     * centered on that position. For example, a center of 30px and width of 5px give 30 - 2 = 28
     * with integer division. Rows without a time use a different center than rows with one.
     */
    private void updateLeftLineMargin(boolean isTimeEmpty) {
        RelativeLayout.LayoutParams lineParams = (RelativeLayout.LayoutParams) leftLine.getLayoutParams();
        if (isTimeEmpty) {
            lineParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.activity_route_left_line_center_margin)
                    - getResources().getDimensionPixelSize(R.dimen.activity_route_left_line_width) / 2;
        } else {
            lineParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.activity_route_left_line_center_margin_has_time)
                    - getResources().getDimensionPixelSize(R.dimen.activity_route_left_line_width) / 2;
        }
        leftLine.setLayoutParams(lineParams);
    }

    /**
     * A null entity or a whitespace-only time becomes an empty string. The column then shrinks to
     * `dip2px(9)` instead of the full time width, so names stay aligned with the side line.
     */
    private void setTime(DirectionTimeEntity time) {
        final String timeText = ((time == null) ? "" : time.getTime()).trim();
        RelativeLayout.LayoutParams relativeLayout = (RelativeLayout.LayoutParams) this.timeText.getLayoutParams();
        if (TextUtils.isEmpty(timeText)) {
            relativeLayout.width = CKUtil.dip2px(9);
        } else {
            relativeLayout.width = getResources().getDimensionPixelSize(R.dimen.activity_route_line_view_left_width);
        }
        this.timeText.setText(timeText);
        this.timeText.setLayoutParams(relativeLayout);
    }

    /**
     * A null or empty tip id hides the icon; otherwise the icon is shown. The listener captures
     * this tip id, so a re-bound row reports its own tip and not an earlier one.
     */
    private void updateTips(final String tipId, final TextAwesome textAwesome) {
        if (TextUtils.isEmpty(tipId)) {
            textAwesome.setVisibility(GONE);
            return;
        }
        textAwesome.setVisibility(VISIBLE);
        textAwesome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (routeStopListener != null) {
                    routeStopListener.onRouteStopTipsClick(tipId);
                }
            }
        });
    }

    /**
     * The end place uses the route's overall arrival time and the end place title from the
     * original request. Its question icon is left `INVISIBLE` rather than `GONE`, so the icon's
     * space is kept.
     */
    private void updateEndPoi(final StopState state) {
        questionIcon.setVisibility(INVISIBLE);
        indicatorView.setVisibility(GONE);
        stopTypeIcon.setVisibility(VISIBLE);
        stopTypeIcon.setImageResource(R.drawable.stop_type_end);
        setTime(state.routeResult.getRoute().getArrivalTime());
        leftLine.setVisibility(GONE);
        endsTipsText.setText(R.string.route_detail_end_stop_name);
        endsTipsText.setVisibility(VISIBLE);
        // Needs the result entity, request parameters and end place all present in the session;
        // none of them is null-checked here.
        stopNameText.setText(state.routeResult.getResultEntity().getRequestParam().getEndPoi().properties.title);
        stopNameText.setTextColor(getResources().getColor(R.color.dim_gray));
        final OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (routeStopListener != null) {
                    routeStopListener.onRouteEndsClick(state.routeResult.getRoute(), true);
                }
            }
        };
        stopNameText.setOnLongClickListener(longClickCopyListener);
        stopNameText.setOnClickListener(clickListener);
        contentLayout.setOnClickListener(clickListener);

        showIdView.setVisibility(GONE);
    }

    /**
     * Counterpart of `updateEndPoi` for the start place. It uses the route's departure time and
     * the start place title, and reports `onRouteEndsClick` with false.
     */
    private void updateStartPoi(final StopState state) {
        questionIcon.setVisibility(INVISIBLE);
        indicatorView.setVisibility(GONE);
        stopTypeIcon.setVisibility(VISIBLE);
        stopTypeIcon.setImageResource(R.drawable.stop_type_start);
        setTime(state.routeResult.getRoute().getDepartureTime());
        leftLine.setVisibility(GONE);
        endsTipsText.setVisibility(VISIBLE);
        endsTipsText.setText(R.string.route_detail_start_stop_name);
        stopNameText.setText(state.routeResult.getResultEntity().getRequestParam().getStartPoi().properties.title);
        stopNameText.setTextColor(getResources().getColor(R.color.dim_gray));
        final OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (routeStopListener != null) {
                    routeStopListener.onRouteEndsClick(state.routeResult.getRoute(), false);
                }
            }
        };
        stopNameText.setOnLongClickListener(longClickCopyListener);
        stopNameText.setOnClickListener(clickListener);
        contentLayout.setOnClickListener(clickListener);

        showIdView.setVisibility(GONE);
    }

    public void setRouteStopListener(RouteStopView.RouteStopListener routeStopListener) {
        this.routeStopListener = routeStopListener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * The badge is always made visible. It falls back to the `Ends` style when the stop, the
     * transit detail or the show id is missing or empty. Its color is the transit line's color, or
     * `colorPrimary` when there is no detail.
     */
    private void refreshShowIdView(final StationShowIdView stationShowIdView,
                                   DirectionStopEntity directionStopEntity, DirectionTransitDetail directionTransitDetail) {
        stationShowIdView.setVisibility(VISIBLE);
        String showId = directionStopEntity == null ? null : directionStopEntity.getShowId();
        int themeColor = directionTransitDetail == null ? getResources().getColor(R.color.colorPrimary) :
                directionTransitDetail.getLine().getColor();
        stationShowIdView.setData(
                (directionStopEntity == null || directionTransitDetail == null || TextUtils.isEmpty(showId)) ?
                        StationShowIdView.Type.Ends : StationShowIdView.Type.ShowId,
                showId, themeColor);
    }

    /**
     * Immutable-by-convention binding data for one row. The factories are package-level, so states
     * are built inside this package. `create` leaves `step` null and suits only the place types;
     * stop and transit types need `createWithStep` because `refreshView` dereferences `state.step`
     * for them.
     */
    public static final class StopState {
        RouteSession routeResult;
        DirectionStep step;
        int type;

        /**
         * Only these eight values are handled by `refreshView`. Any other int leaves a row with
         * only its padding and listeners reset.
         */
        static final int TYPE_TRANSIT_ARRIVAL = 0;
        static final int TYPE_TRANSIT_DEPARTURE = 1;
        static final int TYPE_START_STOP = 4;
        static final int TYPE_START_POI = 5;
        static final int TYPE_START_POI_PADDED = 6;
        static final int TYPE_END_STOP = 9;
        static final int TYPE_END_POI = 7;
        static final int TYPE_END_POI_PADDED = 8;

        @Retention(RetentionPolicy.SOURCE)
        public @interface StopTypeDef {
        }

        private StopState(RouteSession routeResult) {
            this.routeResult = routeResult;
        }

        static StopState create(@StopTypeDef int type, RouteSession result) {
            StopState state = new StopState(result);
            state.type = type;
            return state;
        }

        static StopState createWithStep(@StopTypeDef int type, DirectionStep step, RouteSession result) {
            StopState state = new StopState(result);
            state.type = type;
            state.step = step;
            return state;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * Clicks on stop rows report the step and whether it is the alighting side. Clicks on start or
     * end place rows report only whether it is the end. Tip icon clicks pass the tip id that
     * `updateTips` received.
     */
    public interface RouteStopListener {
        void onRouteStopClick(DirectionRouteEntity routeEntity, DirectionStep step, boolean isArrival);

        void onRouteEndsClick(DirectionRouteEntity routeEntity, boolean isEndsStop);

        void onRouteStopTipsClick(String stopId);
    }
}
