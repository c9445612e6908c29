/*
 * Shows a full-window overlay before opening a WeChat mini program for a product, and opens it
 * directly when no overlay is needed. launchMiniProgram builds the launch parameters; when the
 * program id matches the configured one, it creates this view, attaches it to the current
 * activity's decor view, and calls refreshView. refreshView either shows a confirm prompt or goes
 * straight to the transit icon, and after TRANSIT_DELAY_MS the handler removes the overlay and
 * then launches. The static launching flag is set when the overlay is created and cleared on
 * cancel or on the delayed dismiss, and isLaunching exposes it. Whether the prompt has been seen
 * is kept in SharedPreferences.
 */
package com.garmetro.map.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.ProductEntity;
import com.garmetro.map.manager.AppConfig;
import com.garmetro.map.manager.WeChatManager;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.KeyboardUtil;
import com.garmetro.map.utils.SingleClickListener;

import java.util.HashMap;

public class LaunchMPTransitView extends RelativeLayout {

    private static String PREFS_NAME = "LaunchMPTransitView";
    /**
     * Only the presence of this key is checked, not its stored boolean value.
     */
    private static String DID_SHOW_CONFIRM_KEY = "sp_key_did_show_launch_mp_confirm_view_3.9.7";
    private static final int TRANSIT_DELAY_MS = 1000;
    private static final int MSG_DISMISS = 1001;
    /**
     * Static, so it is shared by every instance and describes the whole launch flow rather than
     * one view.
     */
    private static boolean launching = false;

    /**
     * Width-to-height ratio of the confirm image; height is width divided by it. Example: on a
     * 1080px-wide screen the width is 777 and the height is 1074, and the button row is then 1074
     * × 0.1331… ≈ 143px high.
     */
    private double confirmIconRatio = 0.7228260869565217;
    private double confirmBtnsRatio = 0.1331521739130435;

    private SharedPreferences prefs;
    private WeChatManager.LaunchMPProductParam launchParam;

    private ImageView confirmIcon;
    private View confirmBtnsContainer;
    private ImageView transitIcon;

    /**
     * On MSG_DISMISS the overlay is removed before the mini program is launched, and launching is
     * cleared first. A null launchParam only dismisses the overlay.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_DISMISS) {
                launching = false;
                removeLaunchMPTransitView(LaunchMPTransitView.this);
                if (launchParam != null) {
                    WeChatManager.launchMPForProduct(launchParam);
                }
            }
        }
    };

    public LaunchMPTransitView(Context context) {
        this(context, null);
    }

    public LaunchMPTransitView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LaunchMPTransitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View.inflate(context, R.layout.view_launch_mp_transit_view, this);
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        transitIcon = findViewById(R.id.transitIcon);
        LayoutParams layoutParams = (LayoutParams) transitIcon.getLayoutParams();
        // Transit icon width is 62.7% of screen width, e.g. 677px on a 1080px screen.
        layoutParams.width = (int) (0.627 * CKUtil.getScreenWidth(context));
        transitIcon.setLayoutParams(layoutParams);
        confirmIcon = findViewById(R.id.confirmIcon);
        LayoutParams confirmIconParams = (LayoutParams) confirmIcon.getLayoutParams();
        confirmIconParams.width = (int) (0.72 * CKUtil.getScreenWidth(context));
        confirmIconParams.height = (int) (confirmIconParams.width / confirmIconRatio);
        confirmIcon.setLayoutParams(confirmIconParams);
        confirmBtnsContainer = findViewById(R.id.confirmBtnsContainer);
        LayoutParams confirmBtnsParams = (LayoutParams) confirmBtnsContainer.getLayoutParams();
        confirmBtnsParams.height = (int) (confirmIconParams.height * confirmBtnsRatio);
        confirmBtnsContainer.setLayoutParams(confirmBtnsParams);
        // Cancel closes the overlay without launching and clears the shared flag.
        findViewById(R.id.cancelBnt).setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                removeLaunchMPTransitView(LaunchMPTransitView.this);
                LaunchMPTransitView.launching = false;
            }
        });
        findViewById(R.id.goShoppingBnt).setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                showTransitView();
            }
        });
    }

    private void showTransitView() {
        confirmIcon.setVisibility(GONE);
        confirmBtnsContainer.setVisibility(GONE);
        transitIcon.setVisibility(VISIBLE);
        // Each call queues its own dismiss message, and the launch happens only when that message
        // is handled.
        handler.sendEmptyMessageDelayed(MSG_DISMISS, TRANSIT_DELAY_MS);
    }

    private void setLaunchMPProductParam(WeChatManager.LaunchMPProductParam param) {
        this.launchParam = param;
    }

    /**
     * The prompt is shown when showConfirm is true or when it has never been shown, and each time
     * it is shown the key is saved. Example: the first call with showConfirm false finds no key,
     * so it shows the prompt and saves the key; a later call with showConfirm false goes straight
     * to the transit icon.
     */
    private void refreshView(boolean showConfirm) {
        if (!showConfirm && didShowConfirmView()) {
            showTransitView();
        } else {
            confirmIcon.setVisibility(VISIBLE);
            confirmBtnsContainer.setVisibility(VISIBLE);
            transitIcon.setVisibility(GONE);
            prefs.edit().putBoolean(DID_SHOW_CONFIRM_KEY, true).apply();
        }
    }

