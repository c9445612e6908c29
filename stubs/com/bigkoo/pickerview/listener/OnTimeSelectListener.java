// Stand-in for bigkoo Android-PickerView 4.x: the library cannot be had from Maven Central.
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {
    void onTimeSelect(Date date, View v);
}
