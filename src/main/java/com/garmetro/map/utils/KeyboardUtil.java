/*
 * Hides or shows the soft keyboard for the current activity. Both methods do nothing when there is
 * no current activity or when no view in it has focus.
 */
package com.garmetro.map.utils;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.garmetro.map.activity.CKMapApplication;

public final class KeyboardUtil {
    public static void hideImmForced() {
        Activity activity = CKMapApplication.getCurrentActivity();
        if (activity == null) return;
        if (activity.getCurrentFocus() != null) {
            ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).
                    hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Unlike hideImmForced, this is an instance method. toggleSoftInput flips the keyboard's
     * state, so calling it while the keyboard is already visible can hide it.
     */
    public final void showImmForced(View v) {
        Activity activity = CKMapApplication.getCurrentActivity();
        if (activity == null) return;
        if (activity.getCurrentFocus() != null) {
            v.requestFocus();
            ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).
                    toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

}
