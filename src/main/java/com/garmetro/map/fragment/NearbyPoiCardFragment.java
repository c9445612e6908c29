/*
 * Card that waits for a device shake and then requests POIs near the current location. It opens
 * NearbyPoiListActivity when results arrive, and otherwise shows a tip or a no-data state. The
 * fragment registers itself with DeviceShakeManager while resumed and shown. It removes itself
 * when a request starts and adds itself back when the request ends or a tip is shown. onResume
 * decides whether to request at once or wait for a shake, using an intent extra and a stored show
 * count.
 */
package com.garmetro.map.fragment;

import android.os.Bundle;
import androidx.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.activity.NearbyPoiListActivity;
import com.garmetro.map.entity.CityEntity;
import com.garmetro.map.entity.NearPoiEntity;
import com.garmetro.map.manager.AppPreferences;
import com.garmetro.map.manager.ChatManager;
import com.garmetro.map.manager.MainMapStatusManager;
import com.garmetro.map.manager.DeviceShakeManager;
import com.garmetro.map.manager.LocationToCityManager;
import com.garmetro.map.manager.ShakeListenerRegistry;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.BaseRequest;
import com.garmetro.map.network.NearbyPoiApi;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.LocationMonitor;
import com.garmetro.map.utils.AnimatorUtil;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Request;

public class NearbyPoiCardFragment extends BaseFragment implements View.OnClickListener, ShakeListenerRegistry.DeviceShakeListener {
    //region LOG_TAG
    private static final String LOG_TAG = "NearbyPoiCardFragment";
    //endregion

    private ProgressBar progressBar;
    private ImageView iconImage;
    private TextView tipsText;
    private TextView locationInfoText;
    private TextView helpButton;

    private View rootView;
    /**
     * True only until the first onResume, which clears it in both branches; its starting value
     * comes from the intent extra.
     */
    private boolean needRequestData;

    /**
     * Counts responses received by this instance; recordShakeEvent sends milestone events from it.
     */
    private int shakeCount = 0;

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_nearby_poi_card, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        needRequestData = getActivity().getIntent().getBooleanExtra("key_need_request_data", true);
        // Writing false back into the same intent means a later onViewCreated in this activity
        // reads false and does not request on its own.
        getActivity().getIntent().putExtra("key_need_request_data", false);

        Analytics.onEvent("enter_poi_near_suggest", null);
        // onResume treats a count of 1 as the first show and then waits for a shake instead of
        // requesting.
        AppPreferences.increaseNearbyPoiCardFragmentShowCount();

        progressBar = (ProgressBar) findChildView(R.id.poi_pack_card_progress);
        iconImage = (ImageView) findChildView(R.id.imageIcon);
        tipsText = (TextView) findChildView(R.id.textTips);
        locationInfoText = (TextView) findChildView(R.id.textLocationInfo);
        helpButton = (TextView) findChildView(R.id.textButtonGoHelper);

        helpButton.setOnClickListener(this);

