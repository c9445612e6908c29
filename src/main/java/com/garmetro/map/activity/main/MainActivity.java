/*
 * Hosts the main screen: a bottom tab bar that switches among map, surf and user fragments, plus a
 * one-time guide overlay and a chain of startup prompts. Tab fragments are created lazily, cached
 * by tag and shown or hidden in one container with synchronous commits, while a static field
 * records the visible mode. Intents carrying a target enum are routed after creation and on each
 * new intent. Each resume runs showPendingPrompts, which handles guide, city choice or re-login
 * first and only then asks for permissions and checks for an app update.
 */
package com.garmetro.map.activity.main;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garmetro.map.R;
import com.garmetro.map.activity.BaseStatelessActivity;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.activity.nfc.KoreanTrafficCardMainActivity;
import com.garmetro.map.constants.MainViewMode;
import com.garmetro.map.entity.MainMapStatus;
import com.garmetro.map.entity.RegionEntity;
import com.garmetro.map.entity.offline.OfflineTileEntity;
import com.garmetro.map.fragment.GuideFragment;
import com.garmetro.map.manager.AppConfig;
import com.garmetro.map.manager.AppPreferences;
import com.garmetro.map.manager.MainMapStatusManager;
import com.garmetro.map.manager.account.AccountManager;
import com.garmetro.map.mapbox.OfflineManager;
import com.garmetro.map.network.ReportApi;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.utils.ApkUtil;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.view.main.MainBottomTabBars;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as the dismiss listener that drops closed dialogs from its list, as the observer of
 * published app events and as the listener for tab clicks.
 */
public class MainActivity extends BaseStatelessActivity implements DialogInterface.OnDismissListener, EventObserver, MainBottomTabBars.MainBottomTabBarsListener {
    private static final String TAG = "MainActivity";

    private static final String TAG_FRAGMENT_MAP = "tag_fragment_map";

    private static final String TAG_FRAGMENT_USER = "tag_fragment_user";

    private static final String TAG_FRAGMENT_SURF = "tag_fragment_surf";

    private static final int REQUEST_CODE_PERMISSIONS = 110;

    /**
     * Static, so the value outlives this activity instance. showFragment sets it from the shown
     * fragment's own getMainViewMode.
     */
    private static MainViewMode currentMode = MainViewMode.MAP;

    public static MainViewMode defaultMode = MainViewMode.MAP;

    public static final String INTENT_TARGET_KEY = "key_intent_target";

    /**
     * Values read from the INTENT_TARGET_KEY extra. ACTIVITY has no case in the routing switches,
     * so it changes nothing.
     */
    public enum INTENT_TARGET {
        ACTIVITY, MAP, SURF, USER
    }

    private GuideFragment guideFragment;

    private MainBottomTabBars tabBars;

    private View tabShade;

    private BaseMainFragment currentFragment;

    /**
     * Filled lazily by getOrCreateFragment, so each mode keeps one fragment for the activity's
     * life and a hidden tab keeps its state.
     */
    private HashMap<String, BaseMainFragment> fragmentsByTag = new HashMap<>(2);

    /**
     * Per instance, so the permission request happens at most once per activity even though
     * onResume runs the prompt chain again and again.
     */
    private boolean permissionRequested = false;

    /**
     * Holds dialogs shown through showAlertDialog that are not yet dismissed. onDismiss removes
     * them and onInternalDestroy dismisses the rest.
     */
    private ArrayList<DialogInterface> dialogs = new ArrayList<>();

    @Override
    public void onInternalCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        setOrientationSensorEnable(false);

        // The tab views must be found before registerObservers, which sets the listener on
        // tabBars.
        tabBars = findViewById(R.id.mainBottomTabBars);
        tabShade = findViewById(R.id.mainBottomTabShade);

