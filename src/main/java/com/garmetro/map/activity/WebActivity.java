/*
 * Shows a web page whose address comes from the "url" intent extra. onInternalCreate reads the
 * address before bindViews, which configures the WebView and loads it. Page and progress events go
 * to PageWebViewClient and ProgressWebChromeClient, each given this activity. The header back
 * button walks the web history before closing, the close button always closes, and onPause and
 * onResume forward the lifecycle to the WebView.
 */
package com.garmetro.map.activity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garmetro.map.R;

/**
 * 显示h5页面
 */

public class WebActivity extends BaseStatelessActivity implements View.OnClickListener{
    private static final String TAG = "WebActivity";
    WebView webView;
    ProgressBar progressBar;
    private LinearLayout headerBackButton;
    private TextView closeButton;
    boolean pageReady;

    private String url;

    @Override
    protected void onInternalCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_web);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // Read before bindViews because bindViews ends by loading this address.
        url = getIntent().getStringExtra("url");
        pageReady = true;
        bindViews();
    }

    @Override
    protected void onInternalDestroy() {
        clearListeners();
    }

    @Override
    public void onPause() {
        // Every pause pauses the web view, so its state is kept for when the user returns.
        webView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    private void bindViews(){
        headerBackButton = (LinearLayout)findViewById(R.id.header_btn_left);
        closeButton = (TextView)findViewById(R.id.tv_close);
        progressBar = (ProgressBar)findViewById(R.id.web_loading_proressbar);
        webView = (WebView)findViewById(R.id.default_webview_page_webview);
        headerBackButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        WebSettings webSettings = webView.getSettings();
        // JavaScript and plugins are switched on, and the wide viewport makes the WebView honour
        // the page's viewport meta tag.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setUseWideViewPort(true);
        webView.setWebViewClient(new PageWebViewClient(this));
        webView.setWebChromeClient(new ProgressWebChromeClient(this));
        webView.loadUrl(url);
    }

    private void clearListeners(){
        closeButton.setOnClickListener(null);
        headerBackButton.setOnClickListener(null);
        // Clearing both clients means the WebView no longer holds the objects that were given this
        // activity.
        webView.setWebViewClient(null);
        webView.setWebChromeClient(null);
    }

    @Override
    public void onClick(View v) {
        // Only the two header views are handled; clicks from any other view are ignored.
        if (v != closeButton && v != headerBackButton) {
            return;
        }
        if (v == headerBackButton) {
            // 网页能后退时先后退
            if (webView.canGoBack()) {
                webView.goBack();
                return;
            }
        }

        // E.g. on the first page canGoBack is false, so the back button closes the screen just as
        // the close button does.
        finish();
    }
}
