/*
 * Closes the fragment's copy-address dialog; MapModeFragment attaches it to the dialog layout's
 * root view.
 */
package com.garmetro.map.activity.main;

import android.view.View;

import com.garmetro.map.utils.SingleClickListener;

final class DismissDialogClickListener extends SingleClickListener {
    final MapModeFragment outer;

    DismissDialogClickListener(MapModeFragment mapModeFragment) {
        outer = mapModeFragment;
    }

    @Override
    public void onSingleClick(View v) {
        outer.copyAddressDialog.dismiss();
    }
}