        registerObservers();
        // The guide is added before the bubble, so showCitySwitchBubble sees guideFragment set and
        // skips the bubble while the guide is up.
        showGuideIfNeeded();
        showCitySwitchBubble();
        // Forced because the static currentMode starts as MAP and may already match defaultMode.
        // Without forcing, switchMode would skip showFragment and the container would stay empty.
        switchMode(defaultMode, true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Routed once the activity has started, when the tab fragments have their views.
        handleIntentTarget();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, so later reads see the latest target
        // rather than the launch intent.
        setIntent(intent);

        Intent currentIntent = getIntent();

        final INTENT_TARGET target = (INTENT_TARGET) currentIntent.getSerializableExtra(INTENT_TARGET_KEY);
        if (target == null) {
            return;
        }

        // Each case switches tabs first. getOrCreateFragment guarantees the fragment exists and
        // showFragment leaves it visible, so the intent reaches it. If that tab was already
        // current, switchMode changes nothing but the intent is still forwarded.
        switch (target) {
            case MAP:
                switchMode(MainViewMode.MAP, false);
                MapModeFragment mapModeFragment = (MapModeFragment) fragmentsByTag.get(TAG_FRAGMENT_MAP);
                if (mapModeFragment != null && !mapModeFragment.isHidden()) {
                    mapModeFragment.refreshIntent(currentIntent);
                }
                break;
            case SURF:
                switchMode(MainViewMode.SURF, false);
                SurfFragment surfFragment = (SurfFragment) fragmentsByTag.get(TAG_FRAGMENT_SURF);
                if (surfFragment != null && !surfFragment.isHidden()) {
                    surfFragment.handleRegionSelection(currentIntent);
                }
                break;
            case USER:
                switchMode(MainViewMode.USER, false);
                UserHomeFragment userHomeFragment = (UserHomeFragment) fragmentsByTag.get(TAG_FRAGMENT_USER);
                if (userHomeFragment != null && !userHomeFragment.isHidden()) {

                }
                break;
        }
    }

