/*
 * Shows one monthly city pack as a label and an image. setModel shows the "current month" string
 * instead of the pack's name when the pack's month equals the month that getMonth reports, and
 * then loads the pack image at a square size.
 */
package com.garmetro.map.view.area;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.area.CityMonthPack;
import com.garmetro.map.utils.FrescoManager;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Calendar;

/**
 * 月度city pack 视图
 */
public class MonthPackView extends FrameLayout {
    private SimpleDraweeView monthImageView;
    private TextView monthTextView;
    /**
     * Shared by every instance and created on the first getMonth call. Calendar.getInstance
     * captures the time at that moment, so later reads return the month of that first call for the
     * life of the process.
     */
    private static Calendar calendar = null;

    public MonthPackView(Context context) {
        this(context, null);
    }

    public MonthPackView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MonthPackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(getContext(), R.layout.view_month_pack, this);

        monthTextView = findViewById(R.id.textMonth);
        monthImageView = findViewById(R.id.simpleDraweeImage);
    }

    public void setModel(CityMonthPack monthPack) {

        // Calendar.MONTH counts from 0, so March gives 2 and month becomes 3, matching a pack
        // whose month field is 3.
        int month = getMonth() + 1;

        if (monthPack.month == month) {
            monthTextView.setText(R.string.activity_area_current_month);
        } else {
            monthTextView.setText(monthPack.name);
        }

        // Width and height both use this one pixel size.
        int imageSize = monthImageView.getResources().getDimensionPixelSize(R.dimen.month_city_pack_image_size);

        FrescoManager.setImageUri(this.monthImageView, monthPack.image, imageSize, imageSize, null);
    }

    /**
     * 获取当前月份
     */
    public static int getMonth() {
        // Lazy creation without locking. A race can only make two Calendars, and the field keeps
        // the last one.
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        return calendar.get(Calendar.MONTH);
    }

}
