package com.garmetro.map.view.webkit;

import android.net.Uri;
import android.webkit.WebView;

import com.garmetro.map.fragment.web.BaseCommandWebViewFragment;

/**
 * Hands the /ck_command links of the app's own server's pages to the fragment's command bridge;
 * other links load in the WebView.
 */
public class CommandWebViewClient extends CkWebViewClient {

    private final BaseCommandWebViewFragment fragment;

    public CommandWebViewClient(BaseCommandWebViewFragment fragment) {
        this.fragment = fragment;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        if ("/ck_command".equals(uri.getPath())) {
            if (showsServerPage(view)) {
                fragment.handleDefaultCommand(uri);
            }
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }
}
