/*
 * Closes the dialog and then finishes the ActivityActivity it was given; showError uses it when no
 * content has ever loaded.
 */
package com.garmetro.map.activity.qrcode;

import android.content.DialogInterface;

final class FinishOnConfirmListener implements DialogInterface.OnClickListener {
    final ActivityActivity activity;

    FinishOnConfirmListener(final ActivityActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.finish();
    }
}
