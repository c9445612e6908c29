/*
 * Dialog button listener that only hides the soft keyboard opened for the given edit field, found
 * through that field's window token. Nothing typed in the field is read or saved.
 */
package com.garmetro.map.activity;

import android.content.DialogInterface;
import android.widget.EditText;

import com.garmetro.map.utils.InputMethodHelper;

final class MainActivity$11 implements DialogInterface.OnClickListener {
    final EditText editText;
    final MainActivity activity;

    MainActivity$11(MainActivity mainActivity, EditText editText) {
        this.activity = mainActivity;
        this.editText = editText;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        InputMethodHelper.getInstance(this.activity).hideImm(this.editText.getWindowToken(), 0);
    }
}
