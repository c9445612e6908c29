/*
 * Reacts to the guide's start button by removing the guide fragment and turning the guide off in
 * preferences. It then runs MainActivity.access$5900 on the activity and shows the switch-city
 * tips.
 */
package com.garmetro.map.activity;

import com.garmetro.map.fragment.GuideFragment;
import com.garmetro.map.manager.AppPreferences;

final class MainActivity$1 implements GuideFragment.InteractiveListener {
    final MainActivity activity;

    MainActivity$1(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onGuideStartButtonClick() {
        this.activity.getSupportFragmentManager().beginTransaction().remove(this.activity.guideFragment).commit();
        AppPreferences.disableGuide();
        MainActivity.access$5900(this.activity);
        this.activity.showSwitchCityTips();
    }
}
