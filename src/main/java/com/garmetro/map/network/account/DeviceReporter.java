/*
 * Reports device and install details to the server and keeps retrying until the server accepts
 * them. sendRequest gathers the parameters and issues a GET. On a transport error or a non-OK
 * response, scheduleRetry starts a Timer that runs RetryTask five seconds later, and RetryTask
 * calls sendRequest again. The static tryCount is shared across all these attempts, so each
 * request carries its own ordinal.
 */
package com.garmetro.map.network.account;

import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.manager.ChatManager;
import com.garmetro.map.manager.DeviceInfo;
import com.garmetro.map.manager.account.AccountManager;
import com.garmetro.map.mapbox.OfflineManager;
import com.garmetro.map.network.BaseRequest;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.nfc.NfcUtil;

import java.util.HashMap;
import java.util.Timer;

import okhttp3.Request;

public final class DeviceReporter {
    /**
     * Starts at 1 and is bumped after each request's parameters are built, so the first request
     * sends try_count=1, the first retry sends 2, and so on.
     */
    private static int tryCount = 1;

    public static void sendRequest() {
        HashMap<String, String> params = new HashMap<>();
        params.put("build_number", "5000");
        params.put("device_id", CKUtil.getDeviceInstallationId());
        params.put("platform", "android");
        params.put("device_gen", DeviceInfo.getDeviceModel());
        params.put("os_version", DeviceInfo.getOsVersion());
        params.put("bbq", CKMapApplication.getContext().getPackageName());
        params.put("rooted", CKMapApplication.isRooted ? "y" : "n");
        params.put("has_nfc", NfcUtil.hasNFCReader() ? "y" : "n");
        params.put("used_om_count", String.valueOf(OfflineManager.getUsingOfflineModeCount()));
        String lastVersion = Analytics.getLastLaunchVersion();
        // A null last launch version is sent as an empty string.
        if (lastVersion == null) {
            lastVersion = "";
        }
        params.put("last_version", lastVersion);
        params.put("try_count", String.valueOf(tryCount));
        tryCount++;
        BaseRequest.get(AppConstants.DEVICE_INFO_URL, params, new ResultCallback<CKHTTPJsonResponse>() {

            public final void onError(Request request, Exception exception) {
                DeviceReporter.scheduleRetry();
            }

            @Override
            public final void onResponse(CKHTTPJsonResponse response) {
                // Only an OK response updates the chat account data and login times. Anything else
                // falls through to another retry, and this code puts no cap on the number of
                // attempts.
                if (response.isRespOK()) {
                    ChatManager.getInstance().updateRcAccountEntityByJSONObject(response.data.getJSONObject("rc_chats"));
                    // Without a logged-in account, chat connects with the device id instead.
                    if (!AccountManager.getInstance().isLoggedIn()) {
                        ChatManager.getInstance().connectByDeviceId();
                    }
                    DeviceInfo.setLoginTimes(response.data.getIntValue("login_times"));
                    return;
                }
                DeviceReporter.scheduleRetry();
            }
        });
    }

    private static void scheduleRetry() {
        new Timer().schedule(new RetryTask(), 5000);
    }
}
