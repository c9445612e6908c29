/*
 * Handles the server reply for the map styles config. On success it saves the "styles" object from
 * the response data as JSON text at the local config path that MapStyleManager reads. Errors and
 * replies that are not OK leave the existing file as it is.
 */
package com.garmetro.map.mapbox.style;

import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.FileUtil;

import okhttp3.Request;

final class StylesRefreshCallback extends ResultCallback<CKHTTPJsonResponse> {
    final MapStyleManager outer;

    StylesRefreshCallback(MapStyleManager mapStyleManager) {
        this.outer = mapStyleManager;
    }

    @Override
    public final void onError(Request request, Exception e) {
        new StringBuilder("Failed to refresh styles config from server with error: ").append(e);
    }

    @Override
    public final void onResponse(CKHTTPJsonResponse ckhttpJsonResponse) {
        String styleConfig = null;
        if (ckhttpJsonResponse.isRespOK()) {
            styleConfig = ckhttpJsonResponse.data.getJSONObject("styles").toJSONString();
            // The file is only written here; styles already in memory are not parsed again.
            FileUtil.writeToLocalFile(MapStyleManager.getLocalConfigPath(), styleConfig);
            return;
        }
        new StringBuilder("Failed to refresh styles config from server: ").append(ckhttpJsonResponse.msg);
    }
}
