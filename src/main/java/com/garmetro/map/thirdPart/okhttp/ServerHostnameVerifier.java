/*
 * Hostname check installed on the shared client: if OkHttp connected by the server IP, that IP is
 * swapped back for the server domain. The platform default verifier then makes the decision for
 * every host.
 */
package com.garmetro.map.thirdPart.okhttp;

import com.garmetro.map.constants.AppConstants;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class ServerHostnameVerifier implements HostnameVerifier {

    private static final String TAG = "CKHostnameVerifier";

    @Override
    public final boolean verify(String hostname, SSLSession session) {

        // Any other host name is checked exactly as given.
        if (hostname.equals(AppConstants.serverIP()))
            hostname = AppConstants.serverDomainName();

        new StringBuilder("verify: ").append(hostname).append("; session: ").append(session.getPeerHost()).append("; ");

        // 使用默认的verify进行验证（返回true即成功）
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
