/*
 * Shows a year-to-minute wheel picker inside this fragment's own root view, with a tab row for
 * choosing among a route's valid time modes, and reports the choice to an OnTimePickerListener.
 * showTimePickerView stores the DirectionTimeModeEntity first; if the view does not exist yet,
 * onViewCreated replays it. The range spans one year either side of the entity's time in its own
 * zone offset. The timeMode field is shared: it is set at show time and on every tab change, and
 * read by the hour and minute visibility and by onTimeSelect. Finishing reports a mode and a
 * timestamp in seconds, while a dismissal the user causes reports a cancel; both clear the stored
 * entity and drop the picker.
 */
package com.garmetro.map.activity.routes;

import android.os.Bundle;
import androidx.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnDismissListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.garmetro.map.R;
import com.garmetro.map.entity.directions.DirectionTimeModeEntity;
import com.garmetro.map.fragment.BaseFragment;
import com.garmetro.map.manager.RouteCacheManager;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.TimeUtil;
import com.shizhefei.view.indicator.FixedIndicatorView;
import com.shizhefei.view.indicator.Indicator;
import com.shizhefei.view.indicator.slidebar.ColorBar;
import com.shizhefei.view.indicator.transition.OnTransitionTextListener;

import java.util.Calendar;
import java.util.Date;

public class RoutesTimePickerFragment extends BaseFragment implements OnDismissListener, OnTimeSelectListener {

    /**
     * The pending request stays non-null until a time is picked or the picker is dismissed, so a
     * recreated view shows the picker again.
     */
    private DirectionTimeModeEntity timeModeEntity;
    private TimePickerView pickerView;
    /**
     * Replaced whenever a tab is chosen, so it holds the mode the user last selected, not only the
     * entity's starting mode.
     */
    private RouteCacheManager.TimeMode timeMode;
    /**
     * These belong to the current picker's custom layout and are set while it is built;
     * dismissPicker clears them.
     */
    private View minView;
    private View hourView;

    @Nullable
    private OnTimePickerListener listener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_routes_time_picker, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Shows the picker only when a request is pending and none is showing, which covers a call
        // made before the view existed and a recreated view.
        if (view != null && timeModeEntity != null && (pickerView == null || !pickerView.isShowing())) {
            showTimePickerView(timeModeEntity);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // dismissPicker detaches the dismiss listener first, so tearing down the view does not
        // report a cancel to the host.
        dismissPicker();
    }

    public void setOnTimePickerListener(@Nullable OnTimePickerListener listener) {
        this.listener = listener;
    }

