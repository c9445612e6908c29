/*
 * Hosts the area-picking screen. A home fragment fills the frame container, and pack fragments are
 * stacked on top of it when a pack is tapped. The activity hands its three listeners to the home
 * fragment before committing, then listens for the city-selection event, which carries a city code
 * and an entry source. On that event it stores both in the map mode status and finishes. A back
 * press first peels off a pack fragment, then lets the home fragment step out of a selected area.
 * Only after that does the activity leave, and it refuses with a toast if no city has ever been
 * selected.
 */
package com.garmetro.map.activity.area;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garmetro.map.R;
import com.garmetro.map.activity.BaseStatelessActivity;
import com.garmetro.map.entity.area.CityMonthPack;
import com.garmetro.map.entity.area.CityPack;
import com.garmetro.map.entity.area.UserLastVisitedState;
import com.garmetro.map.manager.MainMapStatusManager;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.view.area.CityPackClickListener;
import com.garmetro.map.view.area.OnCityPackClickListener;

public class AreaActivity extends BaseStatelessActivity implements EventObserver {

    /**
     * Kept so onBackPressed can offer the back press to the home fragment before leaving.
     */
    private AreaHomeFragment areaFragment;

    /**
     * onBackPressed uses these tags to find the stacked pack fragments again, and each add uses
     * one of them.
     */
    private static final String cityPackFragmentTag = "CityPackFragment";
    private static final String cityMonthPackFragmentTag = "CityMonthPackFragment";


    @Override
    public void onInternalCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_area);

        // frame container
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        areaFragment = new AreaHomeFragment();
        transaction.replace(R.id.frameContainer, areaFragment);

        // listen callback
        areaFragment.setOnCityMonthPackClickListener(cityMonthPackListener);
        areaFragment.setOnCityPackClickListener(cityPackListener);
        areaFragment.setOnCitySearchBoxClickListener(searchBoxClickListener);

        transaction.commit();

        // register event
        EventPublisher.addObserver(this, "FinishInternallySelectingCityCode");
    }

    @Override
    public final void onInternalDestroy() {
        // unregister event
        EventPublisher.removeObserver(this);
    }

    @Override
    public void onObserverEvent(String eventName, Object eventObject) {
        // The payload is an Object[] of {city code, entry source}, published either by the normal
        // area list or by the search screen.
        if ("FinishInternallySelectingCityCode".equals(eventName)) {
            final Object[] params = (Object[]) eventObject;
            String cityCode = (String) params[0];
            String enterSource = (String) params[1];
            MainMapStatusManager.getMapModeStatus().setCityCode(cityCode, enterSource);
            // Closes the picker once a city is chosen; the search screen observes the same event
            // and finishes too.
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The month pack fragment is checked first, so when both are stacked it goes first; each
        // press removes one fragment.
        Fragment toRemove = fragmentManager.findFragmentByTag(cityMonthPackFragmentTag);
        if (toRemove == null) {
            toRemove = fragmentManager.findFragmentByTag(cityPackFragmentTag);
        }
        if (toRemove != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(toRemove);
            transaction.commit();
            // Closing a pack view also forgets the pack saved for it, so it is not restored later.
            UserLastVisitedState.clearPackViewState();
            return;
        }

        if (areaFragment != null && areaFragment.onBackPressed()) {
            return;
        }

        // With no city ever chosen, leaving is blocked and a tip is shown instead.
        if (MainMapStatusManager.hasEverSelectedCity()) {
            super.onBackPressed();
        } else {
            Toast.makeText(this, R.string.activity_area_back_tips, Toast.LENGTH_SHORT).show();
        }
    }


    private CityPackClickListener cityPackListener = new CityPackClickListener() {
        @Override
        public void onCityPackClick(CityPack cityPack) {
            // Remembered in the shared last-visited state, which onBackPressed clears when this
            // pack is closed.
            UserLastVisitedState.cityPack = cityPack;
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            CityPackFragment cityPackFragment = new CityPackFragment();
            cityPackFragment.setModel(cityPack);
            // Added rather than replaced, so the home fragment stays underneath and shows again
            // when this one is removed.
            transaction.add(R.id.frameContainer, cityPackFragment, cityPackFragmentTag);
            transaction.commit();
        }
    };

    private OnCityPackClickListener cityMonthPackListener = new OnCityPackClickListener() {
        @Override
        public void onCityPackClick(CityMonthPack cityMonthPack) {
            // Same flow as the city pack listener, but for a month pack under its own tag.
            UserLastVisitedState.cityMonthPack = cityMonthPack;
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            CityMonthPackFragment cityMonthPackFragment = new CityMonthPackFragment();
            cityMonthPackFragment.setModel(cityMonthPack);
            transaction.add(R.id.frameContainer, cityMonthPackFragment, cityMonthPackFragmentTag);
            transaction.commit();
        }
    };

    private View.OnClickListener searchBoxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The search screen reports a choice through the shared event, not a result intent.
            Intent intent = new Intent(AreaActivity.this, CitySearchActivity.class);
            startActivity(intent);
        }
    };

}
