/*
 * Shows a year-month-day-hour-minute wheel for choosing a transit departure or arrival time, with
 * a tab row for the allowed time modes. showPicker builds the picker inside this fragment's root
 * view from a DirectionTimeModeEntity, limits it to one year either side of the entity's
 * timestamp, and keeps the entity so a call made before the view exists is replayed by
 * onViewCreated. Picking a tab updates timeMode and the hint, and hides the hour and minute wheels
 * for First and Last. Finish goes through onTimeSelect and reports a timestamp in seconds; Cancel
 * or another dismissal goes through onDismiss and reports cancellation. Both clear the pending
 * entity and tear the picker down.
 */
package com.garmetro.map.activity.routes;

import android.os.Bundle;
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

/**
 * Acts as both the time-select listener and the dismiss listener of the picker it builds, so
 * completion and cancellation arrive through the two callbacks below.
 */
public class TransitTimePickerFragment extends BaseFragment implements OnDismissListener, OnTimeSelectListener {

    /**
     * Pending request, kept even when showPicker cannot draw yet; cleared after a selection or
     * dismissal, and onTimeSelect ignores input while it is null.
     */
    private DirectionTimeModeEntity timeModeEntity;
    /**
     * Current mode, set from the entity and then replaced on each tab change by
     * updateTimeModeHint; it decides whether hour and minute are hidden and zeroed.
     */
    private RouteCacheManager.TimeMode timeMode;
    private TimePickerView pickerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_routes_time_picker, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Replays a request that arrived before the view existed, unless a picker is already on
        // screen.
        if (view != null && this.timeModeEntity != null) {
            if (pickerView == null || !pickerView.isShowing()) {
                showPicker(this.timeModeEntity);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // dismissPicker removes the dismiss listener before closing, so tearing down the view does
        // not report a cancellation.
        dismissPicker();
    }

    // ---------- listener ----------

    TimePickerListener listener;

    final void setListener(TimePickerListener listener) {
        this.listener = listener;
    }

    // ---------- pickerView ----------

    private View minuteView;
    private View hourView;

    /**
     * The entity is stored before the checks so onViewCreated can retry it; a null entity or a
     * null or empty valid_modes list shows nothing.
     */
    final void showPicker(final DirectionTimeModeEntity entity) {
        timeModeEntity = entity;
        if (getView() == null) {
            return;
        }
        if (entity == null) {
            return;
        }
        if (entity.valid_modes == null) {
            return;
        }
        if (entity.valid_modes.isEmpty()) {
            return;
        }

        timeMode = RouteCacheManager.TimeMode.getValueByString(entity.time_mode);

        // One flag per wheel in year, month, day, hour, minute, second order; only seconds are
        // hidden.
        boolean[] type = {true, true, true, true, true, false};

        Calendar selectedDate = TimeUtil.getCalendar(entity.timestamp, entity.time_zone_offset);

        int currentYear = selectedDate.get(Calendar.YEAR);
        int currentMonth = selectedDate.get(Calendar.MONTH);
        int currentDay = selectedDate.get(Calendar.DAY_OF_MONTH);
        int currentHour = selectedDate.get(Calendar.HOUR_OF_DAY);
        int currentMinute = selectedDate.get(Calendar.MINUTE);

        // 设置日期
        selectedDate.set(currentYear, currentMonth, currentDay, currentHour, currentMinute, 0);

        // 设置范围
        Calendar startDate = TimeUtil.getCalendar(entity.timestamp, entity.time_zone_offset);
        // The range keeps the same month, day, hour and minute and shifts only the year, so a
        // timestamp in year N allows N-1 through N+1.
        startDate.set(currentYear - 1, currentMonth, currentDay, currentHour, currentMinute, 0);
        Calendar endDate = TimeUtil.getCalendar(entity.timestamp, entity.time_zone_offset);
        endDate.set(currentYear + 1, currentMonth, currentDay, currentHour, currentMinute, 0);

        // 时间选择器
        dismissPicker();
        // Any earlier picker is closed first so only one exists; the decor view is this fragment's
        // root, so the picker is drawn inside it.
        pickerView = new TimePickerBuilder(getContext(), this)
                .setDate(selectedDate)
                .setRangDate(startDate, endDate)
                .setContentTextSize(18)
                .setType(type)
                .setLabel("年", "月", "日", "时", "分", "秒")
                .setLineSpacingMultiplier(1.4f)
                .setTextXOffset(0, 0, 0, 0, 0, 0)
                .isCenterLabel(false)
                .setTextColorCenter(getResources().getColor(R.color.taupe))
                .setTextColorOut(getResources().getColor(R.color.manatee))
                .setDividerColor(getResources().getColor(R.color.manatee))
                .setDecorView((ViewGroup) getView())
                .setLayoutRes(R.layout.routes_director_trasit_time_picker, new CustomListener() {

                    @Override
                    public void customLayout(View v) {
                        // 选择类别
                        final FixedIndicatorView indicator = (FixedIndicatorView) v.findViewById(R.id.indicator);
                        indicator.setOnTransitionListener(
                                new OnTransitionTextListener().setColor(getResources().getColor(R.color.moonstone_blue), getResources().getColor(R.color.dim_gray))
                                        .setSizeId(indicator.getContext(), R.dimen.text_17, R.dimen.text_16)
                        );
                        indicator.setScrollBar(new ColorBar(getContext(), getResources().getColor(R.color.moonstone_blue), CKUtil.dip2px(2)));
                        indicator.setAdapter(new Indicator.IndicatorAdapter() {

                            @Override
                            public int getCount() {
                                // One tab for each entry in valid_modes, in list order.
                                return entity.valid_modes.size();
                            }

                            @Override
                            public View getView(int position, View convertView, ViewGroup container) {
                                if (convertView == null) {
                                    convertView = getLayoutInflater().inflate(R.layout.cell_transit_time_type_indicator, container, false);
                                }
                                TextView textView = (TextView) convertView;
                                textView.setText(RouteCacheManager.TimeMode.getValueByString(entity.valid_modes.get(position)).getLocalizedName());
                                // Widens the label by the ratio of the two text dimensions, so
                                // text measured at its current size still fits when the tab
                                // switches to the larger selected size.
                                textView.setWidth((int) (CKUtil.getTextWidth(textView) * getResources().getDimension(R.dimen.text_17) /  getResources().getDimension(R.dimen.text_16)));
                                textView.setGravity(Gravity.CENTER);
                                return convertView;
                            }

                        });

                        // A clickable root consumes touches, so taps on the picker's blank areas
                        // do not reach views underneath.
                        v.setClickable(true);

                        // 操作按钮
                        v.findViewById(R.id.tvCancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (pickerView != null) {
                                    // Plain dismiss keeps the dismiss listener, so Cancel ends in
                                    // onDismiss and the caller hears onCancelTimeSelection.
                                    pickerView.dismiss();
                                }
                            }
                        });
                        v.findViewById(R.id.tvFinish).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (pickerView != null) {
                                    // Passes the wheel values to onTimeSelect.
                                    pickerView.returnData();
                                }
                            }
                        });

