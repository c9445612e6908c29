/*
 * Shows a welfare campaign page for the device code passed in the launching intent.
 * onInternalCreate records first-entry analytics, binds views and listeners, then calls
 * loadWelfare, which fetches the campaign through WelfareRequest and hands the parsed entity to
 * renderResult. The stored result then supplies the texts for the login and receive dialogs and
 * the prize id for receivePrize, whose success callback calls loadWelfare again. The activity
 * registers itself as an AccountListener so that a login reloads the page, and onInternalDestroy
 * removes that registration. requestTime tags each load so that only the newest response is acted
 * on.
 */
package com.garmetro.map.activity.qrcode;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.activity.BaseStatelessActivity;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.ActivityResultEntity;
import com.garmetro.map.manager.AccountListener;
import com.garmetro.map.manager.ChatManager;
import com.garmetro.map.manager.account.AccountManager;
import com.garmetro.map.manager.account.BaseLoginHandler;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.NetworkMonitor;
import com.garmetro.map.network.WelfareRequest;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.FrescoManager;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.ActivityReceiverIconView;
import com.garmetro.map.view.ActivityStepView;
import com.garmetro.map.view.TextAwesome;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

import java.util.HashMap;

import okhttp3.Request;

public class ActivityActivity extends BaseStatelessActivity implements AccountListener {
    /**
     * Pattern given to CKUtil.formatTimestampToDateString when the receive button shows when the
     * prize was received.
     */
    private static String dateFormat = "yyyy年MM月dd日 HH:mm";
    private static final String PREF_NAME = "sp_activity";
    /**
     * Preference key under which this page records whether it has been entered before; a missing
     * key reads as true, which counts as a first entry.
     */
    private static final String firstEnterKey = "KeyFirstEnter";
    /**
     * Intent extra key for the device code. Its value becomes deviceCode, which is sent with both
     * the load and the receive requests.
     */
    private static String deviceCodeKey = "keyDeviceCode";
    /**
     * Filled from the intent extra in onInternalCreate; loadWelfare turns an empty string into
     * null before the request is sent.
     */
    private String deviceCode = null;
    private TextAwesome backIcon;
    private TextView titleText;
    private View titleRightButton;
    ProgressBar progressBar;
    private View contentContainer;
    private SimpleDraweeView image;
    private TextView welfareTitle;
    private ActivityStepView step1;
    private ActivityStepView step2;
    private ActivityStepView step3;
    private TextView loginButton;
    private TextView receiveButton;
    private View receiveCountContainer;
    private View receiverIconContainer;
    private ActivityReceiverIconView receiverIcon1;
    private ActivityReceiverIconView receiverIcon2;
    private ActivityReceiverIconView receiverIcon3;
    private TextView receiveCountText;
    /**
     * Elapsed-realtime nanoseconds of the most recent load, also passed as that load's callback
     * tag, so callbacks from older loads can tell they are stale.
     */
    private long requestTime;

    /**
     * Last entity that renderResult received, or null before the first good response. The dialog
     * texts and receivePrize read its config, and ReceivePrizeCallback reads its prize id from the
     * same package.
     */
    ActivityResultEntity result;

    /**
     * Starts the page with the given device code stored under deviceCodeKey; a null or empty code
     * later reaches the server as null.
     */
    public static void startActivity(Context context, String deviceCode) {
        Intent intent = new Intent(context, ActivityActivity.class);
        intent.putExtra(deviceCodeKey, deviceCode);
        context.startActivity(intent);
    }

    /**
     * Once Fresco sets the final image, resizes the view to the screen width while keeping the
     * image's aspect ratio.
     */
    private ControllerListener<ImageInfo> imageListener = new BaseControllerListener<ImageInfo>() {
        @Override
        public final void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
            super.onFinalImageSet(id, imageInfo, animatable);
            // Without image info there are no dimensions to scale from, so the current layout
            // stays as it is.
            if (imageInfo == null) {
                return;
            }
            int originWidth = imageInfo.getWidth();
            int originHeight = imageInfo.getHeight();
            // phone width
            int viewWidth = CKUtil.getScreenWidth(getApplicationContext());
            // Height is scaled in double arithmetic and cut to int only at the end; for example, a
            // 750x500 image on a 1080 px wide screen gives 500 * 1080 / 750 = 720. A zero or
            // negative source width gives height 0 instead of dividing by zero.
            int viewHeight = originWidth > 0 ? (int) ((double) originHeight * 1d * viewWidth / originWidth) : 0;
            // The cast needs the image's parent to be a LinearLayout; any other parent would throw
            // ClassCastException here.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) image.getLayoutParams();
            layoutParams.height = viewHeight;
            layoutParams.weight = viewWidth;

            image.setLayoutParams(layoutParams);

        }

