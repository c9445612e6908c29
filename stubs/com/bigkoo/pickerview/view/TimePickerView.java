// Stand-in for bigkoo Android-PickerView 4.x: the library cannot be had from Maven Central. The date/time picker: the custom layout (wheels with ids year, month, day, hour, min, second)
// shown inside the decor view; returnData() hands the wheels' date to the select listener.
package com.bigkoo.pickerview.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnDismissListener;
import com.contrarywind.view.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimePickerView {
    private static final String[] WHEEL_IDS = {"year", "month", "day", "hour", "min", "second"};

    private final TimePickerBuilder options;
    private final View rootView;
    private final WheelView[] wheels = new WheelView[6];
    private int startYear;
    private OnDismissListener onDismissListener;
    private boolean showing;

    public TimePickerView(TimePickerBuilder options) {
        this.options = options;
        this.rootView = LayoutInflater.from(options.context).inflate(options.layoutRes, options.decorView, false);
        for (int i = 0; i < WHEEL_IDS.length; i++) {
            int id = options.context.getResources().getIdentifier(WHEEL_IDS[i], "id", options.context.getPackageName());
            View view = id == 0 ? null : rootView.findViewById(id);
            if (view instanceof WheelView) {
                wheels[i] = (WheelView) view;
                wheels[i].setTextSize(options.textSizeContent);
                wheels[i].setTextColorCenter(options.textColorCenter);
                wheels[i].setTextColorOut(options.textColorOut);
                wheels[i].setDividerColor(options.dividerColor);
                wheels[i].setLineSpacingMultiplier(options.lineSpacingMultiplier);
                wheels[i].setVisibility(options.type[i] ? View.VISIBLE : View.GONE);
            }
        }
        initWheels();
        if (options.customListener != null) {
            options.customListener.customLayout(rootView);
        }
    }

    private void initWheels() {
        Calendar date = options.date != null ? options.date : Calendar.getInstance();
        startYear = options.startDate != null ? options.startDate.get(Calendar.YEAR) : date.get(Calendar.YEAR) - 100;
        int endYear = options.endDate != null ? options.endDate.get(Calendar.YEAR) : date.get(Calendar.YEAR) + 100;
        setItems(0, startYear, endYear);
        setItems(1, 1, 12);
        setItems(3, 0, 23);
        setItems(4, 0, 59);
        setItems(5, 0, 59);
        setCurrent(0, date.get(Calendar.YEAR) - startYear);
        setCurrent(1, date.get(Calendar.MONTH));
        refreshDays();
        setCurrent(2, date.get(Calendar.DAY_OF_MONTH) - 1);
        setCurrent(3, date.get(Calendar.HOUR_OF_DAY));
        setCurrent(4, date.get(Calendar.MINUTE));
        setCurrent(5, date.get(Calendar.SECOND));
        WheelView.OnItemSelectedListener dayRefresher = new WheelView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                refreshDays();
            }
        };
        if (wheels[0] != null) {
            wheels[0].setOnItemSelectedListener(dayRefresher);
        }
        if (wheels[1] != null) {
            wheels[1].setOnItemSelectedListener(dayRefresher);
        }
    }

    private void refreshDays() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(startYear + current(0), current(1), 1);
        int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int day = Math.min(current(2), maxDay - 1);
        setItems(2, 1, maxDay);
        setCurrent(2, day);
    }

    private void setItems(int wheel, int from, int to) {
        if (wheels[wheel] == null) {
            return;
        }
        List<String> items = new ArrayList<>();
        for (int value = from; value <= to; value++) {
            items.add(options.centerLabel ? String.valueOf(value) : value + options.labels[wheel]);
        }
        wheels[wheel].setItems(items);
        wheels[wheel].setLabel(options.centerLabel ? options.labels[wheel] : null);
    }

    private void setCurrent(int wheel, int index) {
        if (wheels[wheel] != null) {
            wheels[wheel].setCurrentItem(index);
        }
    }

    private int current(int wheel) {
        return wheels[wheel] == null ? 0 : wheels[wheel].getCurrentItem();
    }

    public void setOnDismissListener(OnDismissListener listener) {
        this.onDismissListener = listener;
    }

    public boolean isShowing() {
        return showing;
    }

    public void show() {
        if (!showing && options.decorView != null) {
            options.decorView.addView(rootView);
            showing = true;
        }
    }

    public void dismiss() {
        dismissImmediately();
    }

    public void dismissImmediately() {
        if (!showing) {
            return;
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        showing = false;
        if (onDismissListener != null) {
            onDismissListener.onDismiss(this);
        }
    }

    public void returnData() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(startYear + current(0), current(1), current(2) + 1, current(3), current(4), current(5));
        if (options.startDate != null && calendar.before(options.startDate)) {
            calendar.setTimeInMillis(options.startDate.getTimeInMillis());
        }
        if (options.endDate != null && calendar.after(options.endDate)) {
            calendar.setTimeInMillis(options.endDate.getTimeInMillis());
        }
        if (options.timeSelectListener != null) {
            options.timeSelectListener.onTimeSelect(calendar.getTime(), null);
        }
    }
}
