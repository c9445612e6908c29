/*
 * Hosts a single WebView created in code and ties it to the fragment lifecycle: it forwards pause
 * and resume, and destroys the view when the fragment's view is torn down. A listener is told once
 * the WebView exists, whether it registers before or after view creation.
 */
package com.garmetro.map.fragment.web;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.garmetro.map.fragment.BaseFragment;

public class CKWebViewFragment extends BaseFragment {

    private WebView webView;
    private WebViewAvailableListener webViewListener;

    public WebView getWebView() {
        return webView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If the view is recreated, the previous WebView is destroyed before being replaced.
        if (webView != null) {
            webView.destroy();
        }
        webView = new WebView(getContext());
        return webView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (webViewListener != null) {
            webViewListener.onWebViewAvailable();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onResume() {
        webView.onResume();
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            // Nulled after destroy so getWebView returns null once the view is gone; callers must
            // check for null.
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }

    public void setOnWebViewChangeListener(@Nullable WebViewAvailableListener listener) {
        this.webViewListener = listener;
        // A listener that registers late is notified immediately, so it never misses the WebView.
        if (webView != null && webViewListener != null) {
            webViewListener.onWebViewAvailable();
        }
    }

    public interface WebViewAvailableListener {
        void onWebViewAvailable();
    }
}
