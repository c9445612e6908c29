/*
 * Supplies the OSS SDK with temporary federation credentials fetched from the app's own credential
 * endpoint. getFederationToken opens a plain HttpURLConnection to the URL that BaseRequest builds
 * with no parameters, reads the body as UTF-8, maps it onto CKHTTPJsonResponse and builds a token
 * from four fields of its data object.
 */
package com.garmetro.map.network.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.common.utils.IOUtils;
import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.network.BaseRequest;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.utils.CKUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class FederationTokenProvider extends OSSFederationCredentialProvider {
    private static final String TAG = "PostCredentialProvider";

    @Override
    public final OSSFederationToken getFederationToken() throws ClientException {
        OSSFederationToken token = null;
        try {
            URL stsServer = new URL(BaseRequest.getRequestUrl(AppConstants.URL_OSS_CREDENTIAL, null));
            HttpURLConnection conn = (HttpURLConnection) stsServer.openConnection();
            InputStream input = conn.getInputStream();
            String strContent = IOUtils.readStreamAsString(input, "utf-8");
            CKHTTPJsonResponse json = JSON.toJavaObject(JSONObject.parseObject(strContent), CKHTTPJsonResponse.class);
            token = new OSSFederationToken(json.data.getString("key"), json.data.getString("secret"), json.data.getString("token"), json.data.getString("expire_at"));
        } catch (Exception e) {
            CKUtil.logExceptionStacktrace(TAG, e);
        }
        return token;
    }
}
