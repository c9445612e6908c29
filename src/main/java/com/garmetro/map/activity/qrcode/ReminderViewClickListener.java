/*
 * Handles confirming the first-run reminder. It reports the click and stores it as watched, so
 * later visits skip it. It then swaps the reminder for the introduction entrance and resumes
 * scanning, which may ask for camera permission.
 */
package com.garmetro.map.activity.qrcode;

import android.view.View;

import com.garmetro.map.manager.AppPreferences;
import com.garmetro.map.network.ReportApi;
import com.garmetro.map.utils.SingleClickListener;

final class ReminderViewClickListener extends SingleClickListener {
    final QRCodeScanActivity activity;

    ReminderViewClickListener(QRCodeScanActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onSingleClick(View v) {
        ReportApi.reportMessage("scan", "confirm intro", null);
        AppPreferences.setScanRecognitionReminderWatched();
        this.activity.introductionEntranceView.setVisibility(View.VISIBLE);
        this.activity.reminderView.setVisibility(View.GONE);
        this.activity.resumeScan();
    }
}