    public void showTimePickerView(final DirectionTimeModeEntity timeEntity) {
        // Stored before the guard, so a call made before getView() exists is replayed by
        // onViewCreated.
        timeModeEntity = timeEntity;
        if (getView() == null || timeEntity == null || timeEntity.valid_modes == null ||
                timeEntity.valid_modes.isEmpty()) {
            return;
        }
        timeMode = RouteCacheManager.TimeMode.getValueByString(timeEntity.time_mode);
        Calendar selectedDate = TimeUtil.getCalendar(timeEntity.timestamp, timeEntity.time_zone_offset);
        int year = selectedDate.get(Calendar.YEAR);
        int month = selectedDate.get(Calendar.MONTH);
        int day = selectedDate.get(Calendar.DAY_OF_MONTH);
        int hour = selectedDate.get(Calendar.HOUR_OF_DAY);
        int minute = selectedDate.get(Calendar.MINUTE);
        // Re-sets the same fields with seconds at 0, so the picker starts on a whole minute.
        selectedDate.set(year, month, day, hour, minute, 0);

        Calendar minCalendar = TimeUtil.getCalendar(timeEntity.timestamp, timeEntity.time_zone_offset);
        // The bounds are the same minute one year earlier and later. On a lenient Calendar, the
        // 29th of February maps to the 1st of March in a non-leap year.
        minCalendar.set(year - 1, month, day, hour, minute, 0);

        Calendar maxCalendar = TimeUtil.getCalendar(timeEntity.timestamp, timeEntity.time_zone_offset);
        maxCalendar.set(year + 1, month, day, hour, minute, 0);
        // Drops any earlier picker without firing its dismiss listener, so replacing a picker
        // never reports a cancel.
        dismissPicker();
        pickerView = new TimePickerBuilder(getContext(), this)
                .setDate(selectedDate)
                .setRangDate(minCalendar, maxCalendar)
                .setContentTextSize(18)
                .setType(new boolean[]{true, true, true, true, true, false})
                .setLabel("年", "月", "日", "时", "分", "秒")
                .setLineSpacingMultiplier(1.4f)
                .setTextXOffset(0, 0, 0, 0, 0, 0)
                .isCenterLabel(false)
                .setTextColorCenter(getResources().getColor(R.color.taupe))
                .setTextColorOut(getResources().getColor(R.color.manatee)) //设置外部文字的颜色,显示
                .setDividerColor(getResources().getColor(R.color.manatee))
                .setDecorView((ViewGroup)getView())
                .setLayoutRes(R.layout.routes_director_trasit_time_picker, new CustomListener() {
                    @SuppressWarnings("ConstantConditions")
                    @Override
                    public void customLayout(View v) {
                        FixedIndicatorView indicator = v.findViewById(R.id.indicator);
                        indicator.setOnTransitionListener(new OnTransitionTextListener()
                                                                  .setColor(getResources().getColor(R.color.moonstone_blue),
                                                                            getResources().getColor(R.color.dim_gray))
                                                                  .setSizeId(indicator.getContext(),
                                                                             R.dimen.text_17, R.dimen.text_16));
                        indicator.setScrollBar(new ColorBar(getContext(),
                                                            getResources().getColor(R.color.moonstone_blue), CKUtil.dip2px(2)));
                        // One tab per valid mode, labelled with that mode's localized name.
                        indicator.setAdapter(new Indicator.IndicatorAdapter() {
                            @Override
                            public int getCount() {
                                return timeEntity.valid_modes.size();
                            }

                            @Override
                            public View getView(int position, View convertView, ViewGroup container) {
                                TextView textView;
                                if (convertView == null) {
                                    convertView = getLayoutInflater().inflate(R.layout.cell_transit_time_type_indicator,
                                                                              container, false);
                                }
                                textView = (TextView)convertView;
                                textView.setText(RouteCacheManager.TimeMode.getValueByString(timeEntity.valid_modes.get(position))
                                                         .getLocalizedName());
                                // Widens each label by the ratio text_17 / text_16 so that it
                                // still fits when the transition listener draws the selected tab
                                // at the larger size.
                                textView.setWidth((int)
                                                          (CKUtil.getTextWidth(textView) * getResources().getDimension(R.dimen.text_17) /
                                                                  getResources().getDimension(R.dimen.text_16)));
                                textView.setGravity(Gravity.CENTER);
                                return convertView;
                            }
                        });
                        v.setClickable(true);
                        v.findViewById(R.id.tvCancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (pickerView != null) {
                                    pickerView.dismiss();
                                }
                            }
                        });
                        v.findViewById(R.id.tvFinish).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (pickerView != null) {
                                    // returnData hands the wheel values to onTimeSelect through
                                    // the listener given to the builder.
                                    pickerView.returnData();
                                }
                            }
                        });
                        // These are stored so updateTimeViewsVisibility can reach them both after
                        // build() and on later tab changes.
                        minView = v.findViewById(R.id.min);
                        hourView = v.findViewById(R.id.hour);
                        View timeHitContainer = v.findViewById(R.id.rlTimeHitContainer);
                        TextView hintView = v.findViewById(R.id.tvTimeModeHint);
                        updateTimeModeHint(timeHitContainer, hintView, timeEntity.time_mode);
                        // Starts on the entity's own mode, found by its position in valid_modes.
                        indicator.setCurrentItem(timeEntity.valid_modes.indexOf(timeEntity.time_mode));
                        indicator.setOnItemSelectListener(new Indicator.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(View selectItemView, int position, int preSelectItem) {
                                // updateTimeModeHint must run first because it sets timeMode,
                                // which updateTimeViewsVisibility then reads.
                                updateTimeModeHint(timeHitContainer, hintView, timeEntity.valid_modes.get
                                        (position));
                                updateTimeViewsVisibility(minView, hourView);
                            }
                        });
                    }
                })
                .build();
        if (pickerView != null) {
            pickerView.setOnDismissListener(this);
            pickerView.show();
            // minView and hourView were assigned in customLayout during build(), so the visibility
            // can be applied now.
            updateTimeViewsVisibility(minView, hourView);
        }
    }

    private void updateTimeViewsVisibility(@Nullable View minView, @Nullable View hourView) {
        if (pickerView == null) {
            return;
        }
        // Both views come from the custom layout and are null before it is built and after
        // dismissPicker.
        if (minView == null || hourView == null) {
            return;
        }
        // First and Last modes pick only a day, so the hour and minute wheels are hidden; every
        // other mode shows them.
        if (timeMode == RouteCacheManager.TimeMode.First ||
                timeMode == RouteCacheManager.TimeMode.Last) {
            minView.setVisibility(View.GONE);
            hourView.setVisibility(View.GONE);
        } else {
            minView.setVisibility(View.VISIBLE);
            hourView.setVisibility(View.VISIBLE);
        }
    }

    private void dismissPicker() {
        if (pickerView != null) {
            if (pickerView.isShowing()) {
                // Without clearing the listener, closing here would call onDismiss and report a
                // cancel.
                pickerView.setOnDismissListener(null);
                pickerView.dismissImmediately();
            }
            // These references are cleared even when the picker is no longer showing, so a later
            // build starts from nothing.
            minView = null;
            hourView = null;
            pickerView = null;
        }
    }

    private void updateTimeModeHint(View timeHitContainer, TextView hintView, String timeModeString) {
        // Also updates the shared timeMode as a side effect. An empty hint hides the whole hint
        // container instead of showing a blank line.
        timeMode = RouteCacheManager.TimeMode.getValueByString(timeModeString);
        String hintText = timeMode.getHintText();
        if (TextUtils.isEmpty(hintText)) {
            timeHitContainer.setVisibility(View.GONE);
        } else {
            timeHitContainer.setVisibility(View.VISIBLE);
            hintView.setText(hintText);
        }
    }

    @Override
    public void onTimeSelect(Date date, View v) {
        if (timeModeEntity == null) {
            return;
        }
        // Uses a default-zone Calendar for the wheel values; the entity's zone offset is applied
        // only when the timestamp is computed below.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.SECOND, 0);
        switch (timeMode) {
            case Last:
            // For First and Last the time is moved to midnight: a pick of 14:35 in Last mode
            // reports 00:00 of the same day.
            case First:
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                break;
        }
        if (listener != null) {
            // Reads the zone offset before timeModeEntity is cleared below.
            listener.onCompleteTimeSelection(timeMode, TimeUtil.getTimestampInSec(calendar, timeModeEntity
                    .time_zone_offset));
        }
        // Clearing the request keeps onViewCreated from showing the picker again, and
        // dismissPicker removes the dismiss listener first, so a completed choice never also
        // reports a cancel.
        timeModeEntity = null;
        dismissPicker();
    }

    @Override
    public void onDismiss(Object o) {
        if (listener != null) {
            listener.onCancelTimeSelection();
        }
        timeModeEntity = null;
        dismissPicker();
    }

    /**
     * onCompleteTimeSelection receives the chosen mode and a whole-minute time in seconds.
     */
    public interface OnTimePickerListener {
        void onCancelTimeSelection();

        void onCompleteTimeSelection(RouteCacheManager.TimeMode timeMode, long timeInSec);
    }
}