        @Override
        public final void onFailure(String id, Throwable throwable) {
            super.onFailure(id, throwable);
        }
    };

    /**
     * Setup order matters: views must be looked up before listeners are attached, and loadWelfare
     * runs last because it touches progressBar and contentContainer.
     */
    @Override
    public void onInternalCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_activity);

        // is first enter?
        SharedPreferences pref = CKMapApplication.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // The flag is read before it is cleared, so this visit still reports "Y" below; every
        // later visit reads false and reports "N".
        boolean waitForCheckFirstEnter = pref.getBoolean(firstEnterKey, true);
        if (waitForCheckFirstEnter) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(firstEnterKey, false);
            editor.apply();
        }
        // report whether this is the first enter
        HashMap<String, String> params = new HashMap<>(1);
        params.put("is_first", waitForCheckFirstEnter ? "Y" : "N");
        Analytics.onEvent("funnel_enter_wifi_activity", params);

        // Users who were already logged in when they arrived are logged with manual = N; a login
        // made on this page is logged with manual = Y from onAccountLoggedIn.
        if (AccountManager.getInstance().isLoggedIn()) {
            logLoggedInFunnel(false);
        }

        deviceCode = getIntent().getStringExtra(deviceCodeKey);

        backIcon = (TextAwesome) findViewById(R.id.awesomeTitleBack);
        titleText = (TextView) findViewById(R.id.textTitle);
        titleRightButton = findViewById(R.id.buttonTitleRight);
        View titleLayout = findViewById(R.id.relativeTitleLayout);

        // The title bar gets the translucent-bar title height, and its top padding is increased by
        // the status bar height so its content sits below the status bar. The cast needs the bar's
        // parent to be a RelativeLayout.
        RelativeLayout.LayoutParams titleLayoutParams = (RelativeLayout.LayoutParams) titleLayout.getLayoutParams();
        titleLayoutParams.height = CKUtil.getTranslucentBarTitleHeight(this);
        titleLayout.setLayoutParams(titleLayoutParams);
        titleLayout.setPadding(
            titleLayout.getPaddingLeft(),
            titleLayout.getTop() + CKUtil.getStatusBarHeight(this),
            titleLayout.getPaddingRight(),
            titleLayout.getPaddingBottom()
        );

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        contentContainer = findViewById(R.id.contentContainer);
        image = (SimpleDraweeView) findViewById(R.id.ivImage);
        welfareTitle = (TextView) findViewById(R.id.welfareTitle);
        step1 = (ActivityStepView) findViewById(R.id.step1);
        step2 = (ActivityStepView) findViewById(R.id.step2);
        step3 = (ActivityStepView) findViewById(R.id.step3);
        loginButton = (TextView) findViewById(R.id.tvLogin);
        receiveButton = (TextView) findViewById(R.id.tvWelfareReceive);
        receiveCountContainer = findViewById(R.id.receiveCountContainer);
        receiverIconContainer = findViewById(R.id.receiverIconContainer);
        receiverIcon1 = (ActivityReceiverIconView) findViewById(R.id.receiverIcon1);
        receiverIcon2 = (ActivityReceiverIconView) findViewById(R.id.receiverIcon2);
        receiverIcon3 = (ActivityReceiverIconView) findViewById(R.id.receiverIcon3);
        receiveCountText = (TextView) findViewById(R.id.tvReceiveCount);

        // Registered here and removed in onInternalDestroy; while registered, a successful login
        // calls onAccountLoggedIn, which reloads the page.
        AccountManager.getInstance().addEventListener(this);

        backIcon.setOnClickListener(clickListener);
        titleRightButton.setOnClickListener(clickListener);
        loginButton.setOnClickListener(clickListener);
        receiveButton.setOnClickListener(clickListener);

        loadWelfare();
    }

    /**
     * Routes each click by view id; both dialog branches read result.config, which holds the
     * campaign's titles and messages once renderResult has stored an entity.
     */
    private SingleClickListener clickListener = new SingleClickListener() {
        @Override
        public final void onSingleClick(View v) {
            switch (v.getId()) {
            case R.id.awesomeTitleBack:
                onBackPressed();
                break;
            case R.id.buttonTitleRight:
                ChatManager.getInstance().startAssistantChat(ActivityActivity.this, ChatManager.ChatFrom.WELFARE_ACTIVITY);
                break;
            case R.id.tvLogin: // login
                // show confirm dialog
                if (!AccountManager.getInstance().isLoggedIn()) {
                    CKUtil.showAlertDialog(CKUtil.createCommonDialog(
                        result.config.login_title,
                        result.config.login_msg,
                        getResources().getString(R.string.cancel),
                        getResources().getString(R.string.wechat_login),
                        true,
                        true,
                        ActivityActivity.this,
                        null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Dismissed before the login starts, so the dialog is not left on
                                // screen during the login flow.
                                AccountManager.getInstance().loginWithWechat(BaseLoginHandler.LoginPurpose.UnKnown, true);
                            }
                        }
                    ));
                }
                break;
            case R.id.tvWelfareReceive: // receive
                // show confirm dialog
                if (AccountManager.getInstance().isLoggedIn()) {
                    CKUtil.showAlertDialog(CKUtil.createCommonDialog(
                        result.config.confirm_title,
                        result.config.confirm_msg,
                        getResources().getString(R.string.cancel),
                        getResources().getString(R.string.confirm),
                        true,
                        true,
                        ActivityActivity.this,
                        null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                receivePrize();
                            }
                        }
                    ));
                }
                break;
            }
        }
    };

    /**
     * Looks up the content views again, and through initTitleViews the title views
     * and title bar sizing, matching onInternalCreate.
     */
    private void initViews() {
        // Gets the title views and applies the same title bar sizing as onInternalCreate.
        initTitleViews();
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        contentContainer = findViewById(R.id.contentContainer);
        image = (SimpleDraweeView) findViewById(R.id.ivImage);
        welfareTitle = (TextView) findViewById(R.id.welfareTitle);
        step1 = (ActivityStepView) findViewById(R.id.step1);
        step2 = (ActivityStepView) findViewById(R.id.step2);
        step3 = (ActivityStepView) findViewById(R.id.step3);
        loginButton = (TextView) findViewById(R.id.tvLogin);
        receiveButton = (TextView) findViewById(R.id.tvWelfareReceive);
        receiveCountContainer = findViewById(R.id.receiveCountContainer);
        receiverIconContainer = findViewById(R.id.receiverIconContainer);
        receiverIcon1 = (ActivityReceiverIconView) findViewById(R.id.receiverIcon1);
        receiverIcon2 = (ActivityReceiverIconView) findViewById(R.id.receiverIcon2);
        receiverIcon3 = (ActivityReceiverIconView) findViewById(R.id.receiverIcon3);
        receiveCountText = (TextView) findViewById(R.id.tvReceiveCount);
    }

    /**
     * Repeats the title view lookup and status-bar-aware title sizing done in onInternalCreate.
     */
    private void initTitleViews() {
        backIcon = (TextAwesome) findViewById(R.id.awesomeTitleBack);
        titleText = (TextView) findViewById(R.id.textTitle);
        titleRightButton = findViewById(R.id.buttonTitleRight);
        View titleLayout = findViewById(R.id.relativeTitleLayout);

        RelativeLayout.LayoutParams titleLayoutParams = (RelativeLayout.LayoutParams) titleLayout.getLayoutParams();
        titleLayoutParams.height = CKUtil.getTranslucentBarTitleHeight(this);
        titleLayout.setLayoutParams(titleLayoutParams);
        titleLayout.setPadding(
            titleLayout.getPaddingLeft(),
            titleLayout.getTop() + CKUtil.getStatusBarHeight(this),
            titleLayout.getPaddingRight(),
            titleLayout.getPaddingBottom()
        );
    }

    /**
     * Repeats the account registration and click wiring done in onInternalCreate.
     */
    private void bindListeners() {
        AccountManager.getInstance().addEventListener(this);

        backIcon.setOnClickListener(clickListener);
        titleRightButton.setOnClickListener(clickListener);
        loginButton.setOnClickListener(clickListener);
        receiveButton.setOnClickListener(clickListener);
    }

    /**
     * Fills the page from one campaign entity: image, title and three steps first, then a branch
     * on login state that sets up the step statuses, buttons and receiver summary.
     */
    private void renderResult(ActivityResultEntity entity) {

        if (entity == null) {
            // A null entity keeps earlier content visible if there is any, and otherwise keeps the
            // container hidden.
            this.contentContainer.setVisibility(this.result == null ? View.GONE : View.VISIBLE);
            return;
        }

        // Stored before anything else so that the dialogs and receivePrize see the campaign now on
        // screen.
        this.result = entity;

        this.contentContainer.setVisibility(View.VISIBLE);
        // image config
        FrescoManager.setImageUri(this.image, this.result.config.image, CKUtil.getScreenWidth(this), CKUtil.getScreenHeight(this), null, this.imageListener);
        // title
        this.titleText.setText(this.result.config.name);

        // not login
        this.receiveButton.setVisibility(View.GONE);
        this.loginButton.setVisibility(View.VISIBLE);
        this.receiveCountContainer.setVisibility(View.GONE);

        // not login also has step texts
        step1.setText(entity.config.steps.get(0));
        step1.setStatus(ActivityStepView.Status.Finished);

        step2.setText(entity.config.steps.get(1));

        step3.setText(entity.config.steps.get(2));
        // The last step hides its connecting line.
        step3.setLineVisible(false);

        // Logged in: the login step is finished, the login button is hidden, and the receiver
        // count area is shown.
        if (AccountManager.getInstance().isLoggedIn()) {

            step2.setStatus(ActivityStepView.Status.Finished);

            // hide login
            this.loginButton.setVisibility(View.GONE);
            this.receiveCountContainer.setVisibility(View.VISIBLE);

            // set receivers
            int iconWidth = CKUtil.dip2px(20.0F);
            int iconHeight = iconWidth;
            // Shows one avatar per received user, up to three; for example, a list of five shows
            // only the first three, and an empty list hides the avatar row.
            if (entity.isReceivedUsersEmpty()) {
                this.receiverIconContainer.setVisibility(View.GONE);
                this.receiverIcon1.setVisibility(View.GONE);
                this.receiverIcon2.setVisibility(View.GONE);
                this.receiverIcon3.setVisibility(View.GONE);
            } else if (entity.received_users.size() == 1) {
                this.receiverIconContainer.setVisibility(View.VISIBLE);
                this.receiverIcon1.setVisibility(View.VISIBLE);
                this.receiverIcon1.setImageUrl(entity.received_users.get(0), iconWidth, iconHeight);
                this.receiverIcon2.setVisibility(View.GONE);
                this.receiverIcon3.setVisibility(View.GONE);
            } else if (entity.received_users.size() == 2) {
                this.receiverIconContainer.setVisibility(View.VISIBLE);
                this.receiverIcon1.setVisibility(View.VISIBLE);
                this.receiverIcon1.setImageUrl(entity.received_users.get(0), iconWidth, iconHeight);
                this.receiverIcon2.setVisibility(View.VISIBLE);
                this.receiverIcon2.setImageUrl(entity.received_users.get(1), iconWidth, iconHeight);
                this.receiverIcon3.setVisibility(View.GONE);
            } else if (entity.received_users.size() >= 3) {
                this.receiverIconContainer.setVisibility(View.VISIBLE);
                this.receiverIcon1.setVisibility(View.VISIBLE);
                this.receiverIcon1.setImageUrl(entity.received_users.get(0), iconWidth, iconHeight);
                this.receiverIcon2.setVisibility(View.VISIBLE);
                this.receiverIcon2.setImageUrl(entity.received_users.get(1), iconWidth, iconHeight);
                this.receiverIcon3.setVisibility(View.VISIBLE);
                this.receiverIcon3.setImageUrl(entity.received_users.get(2), iconWidth, iconHeight);
            }

            // The count comes from received_count, not from the size of received_users, so it can
            // be larger than the number of avatars shown.
            this.receiveCountText.setText("已有" + entity.received_count + "位稀客领奖");

            this.receiveButton.setVisibility(View.VISIBLE);
            // Not yet received: step 3 is in progress and the button shows the identification text
            // in gray. Received: step 3 is finished and the coral button shows received_ts in
            // dateFormat.
            if (!entity.isReceived()) {
                step3.setStatus(ActivityStepView.Status.OnGoing);
                // not received
                this.receiveButton.setTextColor(getResources().getColor(R.color.dim_gray));
                this.receiveButton.setText(getString(R.string.identification));
            } else {
                step3.setStatus(ActivityStepView.Status.Finished);
                this.receiveButton.setTextColor(getResources().getColor(R.color.coral));
                this.receiveButton.setText("已领取：" + CKUtil.formatTimestampToDateString(entity.received_ts, dateFormat));
            }

        } else {
            // Logged out: the login step is in progress, the last step is pending, and the receive
            // button and count area stay hidden.
            step2.setStatus(ActivityStepView.Status.OnGoing);
            step3.setStatus(ActivityStepView.Status.Pending);
        }

    }

    /**
     * Package-visible so that ReceivePrizeCallback can reload the page after a prize is received.
     */
    final void loadWelfare() {
        deviceCode = TextUtils.isEmpty(deviceCode) ? null : deviceCode;

        this.showProgress();
        // Content stays hidden while loading; renderResult shows it again, or showError reports a
        // failure.
        this.contentContainer.setVisibility(View.GONE);

        // Each call replaces the stored time, so a load still in flight, such as one started
        // before a login, becomes stale and its reply is dropped.
        this.requestTime = SystemClock.elapsedRealtimeNanos();

        // The tag is passed as a boxed Long so that isRequestCurrent can compare it with the
        // current requestTime using equals.
        WelfareRequest.getActivityWelfare(this, this.deviceCode, new ResultCallback<CKHTTPJsonResponse>(Long.valueOf(requestTime)) {
            @Override
            public final void onError(Request request, Exception e) {
                if (!isRequestCurrent()) {
                    return;
                }
                CKUtil.logExceptionStacktrace("ResultCallback", e);
                hideProgress();
                // Picks the message by network state: a generic request failure while the network
                // is up, or a network error message while it is down.
                showError(getResources().getString(
                    NetworkMonitor.getInstance().isNetworkOK() ? R.string.request_fail_msg : R.string.network_error_msg_un_clickable));
            }

            @Override
            public final void onResponse(CKHTTPJsonResponse response) {
                if (!isRequestCurrent()) {
                    return;
                }

                hideProgress();

                // A successful reply's data is converted to ActivityResultEntity; if that gives
                // null, renderResult only restores the container's visibility.
                if (response.isRespOK()) {
                    ActivityResultEntity result = response.data.toJavaObject(ActivityResultEntity.class);
                    renderResult(result);
                } else {
                    // For this one code the server's own message is shown; every other failure
                    // gets a generic message chosen by network state.
                    if (response.code.equals("019001")) {
                        showError(response.msg);
                    } else {
                        showError(getResources().getString(
                            NetworkMonitor.getInstance().isNetworkOK() ? R.string.request_fail_msg : R.string.network_error_msg_un_clickable));
                    }
                }
            }

            private boolean isRequestCurrent() {
                // The current requestTime is autoboxed to Long for the comparison; a null tag
                // always counts as stale.
                return this.tag != null && this.tag.equals(ActivityActivity.this.requestTime);
            }
        });
    }

    /**
     * With nothing shown yet, shows a dialog whose button closes the activity. Once content
     * exists, shows a short toast instead, chosen by network state without using msg.
     */
    private void showError(String msg) {
        if (result == null) {
            CKUtil.showAlertDialog(CKUtil.createCommonDialog(
                "",
                msg,
                null,
                getResources().getString(R.string.i_know),
                false,
                true,
                this,
                null,
                new FinishOnConfirmListener(this)
            ));
        } else {
            CKUtil.showCenterShortToast(this, getResources().getString(
                    NetworkMonitor.getInstance().isNetworkOK() ? R.string.request_fail_msg : R.string.network_error_msg_un_clickable));
        }
    }

    /**
     * Does nothing until a campaign has been rendered, because the prize id comes from result;
     * ReceivePrizeCallback hides the progress bar again.
     */
    private void receivePrize() {
        if (result == null) {
            return;
        }
        showProgress();
        WelfareRequest.receiveWelfare(this, this.deviceCode, this.result.config.prize_id, new ReceivePrizeCallback(this));
    }

    /**
     * The null check makes calls made before the view is looked up do nothing.
     */
    private void showProgress() {
        if (this.progressBar == null) {
            return;
        }
        this.progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Package-visible so that ReceivePrizeCallback can hide the bar when its reply arrives.
     */
    void hideProgress() {
        if (this.progressBar == null) {
            return;
        }
        this.progressBar.setVisibility(View.GONE);
    }

    /**
     * Logs the logged-in funnel event; manual is Y only when the login happened on this page.
     */
    private static void logLoggedInFunnel(boolean manual) {
        HashMap<String, String> params = new HashMap<>(1);
        params.put("manual", manual ? "Y" : "N");
        Analytics.onEvent("funnel_wifi_activity_logged_in", params);
    }

    @Override
    public void onAccountLoggedIn(BaseLoginHandler.LoginPurpose purpose) {
        // Logs a manual login and reloads, so renderResult switches to the logged-in layout.
        logLoggedInFunnel(true);
        loadWelfare();
    }

    @Override
    public final void onInternalDestroy() {
        AccountManager.getInstance().removeEventListener(this);
    }

    /**
     * Logout and the other account events are ignored, so the page keeps its current layout until
     * the next load.
     */
    @Override
    public void onAccountLoggedOut() {

    }

    @Override
    public void onAccountRefreshInfo() {

    }

    @Override
    public void onAccountFailedToRefreshInfo(String logTag) {

    }

    @Override
    public void onAccountFailedToLogIn(String message) {

    }
}
