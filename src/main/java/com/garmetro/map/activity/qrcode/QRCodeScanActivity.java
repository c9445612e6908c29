/*
 * Runs a continuous camera QR scanner built on CaptureActivity, and can also decode an image
 * picked from the album. Text from either source reaches onScanResult. That method drops it while
 * isScanPaused is set, otherwise sends it to ScanApi with its source tag. The server's action
 * field then routes to a mini program, a web page, copied text or another activity, or to a dialog
 * that ends the screen. On the first visit a reminder view is shown with scanning paused. The
 * listener classes in this package switch the reminder and introduction overlays and call
 * resumeScan, which restarts decoding only once camera permission is granted.
 */
package com.garmetro.map.activity.qrcode;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.R;
import com.garmetro.map.activity.CKWebActivity;
import com.garmetro.map.manager.AppPreferences;
import com.garmetro.map.manager.WeChatManager;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.ReportApi;
import com.garmetro.map.network.ScanApi;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.AnimatorUtil;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.utils.UriUtils;
import com.garmetro.map.view.CkWebMoreOptionView;
import com.garmetro.map.view.ScanIntroductionView;
import com.garmetro.map.view.ScanRecognitionReminderView;
import com.garmetro.map.view.TextAwesome;
import com.google.zxing.Result;
import com.king.zxing.CaptureActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Request;

public class QRCodeScanActivity extends CaptureActivity {
    /**
     * Request code for the camera permission prompt, checked in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_CAMERA = 110;
    /**
     * Request code for the album picker, checked in onActivityResult.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 111;
    /**
     * Source tag sent to ScanApi and to analytics as "from"; ScanAlbumResultTask passes the text
     * "album" as a literal.
     */
    private static final String CAMERA_FROM = "camera";
    private static final String ALBUM_FROM = "album";

