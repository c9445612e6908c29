package com.garmetro.map.view;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

/**
 * Refreshes the number and percent texts of a horizontal ProgressDialog from its bar.
 */
final class ProgressHandler extends Handler {
    final ProgressDialog dialog;

    ProgressHandler(ProgressDialog progressDialog) {
        super(Looper.getMainLooper());
        this.dialog = progressDialog;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        int progress = dialog.progressBar.getProgress();
        int max = dialog.progressBar.getMax();
        if (dialog.numberFormatter != null) {
            dialog.progressNumberView.setText(dialog.numberFormatter.format(progress, max));
        } else {
            dialog.progressNumberView.setText("");
        }
        if (dialog.numberFormat != null) {
            SpannableString percent = new SpannableString(dialog.numberFormat.format((double) progress / (double) max));
            percent.setSpan(new StyleSpan(Typeface.BOLD), 0, percent.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            dialog.progressPercentView.setText(percent);
        } else {
            dialog.progressPercentView.setText("");
        }
    }
}
