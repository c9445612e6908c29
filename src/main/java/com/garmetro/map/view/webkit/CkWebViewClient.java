package com.garmetro.map.view.webkit;

import android.webkit.WebViewClient;

/**
 * The app's base WebViewClient: pages load inside the WebView; subclasses add their own URL
 * handling on top.
 */
public class CkWebViewClient extends WebViewClient {
}
