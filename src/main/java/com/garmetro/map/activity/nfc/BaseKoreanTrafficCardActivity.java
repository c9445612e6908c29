/*
 * Gives the card screens a white status bar on creation and a set of dialog helpers: a login
 * prompt, a result HUD, success and failure dialogs that differ only in their icon, and a
 * full-screen blocking progress dialog. showProgress and dismissProgress share three fields
 * (dialog, text view, animator), which hold values only between a showProgress call and the next
 * dismissProgress. onBackPressed reads the same dialog, so Back is ignored while progress is
 * visible. Subclasses call showProgress before asynchronous work and dismissProgress from its
 * callbacks.
 */
package com.garmetro.map.activity.nfc;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.activity.BaseStatelessActivity;
import com.garmetro.map.utils.AnimatorUtil;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.nfc.NfcUtil;

public abstract class BaseKoreanTrafficCardActivity extends BaseStatelessActivity {

    /**
     * Null when no progress dialog has been created or after dismissProgress; onBackPressed uses
     * it to decide whether to swallow Back.
     */
    private AlertDialog progressDialog;
    private TextView progressTextView;
    private ObjectAnimator loadingAnimator;

    @Override
    public void onInternalCreate(Bundle savedInstanceState) {
        CKUtil.setStatusBarColor(getWindow(), getResources().getColor(R.color.white), true);
    }

    @Override
    public void onInternalDestroy() {

    }

    /**
     * Builds a two-button dialog labelled "Cancel" and "Log in now" and passes the caller's
     * listener to createCommonDialog with them.
     */
    protected final void showLoginDialog(String title, String content, DialogInterface.OnClickListener listener) {
        CKUtil.showAlertDialog(
                CKUtil.createCommonDialog(
                        title,
                        content,
                        "取消",
                        "立即登录",
                        true,
                        true,
                        this,
                        null,
                        listener), false);
    }

    protected final void showResultHud(String hudText) {
        NfcUtil.showResultHud(this, hudText);
    }

    protected final void showSuccessDialog(String title, String content) {
        showSuccessDialogWithAction(title, content, null);
    }

    private void showSuccessDialogWithAction(String title, String content, DialogInterface.OnClickListener listener) {
        showResultDialog(true, title, content, listener);
    }

    protected final void showFailureDialog(String title, String content) {
        showResultDialog(false, title, content, null);
    }

    /**
     * Shows a single "Got it" button (the other label is empty); isSuccess only chooses between
     * the success and fail drawables.
     */
    private void showResultDialog(boolean isSuccess, String title, String content, DialogInterface.OnClickListener listener) {
        CKUtil.showAlertDialog(CKUtil.createCommonDialog(title, content, "", "我知道了", isSuccess ? R.drawable.traffic_card_success_result : R.drawable.traffic_card_fail_result, false, true, true, this, null, listener), false);
    }

    /**
     * Reuses one dialog. The layout, text view and animator are built only the first time the
     * dialog is shown after creation or after dismissProgress cleared them. Calls made
     * while it is already showing only replace the text.
     */
    protected final void showProgress(String content) {
        // setCancelable(false) stops Back and outside touches from closing the dialog, so only
        // dismissProgress removes it.
        if (progressDialog == null) {
            progressDialog = new AlertDialog.Builder(this).setCancelable(false).create();
        }
        // The dialog is shown, sized and filled only when it is not already visible; the later
        // text update runs on every call.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
            Display display = getWindowManager().getDefaultDisplay();

            Window window = progressDialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
                WindowManager.LayoutParams lp = window.getAttributes();

                Point point = new Point();
                display.getSize(point);
                // Sizes the window to the whole default display, so the transparent dialog covers
                // the screen behind the centred progress content.
                lp.width = point.x;
                lp.height = point.y;
                window.setAttributes(lp);
                View v = View.inflate(this, R.layout.dialog_korean_traffic_card_progress, null);
                progressTextView = v.findViewById(R.id.progressText);
                LinearLayout.LayoutParams pLP = (LinearLayout.LayoutParams) progressTextView.getLayoutParams();
                // The text is limited to 60% of the screen width, for example 648 px on a 1080 px
                // wide screen.
                pLP.width = (int) (CKUtil.getScreenWidth(this) * 0.6);
                progressTextView.setLayoutParams(pLP);
                // Spins the progress icon with a 1500 ms loading animator, which dismissProgress
                // stops.
                loadingAnimator = AnimatorUtil.getLoadingAnimator(v.findViewById(R.id.progressIcon), 1500);
                window.setContentView(v);
            }
            AnimatorUtil.startAnimator(loadingAnimator);
        }

        progressTextView.setVisibility(View.VISIBLE);
        progressTextView.setText(content);
    }

    // Dismisses the progress dialog and releases its views and animator.
    protected final void dismissProgress() {
        if (progressDialog == null) {
            return;
        }

        // Stops the animator before dismissing, and clears all three fields so the next
        // showProgress builds a fresh dialog.
        AnimatorUtil.stopAnimator(loadingAnimator);
        progressDialog.dismiss();
        progressDialog = null;
        progressTextView = null;
        loadingAnimator = null;
    }

    @Override
    public void onBackPressed() {
        // Keeps the user from leaving the screen while a request or login started with
        // showProgress is running.
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }
        super.onBackPressed();
    }
}
