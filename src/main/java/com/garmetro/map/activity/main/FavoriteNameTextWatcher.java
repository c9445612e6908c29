/*
 * Keeps the favourite-name dialog in step with the typed text; only afterTextChanged does any
 * work. It centres the text whenever any is present, and it enables and colours the confirm button
 * only when the trimmed text is non-empty.
 */
package com.garmetro.map.activity.main;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.garmetro.map.R;

final class FavoriteNameTextWatcher implements TextWatcher {
    final MapModeFragment outer;
    final EditText text;
    final Button button;

    FavoriteNameTextWatcher(MapModeFragment mapModeFragment, EditText editText, Button button) {
        outer = mapModeFragment;
        text = editText;
        this.button = button;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String newPoiTitle = s.toString();
        // Gravity is based on the raw text, while the button is based on the trimmed text. For
        // example, "  " is centred but leaves the button disabled and in the cancel colour.
        text.setGravity(TextUtils.isEmpty(newPoiTitle) ? android.view.Gravity.START : android.view.Gravity.CENTER);
        button.setEnabled(!TextUtils.isEmpty(newPoiTitle.trim()));
        button.setTextColor(ContextCompat.getColor(outer.getContext(),
                !TextUtils.isEmpty(newPoiTitle.trim()) ? R.color.dialog_confirm_color : R.color.dialog_cancel_color));
    }
}