        // Starts in the tips state: with a location it shows the formatted coordinates, otherwise
        // the no-location tip.
        updateTipsView(true);
    }

    /**
     * Depends on rootView, so it only works after onCreateView has run.
     */
    private View findChildView(int id) {
        return rootView.findViewById(id);
    }

    @Override
    public void onDestroyView() {
        helpButton.setOnClickListener(null);

        // Cancels requests that were started with this fragment as the first argument, since their
        // callbacks update views that are being destroyed.
        BaseRequest.cancelRequests(this);

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume: getNearbyPoiCardFragmentShowCount = " + AppPreferences.getNearbyPoiCardFragmentShowCount());
        // For example, a count of 1 with the flag true vibrates and waits for a shake, a count of
        // 3 with the flag true requests at once, and a flag of false just waits; every later
        // resume takes the first branch.
        if (AppPreferences.getNearbyPoiCardFragmentShowCount() == 1 || !needRequestData) {
            if (needRequestData) {
                needRequestData = false;
                CKUtil.vibrate();
            }
            // Registers only while shown, matching onHiddenChanged, which adds or removes the
            // listener as the fragment is shown or hidden.
            if (!isHidden()) {
                DeviceShakeManager.getInstance().addDeviceShakeListener(this);
            }
        } else {
            needRequestData = false;
            requestNearbyPoi();
        }
    }

    @Override
    public void onPause() {
        // Paired with onResume so that shakes only reach this fragment between resume and pause.
        DeviceShakeManager.getInstance().removeDeviceShakeListener(this);
        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            DeviceShakeManager.getInstance().removeDeviceShakeListener(this);
        } else {
            DeviceShakeManager.getInstance().addDeviceShakeListener(this);
        }
    }

    private void bindListeners() {
        helpButton.setOnClickListener(this);
    }

    private void unbindListeners() {
        helpButton.setOnClickListener(null);
    }

    private void bindViews() {
        progressBar = (ProgressBar) findChildView(R.id.poi_pack_card_progress);
        iconImage = (ImageView) findChildView(R.id.imageIcon);
        tipsText = (TextView) findChildView(R.id.textTips);
        locationInfoText = (TextView) findChildView(R.id.textLocationInfo);
        helpButton = (TextView) findChildView(R.id.textButtonGoHelper);
    }

    /**
     * True shows the shake tips, with coordinates when a location exists; false shows the no-data
     * image and text and reveals the help button.
     */
    private void updateTipsView(boolean hasResult) {
        if (hasResult) {
            LatLng latLng = LocationMonitor.getInstance().getLatLng();
            if (latLng == null) {
                tipsText.setText(R.string.poi_near_shake_no_location_tips);
                locationInfoText.setVisibility(View.GONE);

            } else {
                tipsText.setText(R.string.poi_near_shake_tips);
                locationInfoText.setVisibility(View.VISIBLE);
                locationInfoText.setText(getString(R.string.poi_near_shake_location_tips,
                        CKUtil.getFormattedLatLng(latLng.getLatitude(), latLng.getLongitude())));
            }
            iconImage.setImageResource(R.drawable.fragment_nearby_poi_card_tips);
            helpButton.setVisibility(View.GONE);
        } else {
            iconImage.setImageResource(R.drawable.fragment_nearby_poi_card_no_data);
            tipsText.setText(R.string.poi_near_shake_no_data_tips);
            locationInfoText.setVisibility(View.GONE);
            helpButton.setVisibility(View.VISIBLE);
        }
    }

    private void requestNearbyPoi() {
        // Removed first so that shakes during this attempt are ignored. The tip paths add it back
        // through showTip; the callbacks add it back only if the fragment is visible.
        DeviceShakeManager.getInstance().removeDeviceShakeListener(this);
        final CityEntity currentCityEntity = MainMapStatusManager.getMapModeCityEntity();
        // Vibrates on every attempt, including attempts that end in a tip.
        CKUtil.vibrate();
        final LatLng latLng = LocationMonitor.getInstance().getLatLng();
        // Without a location, the permission tip is shown if either location permission is
        // missing, and the plain no-location tip otherwise.
        if (latLng == null) {

            // 缺少权限提示
            ArrayList<String> lackPermissions = new ArrayList<>(2);
            boolean hasFine = CKUtil.isPermissionGranted(android.Manifest.permission.ACCESS_FINE_LOCATION);
            boolean hasCoarse = CKUtil.isPermissionGranted(android.Manifest.permission.ACCESS_COARSE_LOCATION);
            if (!hasFine) lackPermissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
            if (!hasCoarse) lackPermissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
            if (lackPermissions.size() > 0) {
                showNoLocationPermissionTips();
            } else {
                showNoLocationTips();
            }
        } else {
            boolean isInChina = LocationToCityManager.getInstance().isInChina(latLng);
            // Locations that LocationToCityManager places in China get a tip and no request.
            if (isInChina) {
                showInChinaTips();
            } else {
                // Marks the host not interactive and shows the progress bar for the duration of
                // the request; both callbacks undo this with true.
                setLoadingState(false);
                NearbyPoiApi.getNearbyPoiPack(this, currentCityEntity.areacode,
                        currentCityEntity.citycode, latLng.getLatitude(),
                        latLng.getLongitude(),
                        new ResultCallback<CKHTTPJsonResponse>() {
                            @Override
                            public void onError(Request request, Exception e) {
                                // On failure the card text stays as it was; only the loading state
                                // is undone, the listener re-added and an error HUD shown.
                                setLoadingState(true);
                                if (isVisible()) {
                                    DeviceShakeManager.getInstance().addDeviceShakeListener(NearbyPoiCardFragment.this);
                                }
                                showErrorInfoHud(e);
                            }

                            @Override
                            public void onResponse(CKHTTPJsonResponse response) {
                                boolean hasResult = false;
                                // Parses data.results into NearPoiEntity items; a non-OK response
                                // or an empty array leaves hasResult false, which shows the
                                // no-data state.
                                if (response.isRespOK()) {
                                    JSONArray resultArray = response.data.getJSONArray("results");
                                    ArrayList<NearPoiEntity> list = new ArrayList<>(resultArray.size());
                                    for (int i = 0; i < resultArray.size(); i++) {
                                        NearPoiEntity nearPoiEntity = resultArray.getObject(i, NearPoiEntity.class);
                                        list.add(nearPoiEntity);
                                    }
                                    if (list.size() > 0) {
                                        hasResult = true;
                                        // Passes the latLng captured when the request started, not
                                        // a fresh location.
                                        NearbyPoiListActivity.startActivity(getActivity(), list, latLng);
                                    }
                                }
                                // Two analytics events per response: one every time, one only at
                                // milestone counts.
                                recordShakeResult(hasResult);
                                recordShakeEvent(hasResult);

                                updateTipsView(hasResult);
                                setLoadingState(true);
                                // When the fragment is not visible, onHiddenChanged or onResume
                                // adds the listener back later.
                                if (isVisible()) {
                                    DeviceShakeManager.getInstance().addDeviceShakeListener(NearbyPoiCardFragment.this);
                                }

                            }
                        }
                );
            }
        }
    }

    private void recordShakeEvent(boolean hasResult) {
        HashMap<String, String> param = new HashMap<>(1);
        param.put("has_result", hasResult ? "Y" : "N");
        // Incremented before the switch, so the first response sends shaked_1 and the fifth sends
        // shaked_5; counts 4, 6 to 9 and above 10 send nothing.
        shakeCount++;
        switch (shakeCount) {
            case 1:
                Analytics.onEvent("poi_near_suggest_shaked_1", param);
                break;
            case 2:
                Analytics.onEvent("poi_near_suggest_shaked_2", param);
                break;
            case 3:
                Analytics.onEvent("poi_near_suggest_shaked_3", param);
                break;
            case 5:
                Analytics.onEvent("poi_near_suggest_shaked_5", param);
                break;
            case 10:
                Analytics.onEvent("poi_near_suggest_shaked_10", param);
                break;
        }
    }

    private static void recordShakeResult(boolean hasResult) {
        HashMap<String, String> param = new HashMap<>(1);
        param.put("has_result", hasResult ? "Y" : "N");
        Analytics.onEvent("poi_near_suggest_shaked", param);
    }


    /**
     * Acts only when the host activity implements Interactive. The progress bar is visible
     * exactly while the host reports it is not interactive.
     */
    private void setLoadingState(boolean interactive) {
        if (getActivity() instanceof Interactive) {
            ((Interactive) getActivity()).setInteractive(interactive);
            if (getActivity() instanceof Interactive) {
                // Reads the state back from the host rather than using the argument, so the bar
                // follows what the host actually stored.
                progressBar.setVisibility(((Interactive) getActivity()).isInteractive() ? View.GONE : View.VISIBLE);
            }
        }
    }

    private void updateLoadingState() {
        if (getActivity() instanceof Interactive) {
            // Refreshes only the bar from the host's current state, without changing that state.
            progressBar.setVisibility(((Interactive) getActivity()).isInteractive() ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.textButtonGoHelper:
                // The help button opens the assistant chat; if it cannot start, a toast is shown
                // using the application context.
                if (!ChatManager.getInstance().startAssistantChat(getActivity(), ChatManager.ChatFrom.CS_NEAR_SHAKE)) {
                    Toast.makeText(CKMapApplication.getContext(), R.string.chat_with_assistant_failed, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDeviceShaken() {
        // Each shake starts a new attempt, and requestNearbyPoi removes this listener before doing
        // anything else.
        requestNearbyPoi();
    }

    private void showInChinaTips() {
        showTip(R.string.poi_near_shake_in_china_tips
        );
    }

    private void showNoLocationTips() {
        showTip(R.string.poi_near_shake_no_location_tips
        );
    }

    private void showNoLocationPermissionTips() {
        showTip(R.string.poi_near_shake_no_location_permission);
    }

    /**
     * Shared by all tip cases: hides the coordinates and help button, sets the text and shakes it
     * sideways by 10 dp converted to pixels.
     */
    private void showTip(int res) {
        locationInfoText.setVisibility(View.GONE);
        tipsText.setText(res);
        iconImage.setImageResource(R.drawable.fragment_nearby_poi_card_tips);
        helpButton.setVisibility(View.GONE);
        AnimatorUtil.startHorizontalShakeAnimator(tipsText, CKUtil.dip2px(10.0f));
        // Re-adding here lets the user shake again after any tip.
        DeviceShakeManager.getInstance().addDeviceShakeListener(NearbyPoiCardFragment.this);
    }
}
