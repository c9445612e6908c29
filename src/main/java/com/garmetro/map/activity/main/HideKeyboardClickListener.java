/*
 * Cancel action of the favourite-name dialog. It forces the soft keyboard closed, because that
 * dialog is opened with the keyboard shown.
 */
package com.garmetro.map.activity.main;

import android.content.DialogInterface;

import com.garmetro.map.utils.KeyboardUtil;

final class HideKeyboardClickListener implements DialogInterface.OnClickListener {
    final MapModeFragment outer;

    HideKeyboardClickListener(MapModeFragment mapModeFragment) {
        outer = mapModeFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        KeyboardUtil.hideImmForced();
    }
}
