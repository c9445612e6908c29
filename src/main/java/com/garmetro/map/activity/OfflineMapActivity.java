/*
 * Runs the offline map screen: a download tab and a city list tab are fragments in one container,
 * and the activity is the listener those fragments call for every tile operation. Start, resume
 * and resume-all requests pass through network, login and Wi-Fi-only checks before reaching
 * OfflineManager, and dialogs hold the download back until the user answers. A tile blocked by
 * login is kept in pendingDownloadTileId and started from onAccountLoggedIn when the login purpose
 * is OfflineMap. The count badge is refreshed at create and on each
 * DownloadOfflineTileStatusChanged event. The registrations made in onInternalCreate are removed
 * in onInternalDestroy.
 */
package com.garmetro.map.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.garmetro.map.R;
import com.garmetro.map.activity.main.MainActivity;
import com.garmetro.map.fragment.OfflineCityListFragment;
import com.garmetro.map.fragment.OfflineDownloadFragment;
import com.garmetro.map.fragment.TileDownloadFragment;
import com.garmetro.map.manager.AccountListener;
import com.garmetro.map.manager.AppConfig;
import com.garmetro.map.manager.ChatManager;
import com.garmetro.map.manager.account.AccountManager;
import com.garmetro.map.manager.account.BaseLoginHandler;
import com.garmetro.map.mapbox.OfflineManager;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.view.TextAwesome;

