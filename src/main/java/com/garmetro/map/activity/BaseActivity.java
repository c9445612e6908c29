/*
 * Gives every screen the window and UI helpers it shares: status-bar, cutout and navigation-bar
 * styling, full-screen progress dialogs looked up by id, a loading overlay on the decor view, and
 * soft-keyboard control. A few lifecycle overrides keep state between calls. onResume records the
 * window's navigation-bar colour once, and setNavBarBgToDefaultColor restores it. onActivityResult
 * stores the "from" extra that getVideoActivityDismissedFor returns. onStop calls
 * RecordManager.flushAll, and onDestroy drops tracked dialogs and, on API 23 and below, View
 * references held by InputMethodManager. prepareWindow is meant to run before setContentView, and
 * a progress dialog stays tracked under its id until dismissProgressDialog is called with that id.
 */
package com.garmetro.map.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.garmetro.map.R;
import com.garmetro.map.manager.data.RecordManager;

import java.lang.reflect.Field;
import java.util.HashMap;

public abstract class BaseActivity extends FragmentActivity {

    private final static String TAG = "BaseActivity";
    /**
     * Ids for showProgressDialog and dismissProgressDialog; only one dialog can be tracked under a
     * given id at a time.
     */
    public static final String LOGIN_PROGRESS_DIALOG_ID = "login_progress_dialog";
    public static final String LOGOUT_PROGRESS_DIALOG_ID = "logout_progress_dialog";
    public static final String LOCATION_PICKER_REVERSE_GEOCODE_DIALOG_ID = "location_picker_reverse_geocode_area_dialog";


    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTranslucentStatusFlag() {
        // Changes the live attributes object in place instead of going through setAttributes, so
        // no window update is sent; the flag takes effect only when the attributes are next
        // applied to the window.
        getWindow().getAttributes().flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
    }

    /**
     * Window set-up that screens call before setContentView: a translucent status bar.
     */
    public void prepareWindow() {
        setTranslucentStatusFlag();
    }

