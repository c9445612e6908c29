/*
 * Handles the reply to a correction feedback request for a point. Network errors go to the shared
 * error hud. An OK reply shows a success toast and sends the correct analytics event. Any other
 * reply shows only an error toast.
 */
package com.garmetro.map.activity;

import android.widget.Toast;

import com.garmetro.map.R;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.thirdPart.okhttp.callback.HttpCallback;

import okhttp3.Request;

final class MainActivity$16 extends HttpCallback<CKHTTPJsonResponse> {
    final MainActivity activity;

    MainActivity$16(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onError(Request request, Exception exception) {
        showErrorInfoHud(exception);
    }

    @Override
    public final void onResponse(CKHTTPJsonResponse response) {
        if (response.isRespOK()) {
            Toast.makeText(CKMapApplication.getContext(), R.string.feedback_success, 0).show();
            Analytics.sendPoiInfoActionEvent("correct");
            return;
        }
        Toast.makeText(CKMapApplication.getContext(), R.string.feedback_error, 0).show();
    }
}