public class OfflineMapActivity extends BaseStatelessActivity implements View.OnClickListener,
        TileDownloadFragment.TileOperationListener, OfflineDownloadFragment.OnAllCityButtonClickListener,
        AccountListener, EventObserver {
    /**
     * switchTab looks up fragments by these tags, so a tab fragment that was added earlier is
     * shown again rather than added a second time.
     */
    private static final String CITY_LIST_TAG = "city_list";
    private static final String DOWNLOAD_TAG = "download";
    private TextAwesome titleBackButton;
    private TextView cityListLabel;
    private TextView downloadLabel;
    private TextView downloadCountView;
    private TextView helpButton;
    /** Tile waiting for the user to log in before its download starts. */
    private String pendingDownloadTileId;

    /**
     * Views are looked up before listeners are set because setOnClickListener needs non-null
     * views. The download tab opens first, and the badge is set once here because later updates
     * only arrive through the status-changed event.
     */
    @Override
    protected void onInternalCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_offline_map);
        this.titleBackButton = (TextAwesome) findViewById(R.id.awesomeTitleBack);
        this.downloadLabel = (TextView) findViewById(R.id.textDownloadLabel);
        this.cityListLabel = (TextView) findViewById(R.id.textCityListLabel);
        this.downloadCountView = (TextView) findViewById(R.id.textDownloadCount);
        this.helpButton = (TextView) findViewById(R.id.textHelpButton);
        EventPublisher.addObserver(this, "DownloadOfflineTileStatusChanged");
        AccountManager.getInstance().addEventListener(this);
        this.titleBackButton.setOnClickListener(this);
        this.downloadLabel.setOnClickListener(this);
        this.cityListLabel.setOnClickListener(this);
        this.helpButton.setOnClickListener(this);
        switchTab(DOWNLOAD_TAG);
        refreshDownloadCount();
    }

    /**
     * Shows how many tiles are downloading: a count of 3 shows "3". At 0 the badge is set GONE
     * instead of showing "0".
     */
    private void refreshDownloadCount() {
        int downloadingCount = OfflineManager.getInstance().getDownloadingTileCount();
        if (downloadingCount > 0) {
            this.downloadCountView.setText(String.valueOf(downloadingCount));
            this.downloadCountView.setVisibility(View.VISIBLE);
            return;
        }
        this.downloadCountView.setVisibility(View.GONE);
    }

    /**
     * Repeats the view lookups done at the start of onInternalCreate.
     */
    private void initViews() {
        this.titleBackButton = (TextAwesome) findViewById(R.id.awesomeTitleBack);
        this.downloadLabel = (TextView) findViewById(R.id.textDownloadLabel);
        this.cityListLabel = (TextView) findViewById(R.id.textCityListLabel);
        this.downloadCountView = (TextView) findViewById(R.id.textDownloadCount);
        this.helpButton = (TextView) findViewById(R.id.textHelpButton);
    }

    /**
     * Registers the same observer and listeners as onInternalCreate. Each call needs a matching
     * unbindListeners, or EventPublisher and AccountManager keep a reference to this activity.
     */
    private void bindListeners() {
        EventPublisher.addObserver(this, "DownloadOfflineTileStatusChanged");
        AccountManager.getInstance().addEventListener(this);
        this.titleBackButton.setOnClickListener(this);
        this.downloadLabel.setOnClickListener(this);
        this.cityListLabel.setOnClickListener(this);
        this.helpButton.setOnClickListener(this);
    }

    /**
     * Removes exactly what bindListeners adds, the same steps as onInternalDestroy.
     */
    private void unbindListeners() {
        EventPublisher.removeObserver(this, "DownloadOfflineTileStatusChanged");
        AccountManager.getInstance().removeEventListener(this);
        this.titleBackButton.setOnClickListener(null);
        this.downloadLabel.setOnClickListener(null);
        this.cityListLabel.setOnClickListener(null);
        this.helpButton.setOnClickListener(null);
    }

    /**
     * Any tag other than DOWNLOAD_TAG counts as the city tab. For example,
     * switchTab(CITY_LIST_TAG) selects the city label, finds or creates the city fragment and
     * shows it, then hides the download fragment if it exists.
     */
    private void switchTab(String switchToTag) {
        String templateCurrentTabTag;
        // Defaults to the download tab and changes only in the else branch.
        String templateTagToSwitch = DOWNLOAD_TAG;
        if (DOWNLOAD_TAG.equals(switchToTag)) {
            templateCurrentTabTag = CITY_LIST_TAG;
            this.cityListLabel.setSelected(false);
            this.downloadLabel.setSelected(true);
        } else {
            templateCurrentTabTag = DOWNLOAD_TAG;
            templateTagToSwitch = CITY_LIST_TAG;
            this.cityListLabel.setSelected(true);
            this.downloadLabel.setSelected(false);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragmentToSwitch = fragmentManager.findFragmentByTag(templateTagToSwitch);
        // On the first visit the fragment is created and added under its tag. Later visits only
        // show the hidden instance, so its state is kept.
        if (fragmentToSwitch == null) {
            fragmentToSwitch = createTabFragment(templateTagToSwitch);
            fragmentManager.beginTransaction().add(R.id.frameContainer, fragmentToSwitch, templateTagToSwitch).commit();
        } else {
            fragmentManager.beginTransaction().show(fragmentToSwitch).commit();
        }
        // Listeners are set on every switch, not only on creation, so a fragment found by tag
        // still reports to this activity.
        if (fragmentToSwitch instanceof OfflineDownloadFragment) {
            OfflineDownloadFragment offlineDownloadFragment = (OfflineDownloadFragment) fragmentToSwitch;
            offlineDownloadFragment.setOnAllCityButtonClickListener(this);
            offlineDownloadFragment.setTileOperationListener(this);
        } else if (fragmentToSwitch instanceof OfflineCityListFragment) {
            ((OfflineCityListFragment) fragmentToSwitch).setTileOperationListener(this);
        }
        // The other tab is hidden after the target is shown. It is null if that tab has never been
        // opened.
        FragmentManager fragmentManager2 = getSupportFragmentManager();
        Fragment currentTabFragment = fragmentManager2.findFragmentByTag(templateCurrentTabTag);
        if (currentTabFragment != null) {
            getSupportFragmentManager().beginTransaction().hide(currentTabFragment).commit();
        }
    }

    /**
     * Any tag but DOWNLOAD_TAG yields the city list fragment.
     */
    private static Fragment createTabFragment(String tabTag) {
        if (DOWNLOAD_TAG.equals(tabTag)) {
            return new OfflineDownloadFragment();
        }
        return new OfflineCityListFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Builds the same login dialog as onStartDownloadTile but leaves pendingDownloadTileId unset,
     * so a login started from here begins no download.
     */
    private void showNoLoginDialog() {
        RelativeLayout contentView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.dialog_view, null);
        TextView titleView = (TextView) contentView.findViewById(R.id.dialog_title);
        titleView.getPaint().setFakeBoldText(true);
        titleView.setText(R.string.offline_map_dialog_no_login_title);
        ((TextView) contentView.findViewById(R.id.dialog_content)).setText(R.string.offline_map_dialog_no_login_tips);
        CKUtil.showAlertDialog(new AlertDialog.Builder(this, R.style.Theme_DeviceDefault_Dialog_Alert).setView(contentView).setPositiveButton(R.string.wechat_login, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                // The OfflineMap purpose is what onAccountLoggedIn checks before starting the
                // pending tile.
                AccountManager.getInstance().loginWithWechat(BaseLoginHandler.LoginPurpose.OfflineMap, true);
                Analytics.onEvent("funnel_confirm_login_to_download_offline");
            }
        }).setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null).create());
    }

    @Override
    public void onAccountLoggedIn(BaseLoginHandler.LoginPurpose purpose) {
        Analytics.onEvent("funnel_login_success_to_download_offline");
        // The analytics event fires for any login purpose, but a download starts only for
        // OfflineMap with a tile pending. The field is cleared afterwards so a later login does
        // not start the same tile again.
        if (BaseLoginHandler.LoginPurpose.OfflineMap == purpose && this.pendingDownloadTileId != null) {
            onStartDownloadTile(this.pendingDownloadTileId);
            this.pendingDownloadTileId = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. Ids not listed do nothing.
        switch (v.getId()) {
            case R.id.awesomeTitleBack:
                onBackPressed();
                return;
            case R.id.textCityListLabel:
                switchTab(CITY_LIST_TAG);
                return;
            case R.id.textDownloadLabel:
                switchTab(DOWNLOAD_TAG);
                return;
            case R.id.textHelpButton:
                ChatManager.getInstance().startAssistantChat(this, ChatManager.ChatFrom.CS_OFFLINE_HELP);
                return;
            default:
                return;
        }
    }

    /**
     * Called by the download fragment to jump to the city list tab.
     */
    @Override
    public void onAllCityButtonClick() {
        switchTab(CITY_LIST_TAG);
    }

    @Override
    public void onObserverEvent(String eventName, Object data) {
        // Only the status-changed event is handled, and its data payload is ignored.
        if ("DownloadOfflineTileStatusChanged".equals(eventName)) {
            refreshDownloadCount();
        }
    }

    @Override
    public void onPauseDownloadTile(String tileId) {
        OfflineManager.getInstance().pauseByTileId(tileId);
    }

    /**
     * Checks run in order: network, then login, then the Wi-Fi policy. A failing check shows a
     * toast or dialog and returns without downloading.
     */
    @Override
    public void onStartDownloadTile(final String tileId) {
        // With no service the device counts as offline.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            Toast.makeText(this, R.string.offline_map_toast_no_network_tips, Toast.LENGTH_SHORT).show();
            return;
        }
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network.
        if (networkInfo == null || !networkInfo.isConnected()) {
            Toast.makeText(this, R.string.offline_map_toast_no_network_tips, Toast.LENGTH_SHORT).show();
            return;
        }
        // Login is required only when AppConfig says so. The tile id is stored after the dialog is
        // shown so onAccountLoggedIn can start it. If the dialog is cancelled, the id stays stored
        // and a later OfflineMap login still starts it.
        if (AppConfig.isOfflineNeedLogin() && !AccountManager.getInstance().isLoggedIn()) {
            Analytics.onEvent("funnel_start_download_without_login");
            RelativeLayout contentView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.dialog_view, null);
            TextView titleView = (TextView) contentView.findViewById(R.id.dialog_title);
            titleView.getPaint().setFakeBoldText(true);
            titleView.setText(R.string.offline_map_dialog_no_login_title);
            ((TextView) contentView.findViewById(R.id.dialog_content)).setText(R.string.offline_map_dialog_no_login_tips);
            CKUtil.showAlertDialog(new AlertDialog.Builder(this, R.style.Theme_DeviceDefault_Dialog_Alert).setView(contentView).setPositiveButton(R.string.wechat_login, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int i) {
                    AccountManager.getInstance().loginWithWechat(BaseLoginHandler.LoginPurpose.OfflineMap, true);
                    Analytics.onEvent("funnel_confirm_login_to_download_offline");
                }
            }).setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null).create());
            this.pendingDownloadTileId = tileId;
            return;
        }
        final OfflineManager offlineManager = OfflineManager.getInstance();
        // First download in Wi-Fi-only mode while on Wi-Fi: a tip dialog appears, but both its
        // button and cancelling it start the download, so the tip never blocks it.
        if (OfflineManager.isFirstDownload() && OfflineManager.isDownloadOnlyWifiStatus() && isWifiConnected(this)) {
            showFirstDownloadWifiDialog(new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int i) {
                    offlineManager.downloadByTileId(tileId);
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    offlineManager.downloadByTileId(tileId);
                }
            });
        } else if (!OfflineManager.isDownloadOnlyWifiStatus() || isWifiConnected(this)) {
            offlineManager.downloadByTileId(tileId);
        } else {
            // Wi-Fi-only is on and the device is not on Wi-Fi. Confirming turns the setting off
            // and then downloads. Cancelling does nothing.
            showOnlyWifiDialog(new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int i) {
                    // This clears the stored setting itself, so later downloads and the settings
                    // screen see Wi-Fi-only as off.
                    OfflineManager.setDownloadOnlyWifiStatus(false);
                    offlineManager.downloadByTileId(tileId);
                }
            });
        }
    }

    /**
     * Applies the same Wi-Fi rule as onStartDownloadTile, without the network, login or
     * first-download checks.
     */
    @Override
    public void onResumeDownloadTile(final String tileId) {
        final OfflineManager offlineManager = OfflineManager.getInstance();
        if (!OfflineManager.isDownloadOnlyWifiStatus() || isWifiConnected(this)) {
            offlineManager.downloadByTileId(tileId);
        } else {
            showOnlyWifiDialog(new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int i) {
                    OfflineManager.setDownloadOnlyWifiStatus(false);
                    offlineManager.downloadByTileId(tileId);
                }
            });
        }
    }

    /**
     * Applies the same Wi-Fi rule once, to every downloading tile.
     */
    @Override
    public void onResumeAllDownloadTile() {
        if (!OfflineManager.isDownloadOnlyWifiStatus() || isWifiConnected(this)) {
            OfflineManager.getInstance().downloadAllDownloadingTile();
        } else {
            showOnlyWifiDialog(new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int i) {
                    OfflineManager.setDownloadOnlyWifiStatus(false);
                    OfflineManager.getInstance().downloadAllDownloadingTile();
                }
            });
        }
    }

    /**
     * Pausing needs no network or login check, so it goes straight to OfflineManager.
     */
    @Override
    public void onPauseAllDownloadTile() {
        OfflineManager.getInstance().pauseAllDownloadingTile();
    }

    /**
     * Makes the tile current and returns to MainActivity on the map.
     * FLAG_ACTIVITY_CLEAR_TOP with FLAG_ACTIVITY_SINGLE_TOP means an existing
     * MainActivity instance is brought forward instead of a new one being stacked.
     */
    @Override
    public void onUseTile(String tileId) {
        OfflineManager.setCurrentOfflineTileId(tileId);
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("key_intent_target", MainActivity.INTENT_TARGET.MAP);
        startActivity(intent);
        finish();
    }

    /**
     * Deletion goes straight to OfflineManager with no confirmation here.
     */
    @Override
    public void onDeleteTile(String tileId) {
        OfflineManager.getInstance().deleteByTileId(tileId);
    }

    /**
     * The listener runs only on the download button. The cancel button has a null listener, so it
     * just closes the dialog.
     */
    private void showOnlyWifiDialog(DialogInterface.OnClickListener listener) {
        View contentView = View.inflate(this, R.layout.dialog_text_message, null);
        ((TextView) contentView.findViewById(R.id.textDialogMessage)).setText(R.string.offline_map_dialog_only_wifi_tips);
        CKUtil.showAlertDialog(new AlertDialog.Builder(this, R.style.Theme_DeviceDefault_Dialog_Alert).setView(contentView).setPositiveButton(R.string.offline_map_dialog_button_download, listener).setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null).create());
    }

    /**
     * Wifi means the active network has type ConnectivityManager.TYPE_WIFI. It is false when
     * there is no service or no active network. Connection state is not checked.
     */
    private static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
            return false;
        }
        return true;
    }

    /**
     * There is no negative button. The cancel listener runs when the dialog is dismissed by back
     * or an outside tap, which lets the caller treat dismissal like the positive button.
     */
    private void showFirstDownloadWifiDialog(DialogInterface.OnClickListener positiveButtonListener, DialogInterface.OnCancelListener cancelListener) {
        View contentView = View.inflate(this, R.layout.dialog_text_message, null);
        ((TextView) contentView.findViewById(R.id.textDialogMessage)).setText(R.string.offline_map_dialog_first_download_only_wifi_tips);
        CKUtil.showAlertDialog(new AlertDialog.Builder(this, R.style.Theme_DeviceDefault_Dialog_Alert).setView(contentView).setPositiveButton(R.string.offline_map_dialog_button_tips, positiveButtonListener).setOnCancelListener(cancelListener).create());
    }

    /**
     * Undoes each registration made in onInternalCreate, so EventPublisher and AccountManager no
     * longer hold this activity.
     */
    @Override
    protected final void onInternalDestroy() {
        EventPublisher.removeObserver(this, "DownloadOfflineTileStatusChanged");
        AccountManager.getInstance().removeEventListener(this);
        this.titleBackButton.setOnClickListener(null);
        this.downloadLabel.setOnClickListener(null);
        this.cityListLabel.setOnClickListener(null);
        this.helpButton.setOnClickListener(null);
    }

    /**
     * The remaining account callbacks need no action on this screen.
     */
    @Override
    public void onAccountRefreshInfo() {
    }

    @Override
    public void onAccountFailedToRefreshInfo(String reason) {
    }

    @Override
    public void onAccountFailedToLogIn(String reason) {
    }

    @Override
    public void onAccountLoggedOut() {
    }
}