    /**
     * Routes the launch intent the same way onNewIntent routes a new one. When the extra is
     * absent, the cast yields null and nothing happens.
     */
    private void handleIntentTarget() {
        Intent intent = getIntent();

        final INTENT_TARGET target = (INTENT_TARGET) intent.getSerializableExtra(INTENT_TARGET_KEY);
        if (target == null) {
            return;
        }

        switch (target) {
            case MAP:
                switchMode(MainViewMode.MAP, false);
                MapModeFragment mapModeFragment = (MapModeFragment) fragmentsByTag.get(TAG_FRAGMENT_MAP);
                if (mapModeFragment != null && !mapModeFragment.isHidden()) {
                    mapModeFragment.refreshIntent(intent);
                }
                break;
            case SURF:
                switchMode(MainViewMode.SURF, false);
                SurfFragment surfFragment = (SurfFragment) fragmentsByTag.get(TAG_FRAGMENT_SURF);
                if (surfFragment != null && !surfFragment.isHidden()) {
                    surfFragment.handleRegionSelection(intent);
                }
                break;
            case USER:
                switchMode(MainViewMode.USER, false);
                UserHomeFragment userHomeFragment = (UserHomeFragment) fragmentsByTag.get(TAG_FRAGMENT_USER);
                if (userHomeFragment != null && !userHomeFragment.isHidden()) {

                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The permission request and the update check run from the last branch of
        // showPendingPrompts, once no earlier prompt is pending.
        showPendingPrompts();
    }

    /**
     * 依次处理引导页、城市选择、重新登录提示，都不需要时再申请权限并检查更新
     */
    private void showPendingPrompts() {
        // Only the first matching branch runs per call, so at most one prompt appears. The chain
        // moves on when a later resume or a dialog callback calls this method again.
        if (AppPreferences.guideEnabled()) {
            showGuideIfNeeded();
        } else if (!MainMapStatusManager.hasEverSelectedCity()) {
            showCitySwitchBubble();
        } else if (AccountManager.needLoginAgainForTco) {
            // Cleared before the dialog is shown, so the re-login prompt appears once and the call
            // from the cancel button falls through to the later branches.
            AccountManager.needLoginAgainForTco = false;
            DialogInterface.OnClickListener negativeOnClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("login", "n");
                    ReportApi.reportMessage("login_again_tco", "Cancelled to login again.", params);
                    // Re-entering the chain after cancel lets permissions and the update check run
                    // without waiting for the next resume.
                    showPendingPrompts();
                }
            };
            DialogInterface.OnClickListener positiveOnClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("login", "y");
                    ReportApi.reportMessage("login_again_tco", "Try to login again.", params);
                    // Nothing else runs here, so the remaining prompts wait for a later onResume.
                    Intent intent = new Intent(MainActivity.this, KoreanTrafficCardMainActivity.class);
                    intent.putExtra("login", true);
                    intent.putExtra("from", "logout_prompt");
                    startActivity(intent);
                }
            };
            AlertDialog dialog = CKUtil.createCommonDialog("重新登录",
                    "登录信息已过期，为保护账户安全，需重新登录后才能继续使用手机交通卡功能",
                    "取消", "立即登录", true, true,
                    this, negativeOnClickListener, positiveOnClickListener);
            CKUtil.showAlertDialog(dialog, false);
        } else {
            // Reached only when guide, city choice and re-login are all settled.
            requestPermissionsIfNeeded();
            checkAppUpdate();
        }
    }

    private void findViews() {
        tabBars = findViewById(R.id.mainBottomTabBars);
        tabShade = findViewById(R.id.mainBottomTabShade);
    }

    private void registerObservers() {
        EventPublisher.addObserver(this, "ChatUnreadCountChanged");
        EventPublisher.addObserver(this, "AppConfigChanged");
        EventPublisher.addObserver(this, "SwitchCurrentOfflineTile");

        tabBars.setEventListener(this);
    }

    /**
     * Mirrors registerObservers: it clears the tab listener and removes this observer from the
     * publisher.
     */
    private void unregisterObservers() {
        tabBars.setEventListener(null);
        EventPublisher.removeObserver(this);
    }

    private void showGuideIfNeeded() {
        // A non-null guideFragment means the guide is already on screen, so a repeat call from
        // showPendingPrompts adds no second one.
        if (guideFragment != null) {
            return;
        }
        if (!AppPreferences.guideEnabled()) {
            return;
        }

        // Tabs are hidden while the guide covers the screen, and the start button restores them.
        setBottomTabBarsVisibility(View.GONE);

        guideFragment = new GuideFragment();
        guideFragment.setListener(new GuideFragment.GuideStartListener() {
            @Override
            public void onGuideStartButtonClick() {
                // Removal, the preference update and clearing the field all happen before
                // showCitySwitchBubble, which returns early while guideFragment is set.
                // showPendingPrompts then sees the guide disabled and moves on to the later
                // prompts.
                MainActivity.this.getSupportFragmentManager().beginTransaction().remove(MainActivity.this.guideFragment).commitNowAllowingStateLoss();
                AppPreferences.disableGuide();
                MainActivity.this.guideFragment = null;

                setBottomTabBarsVisibility(View.VISIBLE);
                showCitySwitchBubble();
                showPendingPrompts();
            }
        });

        // commitNowAllowingStateLoss runs the transaction synchronously and does not throw after
        // state is saved, so the guide is in place when this method returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.guideAndMainContainer, guideFragment).commitNowAllowingStateLoss();
    }

    public void setBottomTabBarsVisibility(int visibility) {
        if (tabBars == null) {
            return;
        }

        tabBars.setVisibility(visibility);
        tabShade.setVisibility(visibility);
    }

    private void showCitySwitchBubble() {
        //防止引导层和提示城市切换气泡重叠
        if (guideFragment != null) {
            return;
        }
        // Gets or creates the map fragment and caches it for the later switchMode call. During
        // onInternalCreate, the bubble request reaches it before it is added.
        MapModeFragment fragment = (MapModeFragment) getOrCreateFragment(MainViewMode.MAP);
        fragment.showBubbleMainSwitchCity();
    }

    private void requestPermissionsIfNeeded() {
        // Runs at most once per activity instance and waits until a city has been chosen.
        if (permissionRequested) {
            return;
        }

        if (!MainMapStatusManager.hasEverSelectedCity()) {
            return;
        }

        // Set before requesting because the system permission dialog pauses and resumes the
        // activity, and the onResume that follows would otherwise ask again.
        permissionRequested = true;

        ArrayList<String> permissionNames = new ArrayList<>(2);

        if (!CKUtil.isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            permissionNames.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (!CKUtil.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionNames.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (permissionNames.size() > 0) {
            String[] permissions = new String[permissionNames.size()];
            ActivityCompat.requestPermissions(this, permissionNames.toArray(permissions), REQUEST_CODE_PERMISSIONS);
        }
    }

    /**
     * Maps a permission name to the label used in the settings prompt. Any other name gives an
     * empty label.
     */
    private static String permissionLabel(String permission) {
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                return "位置";
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return "存储";
        }
        return "";
    }

    private String describePermissions(ArrayList<String> dPermission) {
        String[] labels = new String[dPermission.size()];
        for (int i = 0; i < dPermission.size(); i++) {
            String permission = dPermission.get(i);

            String label = permissionLabel(permission);
            labels[i] = label;
        }

        // Example: with both permissions denied, the labels join as 位置、存储. With only storage
        // denied, the result is just 存储.
        return TextUtils.join("、", labels);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            ArrayList<String> dPermission = new ArrayList<>(2);

            // permissions and grantResults are parallel arrays, so index i pairs a name with its
            // result. An interrupted request arrives with both arrays empty and shows nothing.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    dPermission.add(permissions[i]);
                }
            }

            if (dPermission.size() > 0) {
                String labels = describePermissions(dPermission);

                // The label list appears twice, once in the benefit and once in the settings step.
                String message = "开启" + labels + "权限后，能更好地体验稀客地图，开启步骤：权限－打开" + labels + "权限。";

                AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setMessage(message)
                        .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Opens this app's system details page, where the user can grant
                                // the denied permissions by hand.
                                Uri uri = Uri.parse("package:" + getPackageName());
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null).create();
                showAlertDialog(alertDialog);
            }
        }
    }

    private void showSettingDialog(String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.Theme_DeviceDefault_Dialog_Alert)
                .setMessage(message)
                .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Uri uri = Uri.parse("package:" + getPackageName());
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.cancel, null).create();
        showAlertDialog(alertDialog);
    }

    private void checkAppUpdate() {
        // Nothing happens unless an upgrade is available and config enables automatic download.
        if (CKUtil.canUpgradeAppVersion() && AppConfig.autoDownloadLatestApk()) {
            ConnectivityManager connectivityManager = (ConnectivityManager) CKMapApplication.getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
            // On a connected Wi-Fi network with no downloaded APK, the download starts without a
            // prompt. Every other case, including Wi-Fi with the APK already downloaded, falls to
            // the prompt branches below.
            if ((networkInfo != null && networkInfo.isConnected())
                    && networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                    && !ApkUtil.isLatestVersionApkReadyToInstall()) {
                ApkUtil.startApkDownloadAndInstall(false);
            } else {
                long now = System.currentTimeMillis();
                if (ApkUtil.isLatestVersionApkReadyToInstall()) {
                    long lastShowInstallDialogTime = AppPreferences.getShowInstallApkTime();
                    // Throttles the install prompt to once per 86400000 ms (24 hours). For
                    // example, with the last prompt at 1000 and now at 50000000, the gap of
                    // 49999000 is under the limit, so the method returns.
                    if (now - lastShowInstallDialogTime < 86400000L) {
                        return;
                    }

                    // The time is saved before the dialog is shown, so dismissing the dialog still
                    // counts toward the throttle.
                    AppPreferences.setShowInstallApkTime(now);

                    ApkUtil.showInstallNotification();

                    showAlertDialog(ApkUtil.createInstallApkDialog(this));
                } else {
                    // Kept in seconds to match the config interval, unlike the milliseconds used
                    // for the install prompt. With an interval of 3600 and a last value of 1000,
                    // now at 4000 gives a gap of 3000 and returns early, while now at 4600 shows
                    // the dialog.
                    long nowInSec = now / 1000;

                    long lastShowDialogTime = getLastShowDialogTime();
                    if (nowInSec - lastShowDialogTime < AppConfig.showAppUpdateDialogIntervalSec()) {
                        return;
                    }

                    saveLastDialogTime(nowInSec);

                    AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.Theme_DeviceDefault_Dialog_Alert)
                            .setTitle("即将为你下载最新版本，愿意不？")
                            .setNegativeButton("不了", null)
                            .setPositiveButton("我愿意", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    ApkUtil.startApkDownloadAndInstall(true);
                                }
                            }).create();
                    showAlertDialog(alertDialog);
                }
            }
        }
    }

    private static long getLastShowDialogTime() {
        // Defaults to 0, so before any save the gap equals the full current time in seconds.
        return AppPreferences.getGlobalSp().getLong("lastShowDialogTime", 0);
    }

    private static void saveLastDialogTime(long lastShowDialogTime) {
        AppPreferences.getGlobalSp().edit()
                .putLong("lastShowDialogTime", lastShowDialogTime)
                .apply();
    }

    public static MainViewMode getCurrentMode() {
        return currentMode;
    }

    /**
     * Public and static, so other code can change the recorded mode without showing a fragment,
     * and switchMode compares against this value.
     */
    public static void setCurrentMode(MainViewMode currentMode) {
        MainActivity.currentMode = currentMode;
    }

    private void dismissAllDialogs() {
        // If onDismiss removes an entry during the loop, counting down from the last index keeps
        // the indices still to visit unchanged. clear then drops whatever remains.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            dialogs.get(i).dismiss();
        }

        dialogs.clear();
    }

    public void showAlertDialog(AlertDialog dialog) {
        // Tracked before showing so onInternalDestroy can close the dialog. Setting this activity
        // as the dismiss listener replaces any listener set earlier on the dialog.
        dialogs.add(dialog);
        dialog.setOnDismissListener(this);
        CKUtil.showAlertDialog(dialog);
    }

    @Override
    public void onMainViewModeSwitchViewClicked(MainViewMode mode) {
        // The analytics event fires only on a move to the surf tab from another tab, not on a
        // repeated tap.
        if (currentMode != mode && mode == MainViewMode.SURF) {
            Analytics.onEvent("click_world_content");
        }
        this.switchMode(mode, false);
    }

    private BaseMainFragment getOrCreateFragment(MainViewMode mode) {
        BaseMainFragment fragment;
        // default covers USER and any other mode, so every mode yields a fragment and the result
        // is never null.
        switch (mode) {
            default:
                fragment = fragmentsByTag.get(TAG_FRAGMENT_USER);
                if (fragment == null) {
                    fragment = new UserHomeFragment();
                    fragmentsByTag.put(TAG_FRAGMENT_USER, fragment);
                }
                break;
            case SURF:
                fragment = fragmentsByTag.get(TAG_FRAGMENT_SURF);
                if (fragment == null) {
                    fragment = new SurfFragment();
                    fragmentsByTag.put(TAG_FRAGMENT_SURF, fragment);
                }
                break;
            case MAP:
                fragment = fragmentsByTag.get(TAG_FRAGMENT_MAP);
                if (fragment == null) {
                    fragment = new MapModeFragment();
                    fragmentsByTag.put(TAG_FRAGMENT_MAP, fragment);
                }
                break;
        }

        return fragment;
    }

    private void switchMode(MainViewMode mode, boolean forcedSwitch) {
        BaseMainFragment newFragment = getOrCreateFragment(mode);
        // A normal switch to the current mode does nothing, so repeated tab taps do not re-run
        // showFragment.
        if (forcedSwitch || getCurrentMode() != mode) {
            showFragment(newFragment);

            tabBars.onMainViewModeChanged();
        }
    }

    private void showFragment(BaseMainFragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // The outgoing fragment is hidden, not removed, so its view and state survive for the next
        // switch. It is told it became inactive after the hide is committed.
        if (currentFragment != null && currentFragment.isAdded()) {
            fragmentManager.beginTransaction().hide(currentFragment).commitNowAllowingStateLoss();
            currentFragment.onBecomeInactive();
        }

        // The mode comes from the fragment itself, so after this call currentMode matches the
        // fragment on screen.
        setCurrentMode(fragment.getMainViewMode());
        currentFragment = fragment;

        // Tab views are attached before the show, so the fragment can toggle the tab bars from
        // onBecomeActive.
        currentFragment.attachTabViews(tabBars, tabShade);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // A fragment is added to the container only on its first visit; later visits just show it
        // again.
        if (fragment.isAdded()) {
            transaction.show(fragment).commitNowAllowingStateLoss();
        } else {
            transaction.add(R.id.containerFragment, currentFragment).commitNowAllowingStateLoss();
        }

        currentFragment.onBecomeActive();
    }

    private void restoreOfflineTileLocation() {
        // Acts only when another tab is current; on the map tab the location is left as it is.
        MainViewMode currentMode = getCurrentMode();
        if (currentMode == MainViewMode.MAP) {
            return;
        }

        OfflineManager.DownloadTileInfo currentOfflineTile = OfflineManager.getInstance().getCurrentOfflineTile();
        if (currentOfflineTile == null) {
            return;
        }

        OfflineTileEntity offlineTile = currentOfflineTile.getOfflineTile();
        MainMapStatus mapStatus = MainMapStatusManager.getMapModeStatus();

        MainMapStatus.MapLocation mapLocation = mapStatus.getMapLocation();
        // The saved location is replaced only when it is missing or outside the tile. center holds
        // longitude at index 0 and latitude at index 1, so a center of {127.0, 37.5} moves the map
        // to lat 37.5, lng 127.0 at the tile's target zoom.
        if (mapLocation == null || !offlineTile.containsLatLng(mapLocation.getLat(), mapLocation.getLng())) {
            double lat = offlineTile.center[1];
            double lng = offlineTile.center[0];

            mapStatus.setMapLocation(offlineTile.target_zoom, lat, lng);
        }

        switchMode(MainViewMode.MAP, false);
    }

    @Override
    public void onObserverEvent(String event, Object data) {
        // Events without a case here, such as ChatUnreadCountChanged, are ignored.
        switch (event) {
            case "AppConfigChanged":
                // Config decides auto-download and the dialog interval, so a new config re-runs
                // the update check.
                checkAppUpdate();
                break;
            case "SwitchCurrentOfflineTile":
                restoreOfflineTileLocation();
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Keeps the list limited to open dialogs, so onInternalDestroy dismisses only those.
        dialogs.remove(dialogInterface);
    }

    @Override
    public void onBackPressed() {
        boolean hasBack = false;
        if (currentFragment != null) {
            // The current fragment gets the first chance to consume back; BaseMainFragment's
            // default returns false.
            hasBack = currentFragment.handleBackPressed();
        }

        if (!hasBack) {
            // An unconsumed back press sends the task to the background instead of finishing the
            // activity, so the tabs and their state survive.
            moveTaskToBack(true);
        }
    }

    @Override
    public final void onInternalDestroy() {
        // Observers are removed and open dialogs dismissed, so no event reaches and no dialog
        // stays attached to the destroyed activity.
        unregisterObservers();
        dismissAllDialogs();
    }
}
