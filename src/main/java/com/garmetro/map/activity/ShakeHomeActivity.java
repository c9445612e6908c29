/*
 * Hosts two tabs that each show a card fragment, PoiPackCardFragment or NearbyPoiCardFragment. The
 * fragment is created on the tab's first selection and afterwards shown or hidden, never removed.
 * The opening tab comes from the last stored page, or from whether the current location is in
 * China when nothing is stored. Every selection writes the tab tag back to AppPreferences.
 * Creation also reports an entry event and bumps a show counter: the first show turns on the main
 * shake setting and makes back open a closing dialog. Fragments can clear the interactive flag
 * through Interactive to block every touch on the screen.
 */
package com.garmetro.map.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.activity.shake.ShakeSettingActivity;
import com.garmetro.map.fragment.Interactive;
import com.garmetro.map.fragment.NearbyPoiCardFragment;
import com.garmetro.map.fragment.PoiPackCardFragment;
import com.garmetro.map.manager.AppPreferences;
import com.garmetro.map.manager.LocationToCityManager;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.LocationMonitor;
import com.garmetro.map.view.TextAwesome;

import java.util.HashMap;

public class ShakeHomeActivity extends BaseStatelessActivity implements TabLayout.OnTabSelectedListener, View.OnClickListener, Interactive {

    private static final String TAG = "ShakeHomeActivity";

    public final static String EXTRA_NEED_REQUEST_DATA = "key_need_request_data";
    public final static String EXTRA_FROM_MAIN = "key_from_main";

    private static final String POI_PACK_TAB_TAG = "poi_pack_tab_tag";
    private static final String POI_NEARBY_TAB_TAG = "poi_nearby_tab_tag";

    private TextAwesome titleBackButton;
    private TextAwesome shakeSettingButton;
    private TabLayout tabLayout;

    /**
     * When false, dispatchTouchEvent consumes every touch without passing it on.
     */
    private boolean interactive = true;

    public static void startActivity(Activity fromActivity, boolean needRequestData) {
        Intent intent = new Intent(fromActivity, ShakeHomeActivity.class);
        intent.putExtra(EXTRA_NEED_REQUEST_DATA, needRequestData);
        // True only when the caller's class is exactly MainActivity; a subclass would give false.
        intent.putExtra(EXTRA_FROM_MAIN, fromActivity.getClass().equals(MainActivity.class));
        fromActivity.startActivity(intent);
    }

    /**
     * Four possible "from" values. needRequestData picks the shake_ prefix, and fromMain picks
     * main over search, so true/false gives "shake_search".
     */
    private static void reportEnter(boolean needRequestData, boolean fromMain) {
        HashMap<String, String> eventProp = new HashMap<>(1);
        if (needRequestData) {
            eventProp.put("from", fromMain ? "shake_main" : "shake_search");
        } else {
            eventProp.put("from", fromMain ? "main" : "search");
        }
        Analytics.onEvent("enter_shake_home", eventProp);
    }

    @Override
    protected void onInternalCreate(Bundle savedInstanceState) {

        prepareWindow();

        // Both flags default to true when the extra is missing.
        boolean needRequestData = getIntent().getBooleanExtra(EXTRA_NEED_REQUEST_DATA, true);
        boolean fromMain = getIntent().getBooleanExtra(EXTRA_FROM_MAIN, true);
        reportEnter(needRequestData, fromMain);

        // The counter is increased before it is read, so it is 1 on the very first show. Only then
        // is main shake enabled, and onBackPressed checks the same value.
        AppPreferences.increaseShakeHomeActivityShowCount();
        if (AppPreferences.getShakeHomeActivityShowCount() == 1) {
            AppPreferences.setMainShakeEnabled(true);
        }

        setContentView(R.layout.activity_poi_pack_card);

        titleBackButton = (TextAwesome) findViewById(R.id.awesomeTitleBack);
        shakeSettingButton = (TextAwesome) findViewById(R.id.awesomeShakeSetting);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);

        titleBackButton.setOnClickListener(this);
        shakeSettingButton.setOnClickListener(this);
        // The listener is registered before any tab is added, so selecting a tab while adding it
        // runs onTabSelected and creates its fragment.
        tabLayout.addOnTabSelectedListener(this);

        // Without a remembered page, open the poi pack tab when the user is in China
        String lastPage = AppPreferences.getLastShakeHomeActivityPage();
        boolean isPoiPackSelected;
        if (TextUtils.isEmpty(lastPage)) {
            isPoiPackSelected = LocationToCityManager.getInstance().isInChina(LocationMonitor.getInstance().getLatLng());
        } else {
            isPoiPackSelected = POI_PACK_TAB_TAG.equals(lastPage);
        }

        TabLayout.Tab tab = tabLayout.newTab();
        View tabContentView = View.inflate(this, R.layout.tab_poi_pack_card, null);
        setTabContent("灵感", R.string.fa_lightbulb_custom, tabContentView);
        tab.setCustomView(tabContentView);
        tab.setTag(POI_PACK_TAB_TAG);
        // Exactly one of the two tabs is added as selected, because the second call passes the
        // negated flag.
        tabLayout.addTab(tab, isPoiPackSelected);

        tab = tabLayout.newTab();
        tabContentView = View.inflate(this, R.layout.tab_poi_pack_card, null);
        setTabContent("周边", R.string.fa_near_custom, tabContentView);

