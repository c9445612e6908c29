/*
 * Click handler for the introduction overlay. It hides the activity's introduction view and calls
 * resumeScan, which restarts scanning only if camera permission is held.
 */
package com.garmetro.map.activity.qrcode;

import android.view.View;

import com.garmetro.map.utils.SingleClickListener;

final class IntroductionViewClickListener extends SingleClickListener {
    final QRCodeScanActivity activity;

    IntroductionViewClickListener(QRCodeScanActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onSingleClick(View v) {
        this.activity.introductionView.setVisibility(View.GONE);
        this.activity.resumeScan();
    }
}