    /**
     * Accepted values of the server's action field, switched on in handleScanResult; any other
     * value leads to the unsupported dialog.
     */
    private static final String ACTION_OPEN_MP = "openmp";
    private static final String ACTION_OPEN_URL = "openurl";
    private static final String ACTION_COPY_TEXT = "copytext";
    private static final String ACTION_ACTIVITY = "activity";
    private View cameraPermissionView;
    private View settingButton;
    private TextView titleRightButton;
    private TextAwesome titleBackIcon;
    private TextView titleText;
    private View titleLayout;
    private View loadingContainer;
    private TextAwesome loadingIcon;
    private ObjectAnimator loadingAnimator;
    /**
     * Gate read by onScanResult: while true, results from both camera and album are dropped. Set
     * by pauseScan and cleared only inside resumeScan when camera permission is held.
     */
    private boolean isScanPaused;
    private static final String UNSUPPORTED_OPERATION_TIP = "暂不支持的操作";
    /**
     * One shared listener for the back icon, the settings link, the album button and the
     * introduction entrance, dispatched by view id.
     */
    private SingleClickListener clickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.tvSetting:
                    openAppSettings();
                    break;
                case R.id.buttonTitleRight:
                    // Picking from the album needs READ_EXTERNAL_STORAGE. Nothing requests it
                    // here; without it, a dialog offers cancel or a jump to the app settings.
                    if (CKUtil.isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        // The chosen image comes back in onActivityResult under
                        // REQUEST_CODE_PICK_IMAGE.
                        QRCodeScanActivity.this.startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
                    } else {
                        CKUtil.showAlertDialog(CKUtil.createCommonDialog(
                                R.string.scan_open_album_permission_dialog_text, R.string.cancel, R.string.go_to_settings,
                                true, true, QRCodeScanActivity.this, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        openAppSettings();
                                    }
                                }
                        ));
                    }
                    break;
                case R.id.awesomeTitleBack:
                    onBackPressed();
                    break;
                // Showing the introduction pauses scanning, so results are ignored while it is up;
                // IntroductionViewClickListener or the back button hides it and resumes.
                case R.id.introductionEntrance:
                    ReportApi.reportMessage("scan", "click intro", null);
                    introductionView.setVisibility(View.VISIBLE);
                    pauseScan();
                    break;
            }
        }
    };
    /**
     * Package-private so the listener classes in this package can toggle these views directly.
     */
    ScanRecognitionReminderView reminderView;
    ScanIntroductionView introductionView;
    View introductionEntranceView;

    @Override
    public int getLayoutId() {
        return R.layout.activity_qrcode_scan;
    }

    @Override
    public boolean isContinuousScan() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // Makes the status bar translucent; initTitleBar then pads the title bar by the status bar
        // height so its content sits below it.
        window.getAttributes().flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        Analytics.onEvent("funnel_click_scan");

        // initViews must run before bindClickListeners, because binding dereferences the views it
        // looks up.
        initViews();
        bindClickListeners();
    }

    private void initViews() {
        introductionEntranceView = findViewById(R.id.introductionEntrance);
        reminderView = findViewById(R.id.scanRecognitionReminderView);
        introductionView = findViewById(R.id.scanIntroductionView);

        initTitleBar();

        cameraPermissionView = findViewById(R.id.cameraPermissionStingView);
        settingButton = findViewById(R.id.tvSetting);

        titleRightButton = findViewById(R.id.buttonTitleRight);
        loadingContainer = findViewById(R.id.scanLoadingContainer);
        loadingIcon = findViewById(R.id.loadingIcon);

        // On the first run the reminder is shown and scanning stays paused until
        // ReminderViewClickListener records it as watched. Later runs resume at once, which also
        // asks for camera permission if it is missing.
        if (AppPreferences.hasWatchedScanRecognitionReminder()) {
            resumeScan();
            reminderView.setVisibility(View.GONE);
            introductionEntranceView.setVisibility(View.VISIBLE);
        } else {
            pauseScan();
            reminderView.setVisibility(View.VISIBLE);
            introductionEntranceView.setVisibility(View.GONE);
        }
    }

    /**
     * Only the flag and the beep and vibration feedback change here; the preview is not stopped.
     */
    private void pauseScan() {
        isScanPaused = true;
        getBeepManager().setPlayBeep(false);
        getBeepManager().setVibrate(false);
    }

    /**
     * With camera permission: restyles the title bar, clears the pause flag, re-enables feedback
     * and restarts preview and decoding. Without it, asks for permission only once the reminder
     * has been watched. On a first run without permission nothing happens, and isScanPaused stays
     * true.
     */
    void resumeScan() {
        if (CKUtil.isPermissionGranted(Manifest.permission.CAMERA)) {
            updateTitleBarStyle();
            isScanPaused = false;
            getBeepManager().setPlayBeep(true);
            getBeepManager().setVibrate(true);
            restartPreviewAndDecode();
        } else if (AppPreferences.hasWatchedScanRecognitionReminder()) {
            requestCameraPermission();
        }
    }

    /**
     * Sets the title bar height to the translucent-bar title height and pushes its content down by
     * the status bar height.
     */
    private void initTitleBar() {
        titleBackIcon = findViewById(R.id.awesomeTitleBack);
        titleRightButton = findViewById(R.id.buttonTitleRight);
        titleText = findViewById(R.id.textTitle);
        titleLayout = findViewById(R.id.relativeTitleLayout);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleLayout.getLayoutParams();
        layoutParams.height = CKUtil.getTranslucentBarTitleHeight(this);
        titleLayout.setLayoutParams(layoutParams);
        titleLayout.setPadding(titleLayout.getPaddingLeft(), titleLayout.getTop() + CKUtil.getStatusBarHeight(this), titleLayout.getPaddingRight(), titleLayout.getPaddingBottom());
    }

    /**
     * The overlay listeners get this activity so they can reach its package-private views and
     * resumeScan.
     */
    private void bindClickListeners() {
        reminderView.setReminderViewClickListener(new ReminderViewClickListener(QRCodeScanActivity.this));
        introductionView.setIntroductionViewClickListener(new IntroductionViewClickListener(QRCodeScanActivity.this));
        titleBackIcon.setOnClickListener(clickListener);
        settingButton.setOnClickListener(clickListener);
        titleRightButton.setOnClickListener(clickListener);
        introductionEntranceView.setOnClickListener(clickListener);
    }

    /**
     * Two looks keyed on camera permission. Granted: a dark translucent bar, white text and the
     * album button. Denied: a white bar, grey text, no album button, and the permission prompt
     * view shown.
     */
    private void updateTitleBarStyle() {
        if (CKUtil.isPermissionGranted(Manifest.permission.CAMERA)) {
            titleLayout.setBackgroundResource(R.color.mask_black_60);
            titleBackIcon.setTextColor(getResources().getColor(R.color.white));
            titleText.setTextColor(getResources().getColor(R.color.white));
            titleRightButton.setVisibility(View.VISIBLE);
            cameraPermissionView.setVisibility(View.GONE);
        } else {
            titleLayout.setBackgroundResource(R.color.white);
            titleBackIcon.setTextColor(getResources().getColor(R.color.dim_gray));
            titleText.setTextColor(getResources().getColor(R.color.taupe));
            titleRightButton.setVisibility(View.GONE);
            cameraPermissionView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the loading animator lazily on first use and reuses it afterwards; onScanResult
     * repeats these same steps inline.
     */
    private void showLoading() {
        loadingContainer.setVisibility(View.VISIBLE);
        if (loadingAnimator == null) {
            loadingAnimator = AnimatorUtil.getLoadingAnimator(loadingIcon);
        }
        AnimatorUtil.startAnimator(loadingAnimator);
    }

    private void hideLoading() {
        loadingContainer.setVisibility(View.GONE);
        // The null check covers a hide before any show, such as onDestroy when no scan was made.
        if (loadingAnimator != null) {
            AnimatorUtil.stopAnimator(loadingAnimator);
        }
    }

    @Override
    public void onDestroy() {
        hideLoading();
        super.onDestroy();
    }

    /**
     * Collects the missing permissions and asks only when the list is non-empty; the answer
     * arrives in onRequestPermissionsResult under REQUEST_CODE_CAMERA.
     */
    private void requestCameraPermission() {
        List<String> permissions = new ArrayList<>(2);

        if (!CKUtil.isPermissionGranted(Manifest.permission.CAMERA)) {
            permissions.add(Manifest.permission.CAMERA);
        }

        if (permissions.size() > 0) {
            ActivityCompat.requestPermissions(QRCodeScanActivity.this, permissions.toArray(new String[permissions.size()]), REQUEST_CODE_CAMERA);
        }
    }

    private void openAppSettings() {
        // A "package:" URI with this app's package name opens its own details page in the system
        // settings.
        Uri uri = Uri.parse("package:" + getPackageName());
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
        startActivity(intent);
    }

    /**
     * Resolves the picked image to a file path. An empty or null path shows the failure dialog.
     * Otherwise ScanAlbumTask decodes the image on a new thread and posts the text back through
     * ScanAlbumResultTask.
     */
    private void handleAlbumResult(Intent data) {
        String path = UriUtils.INSTANCE.getImagePath(this, data);
        if (TextUtils.isEmpty(path)) {
            showScanFailedDialog();
            return;
        }
        runInBackground(new ScanAlbumTask(this, path));
    }

    /**
     * Starts a new thread for each call.
     */
    private static void runInBackground(final Runnable runnable) {
        new Thread(runnable).start();
    }

    @Override
    public void onResult(Result rawResult) {
        // Camera decode callback from the base class; the text is tagged with CAMERA_FROM.
        onScanResult(rawResult.getText(), CAMERA_FROM);
    }

    /**
     * Shared entry for camera and album text. The order is: drop the text when paused, show a
     * dialog when it is empty, then show loading and call ScanApi. Both network callbacks hide
     * loading before any branch, so the spinner is down before a dialog or new screen appears.
     */
    public void onScanResult(String result, final String fromType) {
        if (isScanPaused) {
            return;
        }

        // Null or empty text gives a two-button dialog: exit finishes the activity, and the other
        // button dismisses it and resumes scanning.
        if (TextUtils.isEmpty(result)) {
            CKUtil.showAlertDialog(CKUtil.createCommonDialog(R.string.scan_null_dialog_text,
                    R.string.exit, R.string.scan_unsupport_dialog_posName, true, true, QRCodeScanActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            resumeScan();
                        }
                    }), false);
            return;
        }

        // Same steps as showLoading.
        loadingContainer.setVisibility(View.VISIBLE);
        if (loadingAnimator == null) {
            loadingAnimator = AnimatorUtil.getLoadingAnimator(loadingIcon);
        }
        AnimatorUtil.startAnimator(loadingAnimator);
        ScanApi.scan(result, fromType, new ResultCallback<CKHTTPJsonResponse>() {
            @Override
            public void onError(Request request, Exception e) {
                hideLoading();
                showScanFailedDialog();
            }

            @Override
            public void onResponse(CKHTTPJsonResponse response) {
                hideLoading();
                // A successful response carries data whose action field picks the handler.
                if (response.isRespOK()) {
                    handleScanResult(response.data, fromType);
                    return;
                }
                // The code was read but its content is not supported
                if (response.code.equals("018001")) {
                    showUnsupportedDialog();
                    return;
                }
                // Any other non-OK code, like a network error, ends in the failure dialog, and
                // both its buttons finish the activity.
                showScanFailedDialog();
            }
        });
    }

    /**
     * Logs the recognition with its source and action, then dispatches on action. Every branch
     * either leaves this screen or shows a dialog, except the mini-program branch.
     */
    private void handleScanResult(JSONObject resultData, String fromType) {
        String action = resultData.getString("action");
        HashMap<String, String> eventValue = new HashMap<>(2);
        eventValue.put("from", fromType);
        eventValue.put("action", action);
        Analytics.onEvent("funnel_scan_code_recognized", eventValue);
        switch (action) {
            case ACTION_OPEN_MP: {
                openMiniProgram(resultData);
                break;
            }
            case ACTION_OPEN_URL: {
                openWebPage(resultData);
                break;
            }
            case ACTION_COPY_TEXT: {
                copyTextResult(resultData);
                break;
            }
            case ACTION_ACTIVITY: {
                handleDeviceScan(resultData);
                break;
            }
            default:
                showUnsupportedDialog();
                break;
        }
    }

    /**
     * Only one a_id value is handled: it opens ActivityActivity with device_code and closes the
     * scanner; any other value shows the unsupported dialog.
     */
    private void handleDeviceScan(JSONObject resultData) {
        String aCode = resultData.getString("a_id");
        if ("hqmy_wifi".equals(aCode)) {
            String deviceCode = resultData.getString("device_code");
            ActivityActivity.startActivity(this, deviceCode);
            QRCodeScanActivity.this.finish();
        } else {
            showUnsupportedDialog();
        }
    }

    /**
     * Options are added in a fixed order: Refresh, CopyUrl if can_copy_url, CustomService, then
     * OpenInBrowser if can_open_system. For example, can_copy_url false with can_open_system true
     * gives Refresh, CustomService, OpenInBrowser. The scanner finishes after the web page starts.
     */
    private void openWebPage(JSONObject resultData) {
        String url = resultData.getString("url");
        List<CkWebMoreOptionView.Type> optionTypes = new ArrayList<>(4);
        optionTypes.add(CkWebMoreOptionView.Type.Refresh);
        if (resultData.getBoolean("can_copy_url")) {
            optionTypes.add(CkWebMoreOptionView.Type.CopyUrl);
        }
        optionTypes.add(CkWebMoreOptionView.Type.CustomService);
        if (resultData.getBoolean("can_open_system")) {
            optionTypes.add(CkWebMoreOptionView.Type.OpenInBrowser);
        }
        CKWebActivity.startGeneralActivity(this, url, true, optionTypes, null);
        QRCodeScanActivity.this.finish();
    }

    /**
     * Static and without finish(), so unlike the other handlers the scanner stays open. The path
     * is formatted with the SCAN launch source, then launched by mp_id.
     */
    private static void openMiniProgram(JSONObject resultData) {
        String path = resultData.getString("path");
        String formattedPath = WeChatManager.formatMiniProgramPath(path, WeChatManager.LaunchMPFrom.SCAN);
        WeChatManager.launchMiniProgram(resultData.getString("mp_id"), formattedPath);
    }

    /**
     * Passes text and msg to CKUtil.copyText, then closes the scanner.
     */
    private void copyTextResult(JSONObject resultData) {
        CKUtil.copyText(resultData.getString("text"), resultData.getString("msg"));
        finish();
    }

    /**
     * Both buttons dismiss the dialog and finish, so any unsupported result ends the scan screen.
     */
    private void showUnsupportedDialog() {
        CKUtil.showAlertDialog(CKUtil.createCommonDialog(
                R.string.scan_unsupport_dialog_text,
                R.string.i_know,
                R.string.i_know,
                false, true, this,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                }), false);
    }

    /**
     * Same shape as the unsupported dialog but with the failure text; both buttons finish the
     * activity.
     */
    private void showScanFailedDialog() {
        CKUtil.showAlertDialog(CKUtil.createCommonDialog(
                R.string.scan_fail_dialog_text,
                R.string.i_know,
                R.string.i_know,
                false, true, this,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                }), false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The permission state is re-read instead of grantResults. Granted resumes scanning;
        // denied restyles the title bar to show the permission prompt view.
        switch (requestCode) {
            case REQUEST_CODE_CAMERA:
                if (CKUtil.isPermissionGranted(Manifest.permission.CAMERA)) {
                    resumeScan();
                } else {
                    updateTitleBarStyle();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK pick with non-null data is handled; a cancelled pick leaves the scanner
        // as it was.
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                case REQUEST_CODE_PICK_IMAGE: {
                    handleAlbumResult(data);
                }
                break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while the first-run reminder is visible, so it must be confirmed. An
        // open introduction is closed and scanning resumed instead of leaving. Otherwise back
        // behaves as normal.
        if (reminderView.getVisibility() == View.VISIBLE) {
            return;
        }
        if (introductionView.getVisibility() == View.VISIBLE) {
            introductionView.setVisibility(View.GONE);
            resumeScan();
            return;
        }
        super.onBackPressed();
    }
}