        tab.setCustomView(tabContentView);
        tab.setTag(POI_NEARBY_TAB_TAG);
        tabLayout.addTab(tab, !isPoiPackSelected);
    }

    @Override
    protected final void onInternalDestroy() {
        titleBackButton.setOnClickListener(null);
        shakeSettingButton.setOnClickListener(null);
        tabLayout.removeOnTabSelectedListener(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returns true, marking the event as consumed, without dispatching it while interactive is
        // false.
        return !interactive || super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        // On the first show a non-cancelable dialog appears, and its only button finishes the
        // activity. Otherwise back finishes at once.
        if (AppPreferences.getShakeHomeActivityShowCount() == 1) {
            showClosedDialog();
        } else {
            finish();
        }

    }

    /**
     * Same view lookups as onInternalCreate.
     */
    private void initViews() {
        titleBackButton = (TextAwesome) findViewById(R.id.awesomeTitleBack);
        shakeSettingButton = (TextAwesome) findViewById(R.id.awesomeShakeSetting);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
    }

    private void bindListeners() {
        titleBackButton.setOnClickListener(this);
        shakeSettingButton.setOnClickListener(this);
        tabLayout.addOnTabSelectedListener(this);
    }

    private void unbindListeners() {
        titleBackButton.setOnClickListener(null);
        shakeSettingButton.setOnClickListener(null);
        tabLayout.removeOnTabSelectedListener(this);
    }

    /**
     * Same tab choice and construction as onInternalCreate. It relies on tabLayout already being
     * found and the listener bound, so the selected tab creates its fragment.
     */
    private void setupTabs() {
        String lastPage = AppPreferences.getLastShakeHomeActivityPage();
        boolean isPoiPackSelected;
        if (TextUtils.isEmpty(lastPage)) {
            isPoiPackSelected = LocationToCityManager.getInstance().isInChina(LocationMonitor.getInstance().getLatLng());
        } else {
            isPoiPackSelected = POI_PACK_TAB_TAG.equals(lastPage);
        }

        TabLayout.Tab tab = tabLayout.newTab();
        View tabContentView = View.inflate(this, R.layout.tab_poi_pack_card, null);
        setTabContent("灵感", R.string.fa_lightbulb_custom, tabContentView);
        tab.setCustomView(tabContentView);
        tab.setTag(POI_PACK_TAB_TAG);
        tabLayout.addTab(tab, isPoiPackSelected);

        tab = tabLayout.newTab();
        tabContentView = View.inflate(this, R.layout.tab_poi_pack_card, null);
        setTabContent("周边", R.string.fa_near_custom, tabContentView);

        tab.setCustomView(tabContentView);
        tab.setTag(POI_NEARBY_TAB_TAG);
        tabLayout.addTab(tab, !isPoiPackSelected);
    }

    /**
     * Static and touches only the given view, so it can run before the tab is attached.
     */
    private static void setTabContent(String name, int iconRes, View tabContentView) {
        TextView nameText = (TextView) tabContentView.findViewById(R.id.textName);
        nameText.setText(name);
        TextAwesome iconText = (TextAwesome) tabContentView.findViewById(R.id.awesomeIcon);
        iconText.setText(iconRes);
    }

    /**
     * Both label and icon get the primary color when selected and white otherwise.
     */
    private void setTabSelected(View tabContentView, boolean selected) {
        TextView nameText = (TextView) tabContentView.findViewById(R.id.textName);
        TextView iconText = (TextAwesome) tabContentView.findViewById(R.id.awesomeIcon);
        int color = selected ? getResources().getColor(R.color.primary_color) : Color.WHITE;
        nameText.setTextColor(color);
        iconText.setTextColor(color);
    }

    private void showClosedDialog() {
        RelativeLayout dialogView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.dialog_view, null);
        TextView titleText = (TextView) dialogView.findViewById(R.id.dialog_title);
        titleText.setText(R.string.poi_pack_card_closed_dialog_title);
        titleText.getPaint().setFakeBoldText(true);
        ((TextView) dialogView.findViewById(R.id.dialog_content)).setText(R.string.poi_pack_card_closed_dialog_content);
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.Theme_DeviceDefault_Dialog_Alert)
                .setCancelable(false)
                .setView(dialogView)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ShakeHomeActivity.this.finish();
                    }
                })
                .create();
        CKUtil.showAlertDialog(dialog);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        View tabContentView = tab.getCustomView();
        setTabSelected(tabContentView, true);

        // The tab tag doubles as the fragment tag and as the value stored for the last page.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag((String) tab.getTag());
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (fragment == null) {
            if (POI_PACK_TAB_TAG.equals(tab.getTag())) {
                fragment = new PoiPackCardFragment();
            } else {
                fragment = new NearbyPoiCardFragment();
            }
            // The fragment is added rather than replaced, so the other tab's fragment stays in the
            // container, hidden by onTabUnselected.
            ft.add(R.id.frameContainer, fragment, (String) tab.getTag());
        } else {
            ft.show(fragment);
        }
        ft.commitAllowingStateLoss();

        // Stored on every selection, including the initial one made while the tabs are added.
        AppPreferences.setLastShakeHomeActivityPage((String) tab.getTag());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        View tabContentView = tab.getCustomView();
        setTabSelected(tabContentView, false);

        // Hiding rather than removing keeps the fragment and its state for the next selection. A
        // tab never shown has no fragment and is skipped.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag((String) tab.getTag());
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .hide(fragment)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void setInteractive(boolean interactive) {
        // Set by fragments through Interactive and read by dispatchTouchEvent on every touch.
        this.interactive = interactive;
    }

    @Override
    public boolean isInteractive() {
        return this.interactive;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.awesomeTitleBack:
                onBackPressed();
                break;
            case R.id.awesomeShakeSetting:
                // Unlike the back button, this leaves the activity on the stack.
                startActivity(new Intent(this, ShakeSettingActivity.class));
                break;
        }
    }
}
