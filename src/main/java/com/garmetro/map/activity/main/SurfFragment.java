/*
 * Shows the surf screen of the main view. It inflates a layout, binds its SurfView and registers
 * itself as that view's event listener, then keeps the view's region tabs current. Opening the
 * region customization screen sets a flag so the next onResume rebuilds the tabs once.
 * handleRegionSelection rebuilds them at once and clears the flag, so that resume skips a second
 * rebuild.
 */
package com.garmetro.map.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmetro.map.R;
import com.garmetro.map.activity.post.PostBaseActivity;
import com.garmetro.map.activity.post.RegionCustomActivity;
import com.garmetro.map.constants.MainViewMode;
import com.garmetro.map.entity.RegionEntity;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.view.surf.SurfView;

public final class SurfFragment extends BaseMainFragment implements SurfView.SurfViewEventListener {
    /**
     * True only from opening region customization until the next resume or region selection
     * consumes it.
     */
    boolean needRefreshRegions;
    SurfView surfView;

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);

        View view = layoutInflater.inflate(R.layout.fragment_main_surf_layout, viewGroup, false);
        // Must run before bindEventListener, which dereferences the surfView field assigned here.
        bindSurfView(view);
        bindEventListener();

        return view;
    }

    @Override
    public final void onBecomeActive() {
        super.onBecomeActive();
        if (getActivity() != null) {
            CKUtil.setStatusBarColor(getActivity().getWindow(), -1, true);
        }
    }

    @Override
    public final MainViewMode getMainViewMode() {
        return MainViewMode.SURF;
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (this.needRefreshRegions) {
            this.needRefreshRegions = false;
            this.surfView.onRegionTabsChanged();
        }
    }

    private void bindSurfView(View rootView) {
        this.surfView = (SurfView) rootView.findViewById(R.id.surfView);
    }

    private void bindEventListener() {
        this.surfView.setEventListener(this);
    }

    final void handleRegionSelection(Intent intent) {
        // Cleared first because the tabs are rebuilt right below, making a pending resume refresh
        // redundant.
        this.needRefreshRegions = false;
        RegionEntity selectedRegion = (RegionEntity) intent.getSerializableExtra("key_select_region");
        this.surfView.onRegionTabsChanged();

        // A missing extra leaves selectedRegion null; the tabs are still rebuilt, only the
        // selected tab stays unchanged.
        if (selectedRegion != null) {
            this.surfView.onSelectedRegionTabChanged(selectedRegion);
        }
    }

    @Override
    public final boolean handleBackPressed() {
        // Tabs are rebuilt on every back press, whether or not the base class consumes it.
        this.surfView.onRegionTabsChanged();
        return super.handleBackPressed();
    }

    @Override
    public final void onMoreOptionBntClicked() {
        Intent intent = new Intent(getContext(), RegionCustomActivity.class);
        startActivity(intent);
        // The refresh is deferred to onResume, when the user returns from the launched screen.
        this.needRefreshRegions = true;
    }

    @Override
    public final void onPushPostBntClicked() {
        if (getActivity() == null) { return; }
        PostBaseActivity.startPostProcess(getActivity(), "world_content");
    }
}
