/*
 * Asks the server to clear area data with one GET through BaseRequest and reports the outcome to
 * the user as a short toast on the application context. Nothing is returned to the caller.
 */
package com.garmetro.map.network;

import android.widget.Toast;

import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;

import okhttp3.Request;

public final class AreaDataRequest {

    public static void cleanAreaDataOnServer() {
        BaseRequest.get(AppConstants.URL_CLEAN_AREA_DATA, null, new ResultCallback<CKHTTPJsonResponse>() {

            @Override
            public final void onError(Request request, Exception exc) {
                Toast.makeText(CKMapApplication.getContext(), "AreaData清除失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public final void onResponse(CKHTTPJsonResponse response) {
                // Only code "0" counts as success, and any other code shows the same failure toast
                // as a transport error.
                if (response.isRespOK()) {
                    Toast.makeText(CKMapApplication.getContext(), "AreaData清除成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(CKMapApplication.getContext(), "AreaData清除失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