                        // 显示/隐藏 分/时
                        minuteView = v.findViewById(R.id.min);
                        // Kept in fields so showPicker can toggle them right after build, and tab
                        // changes can toggle them later.
                        hourView = v.findViewById(R.id.hour);
                        final View timeModeContainer = v.findViewById(R.id.rlTimeHitContainer);
                        final TextView hintView = (TextView) v.findViewById(R.id.tvTimeModeHint);
                        updateTimeModeHint(timeModeContainer, hintView, entity.time_mode);

                        // Opens on the tab whose mode string matches the entity's current mode.
                        indicator.setCurrentItem(entity.valid_modes.indexOf(entity.time_mode));
                        indicator.setOnItemSelectListener(new Indicator.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(View selectItemView, int select, int preSelect) {
                                // The hint update also reassigns timeMode, which the toggle then
                                // reads, so this order matters.
                                updateTimeModeHint(timeModeContainer, hintView, entity.valid_modes.get(select));
                                toggleMinuteHourViews(minuteView, hourView);
                            }
                        });
                    }

                })
                .build();
        if (pickerView != null) {
            pickerView.setOnDismissListener(this);
            pickerView.show();

            // customLayout has already filled minuteView and hourView during build, so the wheels
            // match the initial mode.
            toggleMinuteHourViews(minuteView, hourView);
        }
    }

    /**
     * Hides both wheels for First and Last, where only the date is used; does nothing if the
     * picker or either view is missing.
     */
    private void toggleMinuteHourViews(View min, View hour) {
        if (pickerView == null) {
            return;
        }
        if  (min == null || hour == null) {
            return;
        }
        if (timeMode == RouteCacheManager.TimeMode.First || timeMode == RouteCacheManager.TimeMode.Last) {
            min.setVisibility(View.GONE);
            hour.setVisibility(View.GONE);
        } else {
            min.setVisibility(View.VISIBLE);
            hour.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Detaching the dismiss listener before the immediate dismiss keeps onDismiss from reporting a
     * cancellation or calling back into this method; references are cleared even when the picker
     * was already hidden.
     */
    private void dismissPicker() {
        if (pickerView != null) {
            if (pickerView.isShowing()) {
                pickerView.setOnDismissListener(null);
                pickerView.dismissImmediately();
            }
            minuteView = null;
            hourView = null;
            pickerView = null;
        }
    }

    /**
     * Sets timeMode from the string and shows the hint row only when that mode has non-empty hint
     * text.
     */
    private void updateTimeModeHint(final View timeModeContainer, final TextView hintView, String timeModeStr) {
        timeMode = RouteCacheManager.TimeMode.getValueByString(timeModeStr);
        String hint = timeMode.getHintText();
        if (TextUtils.isEmpty(hint)) {
            timeModeContainer.setVisibility(View.GONE);
        } else {
            timeModeContainer.setVisibility(View.VISIBLE);
            hintView.setText(hint);
        }
    }

    // ---------- OnTimeSelectListener ----------

    @Override
    public void onTimeSelect(Date date, View v) {
        if (this.timeModeEntity == null) {
            return;
        }

        // The picked date is read into a default Calendar; TimeUtil then turns it into seconds
        // using the entity's time zone offset.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.SECOND, 0);
        switch (timeMode) {
            case First:
            case Last:
                // First and Last only carry a date, so the time is pinned to midnight of the
                // chosen day.
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                break;
            default:
                break;
        }

        if (listener != null) {
            listener.onCompleteTimeSelection(timeMode, TimeUtil.getTimestampInSec(calendar, timeModeEntity.time_zone_offset));
        }
        // Cleared so a later onViewCreated does not reopen a finished request.
        timeModeEntity = null;

        dismissPicker();
    }

    // ---------- OnDismissListener ----------

    @Override
    public void onDismiss(Object o) {
        // Runs for Cancel and any other dismissal that still has this listener attached.
        if (listener != null) {
            listener.onCancelTimeSelection();
        }
        timeModeEntity = null;
        dismissPicker();
    }

    // ---------- TimePickerListener ----------

    public interface TimePickerListener {
        /**
         * Receives the mode in effect when Finish was pressed and the chosen time in seconds.
         */
        void onCompleteTimeSelection(RouteCacheManager.TimeMode timeMode, long timestamp);
        void onCancelTimeSelection();
    }

}
