/*
 * Spreads digits typed into a hidden input field across the password grid. The field is kept
 * holding only the first digit, so each new keystroke arrives as a second character that fills the
 * next empty slot of the view's password array and its cell.
 */
package com.velnetor.rylib.wallet.widget.passwordview;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * <p>
 * 输入框的文本监听类
 */
class GridPasswordViewTextWatcher implements TextWatcher {
    final GridPasswordView passwordView;

    GridPasswordViewTextWatcher(GridPasswordView passwordView) {
        this.passwordView = passwordView;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s != null) {
            String input = s.toString();
            // A one-character field is the first digit, so it is stored in slot 0.
            if (input.length() == 1) {
                passwordView.mPasswordArr[0] = input;
                passwordView.notifyTextChanged();
            } else if (input.length() == 2) {
                // Example: field "12" yields "2", which goes into the first null slot and that
                // slot's cell.
                String num = input.substring(1);
                for (int i = 0; i < passwordView.mPasswordArr.length; ++i) {
                    if (passwordView.mPasswordArr[i] == null) {
                        passwordView.mPasswordArr[i] = num;
                        passwordView.mViewArr[i].setText(num);
                        passwordView.notifyTextChanged();
                        break;
                    }
                }
                // The listener is detached while the field is reset to slot 0's text; otherwise
                // setText would call back into this method.
                passwordView.mInputView.removeTextChangedListener(this);
                passwordView.mInputView.setText(passwordView.mPasswordArr[0]);
                if (passwordView.mInputView.getText().length() > 0) {
                    passwordView.mInputView.setSelection(1);
                }
                passwordView.mInputView.addTextChangedListener(this);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
