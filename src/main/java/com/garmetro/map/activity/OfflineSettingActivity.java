/*
 * Lets the user choose whether offline downloads may use any network or only Wi-Fi. The setting is
 * read from OfflineManager at create and kept in wifiOnly while the screen is open. The check
 * icons are updated after each tap, and the value is written back in onStop. OfflineMapActivity
 * reads the same setting before it starts downloads.
 */
package com.garmetro.map.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.garmetro.map.R;
import com.garmetro.map.mapbox.OfflineManager;
import com.garmetro.map.view.TextAwesome;

public class OfflineSettingActivity extends BaseStatelessActivity implements View.OnClickListener {
    private LinearLayout linearMobile;
    private LinearLayout linearWifi;
    private TextAwesome titleBackButton;
    private TextAwesome mobileIcon;
    private TextAwesome wifiIcon;
    /**
     * A local copy of the setting. Taps change only this field until onStop saves it.
     */
    private boolean wifiOnly;

    /**
     * The icons are set from the stored value at once, so the correct row is checked before any
     * tap.
     */
    @Override
    protected void onInternalCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_offline_setting);
        this.linearMobile = (LinearLayout) findViewById(R.id.linearMobile);
        this.linearWifi = (LinearLayout) findViewById(R.id.linearWifi);
        this.titleBackButton = (TextAwesome) findViewById(R.id.awesomeTitleBack);
        this.mobileIcon = (TextAwesome) findViewById(R.id.awesomeMobile);
        this.wifiIcon = (TextAwesome) findViewById(R.id.awesomeWifi);
        this.linearMobile.setOnClickListener(this);
        this.linearWifi.setOnClickListener(this);
        this.titleBackButton.setOnClickListener(this);
        this.wifiOnly = OfflineManager.isDownloadOnlyWifiStatus();
        updateCheckIconVisibility();
    }

    /**
     * Reloads the stored value, so any taps not yet saved are discarded.
     */
    private void refreshWifiOnlySetting() {
        this.wifiOnly = OfflineManager.isDownloadOnlyWifiStatus();
        updateCheckIconVisibility();
    }

    /**
     * Exactly one check mark is shown: wifiIcon when wifiOnly is set, otherwise mobileIcon. The
     * hidden icon is INVISIBLE, so it keeps its space.
     */
    private void updateCheckIconVisibility() {
        this.wifiIcon.setVisibility(this.wifiOnly ? View.VISIBLE : View.INVISIBLE);
        this.mobileIcon.setVisibility(this.wifiOnly ? View.INVISIBLE : View.VISIBLE);
    }

    private void initViews() {
        this.linearMobile = (LinearLayout) findViewById(R.id.linearMobile);
        this.linearWifi = (LinearLayout) findViewById(R.id.linearWifi);
        this.titleBackButton = (TextAwesome) findViewById(R.id.awesomeTitleBack);
        this.mobileIcon = (TextAwesome) findViewById(R.id.awesomeMobile);
        this.wifiIcon = (TextAwesome) findViewById(R.id.awesomeWifi);
    }

    private void bindListeners() {
        this.linearMobile.setOnClickListener(this);
        this.linearWifi.setOnClickListener(this);
        this.titleBackButton.setOnClickListener(this);
    }

    private void unbindListeners() {
        this.linearMobile.setOnClickListener(null);
        this.linearWifi.setOnClickListener(null);
        this.titleBackButton.setOnClickListener(null);
    }

    /**
     * Back returns before the icon refresh. Row taps break out of the switch to reach it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.awesomeTitleBack:
                onBackPressed();
                return;
            case R.id.linearMobile:
                this.wifiOnly = false;
                break;
            case R.id.linearWifi:
                this.wifiOnly = true;
                break;
            default:
                return;
        }
        updateCheckIconVisibility();
    }

    @Override
    public void onStop() {
        // The chosen setting is saved when the screen is left
        OfflineManager.setDownloadOnlyWifiStatus(this.wifiOnly);
        super.onStop();
    }

    /**
     * Only click listeners are cleared, because the setting is already saved in onStop.
     */
    @Override
    protected final void onInternalDestroy() {
        this.linearMobile.setOnClickListener(null);
        this.linearWifi.setOnClickListener(null);
        this.titleBackButton.setOnClickListener(null);
    }
}
