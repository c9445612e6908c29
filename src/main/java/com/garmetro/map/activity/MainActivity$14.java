package com.garmetro.map.activity;

import androidx.core.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;

import com.garmetro.map.R;

/**
 * Strips leading whitespace from the title field and enables the confirm button only while it holds text.
 */
final class MainActivity$14 implements TextWatcher {
    final EditText editText;
    final Button confirmButton;
    final MainActivity activity;

    MainActivity$14(MainActivity mainActivity, EditText editText, Button button) {
        this.activity = mainActivity;
        this.editText = editText;
        this.confirmButton = button;
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        String trim = editable.toString().trim();
        // Deleting leading whitespace triggers this watcher again. The second pass finds none and
        // stops, so there is no endless loop. Other whitespace is kept so words can be separated.
        int lead = 0;
        while (lead < editable.length() && Character.isWhitespace(editable.charAt(lead))) {
            lead++;
        }
        if (lead > 0) {
            editable.delete(0, lead);
        }
        // An empty field is left-aligned and the button is disabled and greyed out.
        this.editText.setGravity(TextUtils.isEmpty(trim) ? Gravity.START : Gravity.CENTER);
        this.confirmButton.setEnabled(!TextUtils.isEmpty(trim));
        this.confirmButton.setTextColor(trim.isEmpty() ? ContextCompat.getColor(this.activity, R.color.dialog_cancel_color) : ContextCompat.getColor(this.activity, R.color.dialog_confirm_color));
    }
}
