/*
 * Wraps a WebView in a FrameLayout that adds top and bottom progress bars and back, forward and
 * refresh buttons. init inflates the layout, creates the WebView in code, applies settings and
 * clients, then wires the buttons to onClick. The page clients show, advance and hide whichever
 * bar progressAtBottom selects. Each finished page, and each back or forward tap, re-enables the
 * back and forward buttons from the history. destroy detaches everything and nulls the WebView, so
 * it must be the last call, because the delegating methods would fail afterwards.
 */
package com.garmetro.map.view.webkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.garmetro.map.R;
import com.garmetro.map.view.TextAwesome;

public class NavigationWebView extends FrameLayout implements View.OnClickListener {
    private static final String logTag = "NavigationWebView";

    private RelativeLayout webViewContainer;
    private ProgressBar progressBar, bottomProgressBar;
    private WebView webView;
    private TextAwesome goBackButton, forwardButton, refreshButton;
    /**
     * Chooses which bar the page callbacks drive; false, the default, means the top bar.
     */
    private boolean progressAtBottom;

    public NavigationWebView(Context context) {
        super(context);
        init();
    }

    public NavigationWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NavigationWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void loadUrl(String url) {
        this.webView.loadUrl(url);
    }

    public String getUrl() {
        return this.webView.getUrl();
    }

    public void onPause() {
        this.webView.onPause();
    }

    public void onResume() {
        this.webView.onResume();
    }

    /**
     * Listeners and clients are detached before the WebView is destroyed, so no callback reaches
     * this view during teardown.
     */
    public void destroy() {
        this.goBackButton.setOnClickListener(null);
        this.forwardButton.setOnClickListener(null);
        this.refreshButton.setOnClickListener(null);

        this.webView.setWebViewClient(null);
        this.webView.setWebChromeClient(null);

        cleanWebViewResource();
    }

    /**
     * Returns false when there is no history to go back to, leaving the back action to the caller.
     */
    public boolean goBack() {
        if (this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * Only swaps which bar is visible; the bar now selected stays shown until the next finished
     * page hides it.
     */
    public void setProgressGravity(boolean atBottom) {
        this.progressAtBottom = atBottom;
        this.bottomProgressBar.setVisibility(atBottom ? VISIBLE : GONE);
        this.progressBar.setVisibility(atBottom ? GONE : VISIBLE);
    }

    private void init() {
        inflate(this.getContext(), R.layout.view_navigation_web, this);
        this.progressBar = (ProgressBar) this.findViewById(R.id.progress_bar);
        this.bottomProgressBar = (ProgressBar) this.findViewById(R.id.bottom_progress_bar);
        this.webViewContainer = (RelativeLayout) this.findViewById(R.id.web_view_container);
        this.goBackButton = (TextAwesome) this.findViewById(R.id.text_awesome_go_back);
        this.forwardButton = (TextAwesome) this.findViewById(R.id.text_awesome_forward);
        this.refreshButton = (TextAwesome) this.findViewById(R.id.text_awesome_refresh);

        // Built here and added to the container, sized to fill it.
        this.webView = new WebView(this.getContext());
        this.webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.webViewContainer.addView(this.webView);

        this.initSetting();
        this.setAction();
    }

    private void initSetting() {
        WebSettings ws = this.webView.getSettings();
        ws.setDomStorageEnabled(true);
        ws.setJavaScriptEnabled(true);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setBuiltInZoomControls(true);
        ws.setDisplayZoomControls(false);
        // setMixedContentMode exists from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        this.webView.setWebViewClient(new CkWebViewClient() {
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (progressAtBottom) {
                    bottomProgressBar.setVisibility(VISIBLE);
                } else {
                    progressBar.setVisibility(VISIBLE);
                }
            }

            public void onPageFinished(WebView view, String url) {
                if (progressAtBottom) {
                    bottomProgressBar.setVisibility(GONE);
                } else {
                    progressBar.setVisibility(GONE);
                }
                refreshBackAndForward();
            }
        });
        this.webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (progressAtBottom) {
                    // The floor of 5 keeps a sliver visible at the start: a report of 2 is shown
                    // as 5, while 40 stays 40.
                    bottomProgressBar.setProgress(Math.max(newProgress, 5));
                } else {
                    progressBar.setProgress(Math.max(newProgress, 5));
                }
            }
        });
    }

    private void setAction() {
        this.goBackButton.setOnClickListener(this);
        this.forwardButton.setOnClickListener(this);
        this.refreshButton.setOnClickListener(this);
    }

    private void cleanWebViewResource() {
        // The null check makes this step run at most once per WebView.
        if (this.webView != null) {
            this.webViewContainer.removeView(this.webView);
            this.webView.setTag((Object) null);
            this.webView.clearHistory();
            this.webView.destroy();
            this.webView = null;
        }
    }

    public void onClick(View view) {
        if (view == this.goBackButton) {
            this.webView.goBack();
            // Button state is refreshed right away, and again when the navigated page finishes in
            // onPageFinished.
            this.refreshBackAndForward();
        } else if (view == this.forwardButton) {
            this.webView.goForward();
            this.refreshBackAndForward();
        } else if (view == this.refreshButton) {
            // A reload does not change the history, so the buttons are left to onPageFinished.
            this.webView.reload();
        }
    }

    private void refreshBackAndForward() {
        this.forwardButton.setEnabled(this.webView.canGoForward());
        this.goBackButton.setEnabled(this.webView.canGoBack());
    }
}
