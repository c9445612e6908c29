/*
 * Shows a web page in a WebView and picks the address and query arguments from the integer
 * request_type extra plus values stored in shared preferences. onCreate passes the annotated
 * layout and fields to ViewInjector, reads the extras, sets the title, and then builds and loads
 * the URL. Links clicked on the page load in the same WebView. Each finished page calls
 * onContentLoaded. In onDestroy the WebView is hidden, stopped and destroyed.
 */
package com.garmetro.map.activity.subway;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.activity.BaseActivity;
import com.garmetro.map.common.ActivityCallback;
import com.garmetro.map.common.ApiUrls;
import com.garmetro.map.util.ViewInject;
import com.garmetro.map.util.ViewInjector;
import com.garmetro.map.view.TextAwesome;

import java.util.HashMap;
import java.util.Map;

@ViewInject(value = R.layout.activity_webview)
public class CustomWebviewActivity extends BaseActivity implements ActivityCallback {

    private static final String TAG = "CustomWebviewActivity";

    @ViewInject(value = R.id.iv_back)
    private TextAwesome backIcon = null;

    @ViewInject(value = R.id.webview_title)
    private TextView titleView = null;

    @ViewInject(value = R.id.webview)
    private WebView webView = null;

    /**
     * 0 selects the primary address with the city name as title, and 1 selects the secondary
     * address with the R.string.more title. Any other value keeps the layout's title and uses the
     * primary address with no arguments.
     */
    private int requestType;
    private String cityName;

    private SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before anything touches backIcon, titleView or webView, which start as null.
        ViewInjector.inject(this, this);
        // Defaults to 0 when the extra is missing, which selects the city page.
        requestType = getIntent().getIntExtra("request_type", 0);
        cityName = getIntent().getStringExtra("city_name");
        preferences = getSharedPreferences("org.andnav.osm.prefs", MODE_PRIVATE);

        backIcon.setOnClickListener(new BackClickListener(this));
        updateTitle();

        loadWebPage();
    }

    private void updateTitle() {
        switch (requestType) {
            case 0:
                this.titleView.setText(cityName);
                break;
            case 1:
                this.titleView.setText(getString(R.string.more));
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check skips the teardown when webView was never set.
        if (this.webView != null) {
            this.webView.setVisibility(View.GONE);
            this.webView.stopLoading();
            this.webView.destroy();
        }
    }

    private void loadWebPage() {
        this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.setWebViewClient(new CustomWebViewClient());
        this.webView.setWebChromeClient(new WebChromeClient());

        HashMap<String, String> args = new HashMap<String, String>();
        StringBuilder URL = new StringBuilder();
        String baseUrl = buildUrl(requestType, args);
        URL.append(baseUrl);

        // Pairs with an empty key or value are skipped, and every kept pair ends with '&'. For
        // example, type 1 with name "Foo", lat "1.5" and no stored lng gives secondaryUrl +
        // "/?city=Foo&lat=1.5&". Values are appended as stored, and pair order follows HashMap
        // iteration, which is unspecified.
        for (Map.Entry<String, String> entry : args.entrySet()) {
            if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
                URL.append(entry.getKey());
                URL.append('=');
                URL.append(entry.getValue());
                URL.append('&');
            }
        }
        this.webView.loadUrl(URL.toString());
    }

    /**
     * Fills args as a side effect and returns only the base address ending in "/?"; loadWebPage
     * appends the pairs. Missing preference keys become "", which loadWebPage then drops.
     */
    private String buildUrl(int requestType, HashMap<String, String> args) {
        String baseUrl;
        switch (requestType) {
            case 0:
                args.put("area", this.preferences.getString("area_code", ""));
                args.put("city", this.preferences.getString("name", ""));
                args.put("lat", this.preferences.getString("lat", ""));
                // The longitude is stored under lng but sent as lon.
                args.put("lon", this.preferences.getString("lng", ""));

                baseUrl = ApiUrls.primaryUrl + "/?";
                break;
            case 1:
                args.put("city", this.preferences.getString("name", ""));
                args.put("lat", this.preferences.getString("lat", ""));
                args.put("lon", this.preferences.getString("lng", ""));

                baseUrl = ApiUrls.secondaryUrl + "/?";
                break;
            default:
                baseUrl = ApiUrls.primaryUrl + "/?";
                break;
        }

        return baseUrl;
    }

    class CustomWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Each completed page load, including links followed in place, calls onContentLoaded.
            CustomWebviewActivity.this.onContentLoaded();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads every requested link in this same WebView and returns true to mark the
            // navigation as handled here.
            view.loadUrl(url);
            return true;
        }

    }

}