    private boolean didShowConfirmView() {
        return prefs.contains(DID_SHOW_CONFIRM_KEY);
    }

    /**
     * Entity overload: formats the path for the source, adds a "general" entry of "1" or "0", and
     * never forces the confirm prompt.
     */
    public static void launchMiniProgram(ProductEntity entity, WeChatManager.LaunchMPFrom from) {
        if (entity == null) {
            return;
        }
        final String path = WeChatManager.formatMiniProgramPath(entity.mp_path, from);
        HashMap<String, String> launchMap = new HashMap<>();
        launchMap.put("general", entity.is_general ? "1" : "0");
        launchMiniProgram(entity.mp_id, path, entity.product_id, from, false, launchMap);
    }

    /**
     * A null mp_id returns without launching and leaves launching unchanged.
     */
    public static void launchMiniProgram(String mp_id, String mp_path, String product_id, WeChatManager.LaunchMPFrom from, boolean showConfirm, HashMap<String, String> launchMap) {
        if (mp_id == null) {
            return;
        }
        final WeChatManager.LaunchMPProductParam param = new WeChatManager.LaunchMPProductParam(mp_id, mp_path, product_id, from, launchMap);
        // Only the mini program whose id equals AppConfig.getWx_mp_id() gets the overlay; any
        // other id is launched immediately.
        if (mp_id.equals(AppConfig.getWx_mp_id())) {
            launching = true;
            // Built with the application context, while attaching uses whichever activity is
            // current.
            LaunchMPTransitView transitView = new LaunchMPTransitView(CKMapApplication.getContext());
            transitView.setLaunchMPProductParam(param);
            addLaunchMPTransitView(transitView);
            transitView.refreshView(showConfirm);
        } else {
            WeChatManager.launchMPForProduct(param);
        }
    }

    private static void addLaunchMPTransitView(View view) {
        if (view == null) {
            return;
        }
        Activity activity = CKMapApplication.getCurrentActivity();
        if (activity == null) {
            return;
        }
        KeyboardUtil.hideImmForced();
        // Added to the window's decor view so the overlay sits above the activity's whole content.
        final ViewGroup contentView = (ViewGroup) activity.getWindow().getDecorView();
        contentView.addView(view);
    }

    private void removeLaunchMPTransitView(View view) {
        if (view == null) {
            return;
        }
        // Removal looks up the activity that is current at dismissal time, not the one the view
        // was added to.
        Activity activity = CKMapApplication.getCurrentActivity();
        if (activity == null) {
            return;
        }
        final ViewGroup contentView = (ViewGroup) activity.getWindow().getDecorView();
        contentView.removeView(view);
    }

    public static boolean isLaunching() {
        return launching;
    }

}