    /**
     * Sets a WindowManager.LayoutParams cutout mode; below API 28 the call does nothing. It writes
     * the attributes back with setAttributes, so it also applies to a window that is already
     * shown.
     */
    @TargetApi(Build.VERSION_CODES.P)
    public void setCutoutMode(int mode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = mode;
            getWindow().setAttributes(lp);
        }
    }


    /**
     * Navigation-bar colour the window had on the first onResume, kept for
     * setNavBarBgToDefaultColor; it stays 0 until then. hasCapturedNavBarColor makes the read
     * happen only once.
     */
    private int defaultNavBarColor;
    private boolean hasCapturedNavBarColor;

    /**
     * Returns the "from" extra of the last non-null result Intent seen by onActivityResult, or
     * null if none arrived or the extra was absent.
     */
    public String getVideoActivityDismissedFor() {
        return videoActivityDismissedFor;
    }

    public void setNavBarBgColor(@ColorRes int color) {
        // The argument must be a colour resource id, which is resolved to an ARGB value here; an
        // id that is not a colour resource makes getColor throw Resources.NotFoundException.
        getWindow().setNavigationBarColor(getResources().getColor(color));
    }

    public void setNavBarBgToDefaultColor() {
        // Before the first onResume this applies 0, which is a fully transparent colour.
        getWindow().setNavigationBarColor(defaultNavBarColor);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);  // must call super, or the intent would be discarded
        setIntent(intent);  // this makes intent global, and can be referenced later
        getClass().getName();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getClass().getName();
        StringBuilder sb = new StringBuilder();
        sb.append("on create ; hashCode=").append(Integer.toHexString(this.hashCode()));
        sb.append("; savedInstanceState : ").append(savedInstanceState == null ? "null" : savedInstanceState.toString());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getClass().getName();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        getClass().getName();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        getClass().getName();
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        getClass().getName();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getClass().getName();
    }

    @Override
    public void onDestroy() {
        progressDialogs.clear();
        super.onDestroy();
        // Runs after super.onDestroy, so the framework teardown has finished before
        // InputMethodManager's View fields are cleared.
        clearInputMethodViewReferences();
        getClass().getName();
        StringBuilder sb = new StringBuilder();
        sb.append("on destroy; hashCode=").append(Integer.toHexString(this.hashCode()));
    }

    @Override
    public void onPause() {
        super.onPause();
        getClass().getName();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The colour is read on the first resume, so any colour set during onCreate becomes the
        // default. Later resumes keep that first value even if setNavBarBgColor has changed the
        // bar since.
        if (!hasCapturedNavBarColor) {
            defaultNavBarColor = getWindow().getNavigationBarColor();
            hasCapturedNavBarColor = true;
        }
        getClass().getName();
    }

    @Override
    public void onStart() {
        super.onStart();
        getClass().getName();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs on every stop of any subclass screen, so with several screens stacked it runs once
        // per stop.
        RecordManager.flushAll();
        getClass().getName();
    }

    private String videoActivityDismissedFor;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        getClass().getName();
        super.onActivityResult(requestCode, resultCode, data);
        // A null result Intent leaves the earlier value in place. A non-null one without a "from"
        // extra resets it to null.
        if (data != null) {
            videoActivityDismissedFor = data.getStringExtra("from");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        StringBuilder sb = new StringBuilder();
        sb.append("onConfigurationChanged: ").append(newConfig);
    }

    /**
     * Maps caller-chosen ids to their dialogs. This map is how showProgressDialog refuses a
     * duplicate id and how dismissProgressDialog finds the dialog later.
     */
    private HashMap<String, AlertDialog> progressDialogs = new HashMap<>();

    /**
     * Shows a non-cancelable AlertDialog that fills the display with the dialog_progress layout,
     * and records it under dialogId; if the id is already tracked it returns false and shows
     * nothing. dimAmount is used only within 0..1, so -1 keeps the theme's dim.
     * needDisableWindowAnimation swaps in a transparent background.
     */
    public boolean showProgressDialog(String dialogId, String message, float dimAmount, boolean needDisableWindowAnimation) {
        StringBuilder sb = new StringBuilder();
        sb.append("showProgressDialog: dialogId = ").append(dialogId);

        if (progressDialogs.containsKey(dialogId)) return false;

        AlertDialog ad = new AlertDialog.Builder(this).setCancelable(false).create();
        // The dialog is shown before its window is customised, because AlertDialog installs its
        // own content when first shown; setting the content view afterwards replaces that empty
        // content.
        ad.show();

        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();

        Window alertWindow = ad.getWindow();
        if (alertWindow != null) {

            if (dimAmount >= 0.0f && dimAmount <= 1.0f) {
                alertWindow.setDimAmount(dimAmount);
            }
            if (needDisableWindowAnimation) {
                alertWindow.setBackgroundDrawableResource(android.R.color.transparent);
            }

            WindowManager.LayoutParams wmlp = alertWindow.getAttributes();
            Point size = new Point();
            // Example: on a 1080x1920 usable display the dialog window becomes 1080x1920. getSize
            // returns the app-usable size, which can leave out system decorations.
            display.getSize(size);
            wmlp.width = size.x;
            wmlp.height = size.y;
            alertWindow.setAttributes(wmlp);

            View rootView = View.inflate(this, R.layout.dialog_progress, null);
            // With a null or empty message the text view keeps the visibility the layout gives it.
            boolean hasValidMessage = !TextUtils.isEmpty(message);
            if (hasValidMessage) {
                TextView tvMsg = (TextView) rootView.findViewById(R.id.textMessage);
                tvMsg.setVisibility(View.VISIBLE);
                tvMsg.setText(message);
            }

            alertWindow.setContentView(rootView);
        }

        // The dialog is recorded even if getWindow returned null, so its id counts as in use until
        // dismissed.
        progressDialogs.put(dialogId, ad);
        return true;
    }

    public boolean showProgressDialog(String dialogId, String message) {
        // A dim of -1 fails the 0..1 check and keeps the theme's dim; the background is made
        // transparent.
        return showProgressDialog(dialogId, message, -1.f, true);
    }

    public void dismissProgressDialog(String dialogId) {
        // The id is removed before the dismiss, so the same id can be shown again at once. An
        // unknown id is ignored, and a dialog that is no longer showing is only forgotten.
        if (progressDialogs.containsKey(dialogId)) {
            AlertDialog dialog = progressDialogs.remove(dialogId);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * 点击EditText以外区域使软键盘隐藏
     *
     * @param ev event
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Activity.onTouchEvent gets only touches that no view consumed, so a tap on blank space
        // hides the keyboard. Focus then moves to the decor view so the EditText loses it.
        // HIDE_NOT_ALWAYS leaves a keyboard that was shown with SHOW_FORCED.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                Window window = getWindow();
                if (window != null) {
                    View decorView = window.getDecorView();
                    decorView.requestFocus();
                }
            }
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Does nothing for a null view or a missing service. Flag 0 hides the keyboard however it was
     * shown.
     */
    public void hideKeyboard(@Nullable EditText edit) {
        if (edit == null) {
            return;
        }

        InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (im == null) {
            return;
        }

        im.hideSoftInputFromWindow(edit.getWindowToken(), 0);
    }

    public void showKeyboard(@Nullable EditText edit) {
        if (edit == null) {
            return;
        }

        InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (im == null) {
            return;
        }

        // toggleSoftInput flips the current state, so hiding first makes sure the toggle opens the
        // keyboard instead of closing it.
        hideKeyboard(edit);
        im.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
        edit.requestFocus(View.FOCUS_BACKWARD);
    }


    /**
     * Clears the View references held by InputMethodManager so the activity is not leaked (API 23 and below).
     */
    private void clearInputMethodViewReferences() {
        // Returns on API 24 and above, so the reflection below runs only on API 23 and older.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            return;
        }

        try {
            InputMethodManager imr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            // Checks every declared field of InputMethodManager and sets to null each one that
            // currently holds a View, whatever its name; any failure is swallowed.
            Field[] declaredFields = InputMethodManager.class.getDeclaredFields();
            for (Field f1 : declaredFields) {
                f1.setAccessible(true);
                Object object = f1.get(imr);
                if (object instanceof View) {
                    f1.set(imr, null);
                }
            }
        } catch (Exception e) {
        }
    }

    public boolean isActivityRunning() {
        // True until the activity is finishing or destroyed; canShowAssistantNotification in
        // BaseStatelessActivity checks it.
        return !(isDestroyed() || isFinishing());
    }

    public boolean isActiveActivity() {
        // Activity does not override equals, so this is an identity check against the activity
        // CKMapApplication reports as active.
        return this.equals(CKMapApplication.getActiveActivity());
    }

    public void showTranslationStatusBar() {
        final Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        final View decor = window.getDecorView();
        int uiOption = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // setSystemUiVisibility replaces the whole flag set, so each of these four status-bar
        // methods undoes the others. For example, showStatusBar after setFullScreen brings the
        // navigation bar back. This one lays content under a visible, transparent status bar.
        decor.setSystemUiVisibility(uiOption);
        window.setStatusBarColor(Color.TRANSPARENT);
    }


    public void showStatusBar() {
        final Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        final View decor = window.getDecorView();
        // SYSTEM_UI_FLAG_VISIBLE is 0, so every system UI flag is reset, including
        // layout-fullscreen.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    public void hideStatusBar() {
        Window window = getWindow();
        // FLAG_FULLSCREEN hides the status bar, while the layout flag lets content extend into its
        // area; the navigation bar is untouched.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        final View decor = window.getDecorView();
        int uiOption = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decor.setSystemUiVisibility(uiOption);
    }

    /**
     * 显示该控件的页面会挡住状态栏
     */
    @SuppressLint("InlinedApi")
    public void setFullScreen() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        final View decor = window.getDecorView();
        // Also hides the navigation bar. With IMMERSIVE rather than IMMERSIVE_STICKY, a swipe from
        // the edge brings the bars back and clears these flags, while LAYOUT_STABLE keeps the
        // insets steady during that.
        int uiOption = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
        decor.setSystemUiVisibility(uiOption);
    }


    /**
     * The overlay currently attached to the decor view, or null when none is shown; show and hide
     * both synchronize on the activity.
     */
    private View loadingProgressBar = null;


    public synchronized void showLoadingProgressBar(boolean clickable) {
        ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        // Adds a view only when none is present, so repeated calls keep the first view and its
        // first clickable setting. With clickable true the overlay takes taps meant for the views
        // beneath it.
        if (loadingProgressBar == null) {
            // Inflated with no parent, so the layout root's own layout params are dropped and
            // addView gives it the decor view's defaults.
            loadingProgressBar = LayoutInflater.from(getBaseContext()).inflate(R.layout.activity_base_progross_bar, null, false);
            loadingProgressBar.setClickable(clickable);
            decorView.addView(loadingProgressBar);
        }
    }

    synchronized public void hideLoadingProgressBar() {
        ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        if (loadingProgressBar != null) {
            decorView.removeView(loadingProgressBar);
            loadingProgressBar = null;
        }
    }
}
