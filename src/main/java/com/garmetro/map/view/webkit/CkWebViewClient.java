package com.garmetro.map.view.webkit;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garmetro.map.constants.AppConstants;

/**
 * The app's base WebViewClient: pages load inside the WebView; subclasses add their own URL
 * handling on top.
 */
public class CkWebViewClient extends WebViewClient {

    /** Whether the page the view shows is on the app's own server (host and scheme): only those run ck_command links. */
    protected static boolean showsServerPage(WebView view) {
        Uri page = Uri.parse(String.valueOf(view.getUrl()));
        return AppConstants.serverDomainName().equals(page.getHost())
                && Uri.parse(AppConstants.baseUrl).getScheme().equals(page.getScheme());
    }
}
