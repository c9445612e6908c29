/*
 * Provides the home-screen bottom bar with three mode tabs (map, surf, user). A tap only reports
 * its mode to the listener; the highlight changes only when onMainViewModeChanged is called, which
 * reads the current mode from MainActivity and marks exactly one tab selected. All three tabs
 * start unselected.
 */
package com.garmetro.map.view.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.garmetro.map.R;
import com.garmetro.map.activity.main.MainActivity;
import com.garmetro.map.constants.MainViewMode;

/**
 * 首页底部 view
 */

public class MainBottomTabBars extends LinearLayout {

    private MainBottomTabBarItemView mapModeTab;
    private MainBottomTabBarItemView surfModeTab;
    private MainBottomTabBarItemView userModeTab;

    private MainBottomTabBarsListener listener;

    public MainBottomTabBars(Context context) {
        this(context, null);
    }

    public MainBottomTabBars(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainBottomTabBars(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.view_main_bottom_tab_bar_layout, this);
        initView();
        setAction();
    }

    /**
     * Each tab gets its label and unselected icon here, so all start unselected until
     * onMainViewModeChanged runs.
     */
    private void initView() {
        mapModeTab = findViewById(R.id.btnMapMode);
        mapModeTab.setText(getResources().getString(R.string.main_map_btn_name));
        mapModeTab.refreshStatus(MainBottomTabBarItemView.Status.UNSELECTED, R.drawable.map_mode_unselected);

        surfModeTab = findViewById(R.id.btnSurfMode);
        surfModeTab.setText(getResources().getString(R.string.main_surf_btn_name));
        surfModeTab.refreshStatus(MainBottomTabBarItemView.Status.UNSELECTED, R.drawable.surf_mode_unselected);

        userModeTab = findViewById(R.id.btnUserMode);
        userModeTab.setText(getResources().getString(R.string.main_surf_btn_user));
        userModeTab.refreshStatus(MainBottomTabBarItemView.Status.UNSELECTED, R.drawable.user_mode_unselected);
    }

    /**
     * Clicks do not change the highlight; the owner is expected to switch the mode and then call
     * onMainViewModeChanged.
     */
    private void setAction() {
        mapModeTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are dropped while no listener is set.
                if (listener == null) {
                    return;
                }
                listener.onMainViewModeSwitchViewClicked(MainViewMode.MAP);
            }
        });
        surfModeTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) {
                    return;
                }
                listener.onMainViewModeSwitchViewClicked(MainViewMode.SURF);
            }
        });
        userModeTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) {
                    return;
                }
                listener.onMainViewModeSwitchViewClicked(MainViewMode.USER);
            }
        });
    }

    public void setEventListener(MainBottomTabBarsListener listener) {
        this.listener = listener;
    }

    /**
     * 首页模式切换回调
     */
    public interface MainBottomTabBarsListener {
        /**
         * 模式切换按钮被点击
         * @param mode 点击的模式
         */
        void onMainViewModeSwitchViewClicked(MainViewMode mode);
    }

    /**
     * UI相关操作
     */
    public void onMainViewModeChanged() {
        // Only MAP and SURF are tested; any other value, null included, falls to the last branch
        // and selects the user tab.
        MainViewMode currentMode = MainActivity.getCurrentMode();
        if (currentMode == MainViewMode.MAP) {
            // Each branch sets all three tabs, so a tab selected before is always reset.
            mapModeTab.refreshStatus(MainBottomTabBarItemView.Status.SELECTED, R.drawable.map_mode_selected);
            surfModeTab.refreshStatus(MainBottomTabBarItemView.Status.UNSELECTED, R.drawable.surf_mode_unselected);
            userModeTab.refreshStatus(MainBottomTabBarItemView.Status.UNSELECTED, R.drawable.user_mode_unselected);
        } else if (currentMode == MainViewMode.SURF) {
            mapModeTab.refreshStatus(MainBottomTabBarItemView.Status.UNSELECTED, R.drawable.map_mode_unselected);
            surfModeTab.refreshStatus(MainBottomTabBarItemView.Status.SELECTED, R.drawable.surf_mode_selected);
            userModeTab.refreshStatus(MainBottomTabBarItemView.Status.UNSELECTED, R.drawable.user_mode_unselected);
        } else {
            mapModeTab.refreshStatus(MainBottomTabBarItemView.Status.UNSELECTED, R.drawable.map_mode_unselected);
            surfModeTab.refreshStatus(MainBottomTabBarItemView.Status.UNSELECTED, R.drawable.surf_mode_unselected);
            userModeTab.refreshStatus(MainBottomTabBarItemView.Status.SELECTED, R.drawable.user_mode_selected);
        }
    }
}
