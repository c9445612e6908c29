package com.garmetro.map.fragment.web;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.garmetro.map.R;
import com.garmetro.map.manager.ChatManager;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.view.CkWebMoreOptionView;
import com.garmetro.map.view.TextAwesome;
import com.garmetro.map.view.webkit.CkWebViewClient;
import com.garmetro.map.view.webkit.LoggingWebChromeClient;

import java.io.Serializable;
import java.util.ArrayList;

public class SimpleWebFragment extends BaseCommandWebViewFragment
        implements View.OnClickListener,
        View.OnTouchListener,
        BaseQuickAdapter.OnItemClickListener,
        CKWebViewFragment.WebViewAvailableListener {

    private static final String LOG_TAG2 = "SimpleWebFragment";
    /**
     * Scheme and authority that an intent's data URI must both match before createWebFragment
     * builds a fragment.
     */
    public static final String SCHEME = "garmetro";
    public static final String AUTHORITY = "com.garmetro.map";
    /**
     * Query parameters read at use time from the host activity's intent data, not from the
     * fragment arguments.
     */
    public static final String TITLE_PARAM = "title";
    public static final String URL_PARAM = "url";
    /**
     * Serves both as the intent extra name and as the argument key for the list of option types
     * shown in the more panel.
     */
    public static final String KEY_TYPE_LIST = "key_type_list";
    public static final String CLASS_PARAM = "class";
    public static final String KEY_SHOW_MORE = "isShowMoreOperation";

    private TextView titleView;
    private ProgressBar progressBar;
    private TextAwesome moreButton;
    private TextAwesome closeButton;
    private CkWebMoreOptionView moreOptionView;
    private CKWebViewFragment webViewFragment;
    private TextAwesome titleBackButton;
    private View rootView;
    /**
     * Contact-service entry; a click on it opens the assistant chat through startChat.
     */
    View contactServiceView;

    /**
     * generator of Web Fragment.
     * this will parse the given intent's uri parameters,
     * instantiate the fragment class named by the class parameter and pass the options on as arguments,
     * or return null if the uri does not match or the class cannot be created
     *
     * @param intent data
     * @return a matched {@link SimpleWebFragment} or into its children
     */
    @Nullable
    public static SimpleWebFragment createWebFragment(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) {
            return null;
        }
        if (!SCHEME.equals(uri.getScheme()) || !AUTHORITY.equals(uri.getAuthority())) {
            return null;
        }
        SimpleWebFragment webFragment = null;
        // A missing class parameter gives null here, so Class.forName throws. That exception is
        // caught below and the method returns null.
        String classParam = uri.getQueryParameter(CLASS_PARAM);
        new StringBuilder("createWebFragment: ").append(classParam);
        try {
            Class clazz = Class.forName(classParam);
            // only web fragments may be instantiated from a link
            if (!SimpleWebFragment.class.isAssignableFrom(clazz)) {
                return null;
            }
            webFragment = (SimpleWebFragment) clazz.newInstance();

            Bundle arguments = new Bundle();
            // getBooleanQueryParameter treats "false" and "0" as false and any other present value
            // as true. An absent parameter falls back to false.
            boolean isShowMoreOperation = uri.getBooleanQueryParameter(KEY_SHOW_MORE, false);
            arguments.putBoolean(KEY_SHOW_MORE, isShowMoreOperation);

            Serializable typeList = intent.getSerializableExtra(KEY_TYPE_LIST);
            if (typeList != null) {
                arguments.putSerializable(KEY_TYPE_LIST, typeList);
            }
            webFragment.setArguments(arguments);
        } catch (Exception e) {
            CKUtil.logExceptionStacktrace(LOG_TAG2, e);
            return null;
        }

        return webFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Kept in rootView because the private findViewById below searches only this view. No
        // lookup works before this point.
        rootView = inflater.inflate(R.layout.fragment_simple_web, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The child web fragment is declared in the layout, so it exists only after the view is
        // inflated. Registering this fragment as its listener is what later triggers
        // onWebViewAvailable.
        webViewFragment = (CKWebViewFragment) getChildFragmentManager()
                .findFragmentById(R.id.webViewFragment);
        webViewFragment
                .setOnWebViewChangeListener(this);
        // elements
        closeButton = findViewById(R.id.awesomeClose);
        titleBackButton = findViewById(R.id.awesomeTitleBack);
        progressBar = findViewById(R.id.progressBar);
        titleView = findViewById(R.id.textTitle);
        titleView.setText(TextUtils.isEmpty(getPageTitle()) ? "" : getPageTitle());

        moreOptionView = findViewById(R.id.ckWebMoreOptionView);

        moreButton = findViewById(R.id.textMoreOperation);
        contactServiceView = findViewById(R.id.contactServiceView);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // With no arguments the more button keeps its layout visibility. With arguments, a
            // missing flag reads as false and hides it.
            boolean isShowMore = arguments.getBoolean(KEY_SHOW_MORE);
            moreButton.setVisibility(isShowMore ? View.VISIBLE : View.GONE);
            if (isShowMore) {
                @SuppressWarnings("unchecked")
                ArrayList<CkWebMoreOptionView.Type> visibleTypeList = (ArrayList<CkWebMoreOptionView.Type>) arguments.getSerializable(KEY_TYPE_LIST);
                // An absent or empty list falls back to two options, Refresh and CustomService, so
                // the panel opened by the more button is never empty.
                if (visibleTypeList == null || visibleTypeList.isEmpty()) {
                    visibleTypeList = new ArrayList<>(2);
                    visibleTypeList.add(CkWebMoreOptionView.Type.Refresh);
                    visibleTypeList.add(CkWebMoreOptionView.Type.CustomService);
                }
                moreOptionView.setVisibleTypeList(visibleTypeList);
            }
        }
        setClickListeners();
    }

    /**
     * The contact-service entry, hidden unless a page shows it, opens the assistant chat.
     */
    void startChat() {
        openAssistantChat(ChatManager.ChatFrom.CS_WEB);
    }

    @Override
    public void onDestroyView() {
        // Listeners are detached before the superclass tears the view down, so clicks during
        // teardown do not reach this fragment.
        removeClickListeners();
        super.onDestroyView();
    }

    /**
     * Back handling runs in a fixed order. An open more panel is closed first. Otherwise the
     * WebView steps back through its history. Only when there is no history, or no WebView, is the
     * activity finished.
     */
    public void onBackPressed() {
        if (moreOptionView.getVisibility() != View.GONE) {
            moreOptionView.setVisibility(View.GONE);
            return;
        }
        final WebView webView = webViewFragment.getWebView();
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.awesomeClose:
                getActivity().finish();
                break;
            case R.id.awesomeTitleBack:
                onBackPressed();
                break;
            // The panel covers the page. A click on the panel's own background hides it again,
            // while a click on an item goes to onItemClick instead.
            case R.id.textMoreOperation:
                moreOptionView.setVisibility(View.VISIBLE);
                break;
            case R.id.ckWebMoreOptionView:
                moreOptionView.setVisibility(View.GONE);
                break;
            case R.id.contactServiceView:
                startChat();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A touch on the more button hides the panel and consumes the event. Touches on any other
        // view pass through.
        if (v == moreButton) {
            moreOptionView.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // The adapter's data items are assumed to be CkWebMoreOptionView.Type values. Whatever the
        // choice, the panel is hidden afterwards.
        Object o = adapter.getData().get(position);
        CkWebMoreOptionView.Type type = (CkWebMoreOptionView.Type) o;
        switch (type) {
            case OpenInBrowser:
                // The URL is taken from the activity intent's url parameter, not from the WebView,
                // so it opens the first page even after in-page navigation.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getPageUrl()));
                startActivity(intent);
                break;
            case CustomService:
                openAssistantChat(ChatManager.ChatFrom.CS_WEB);
                break;
            case Refresh:
                WebView webView = webViewFragment.getWebView();
                if (webView != null) {
                    webView.reload();
                }
                break;
            case CopyUrl:
                CKUtil.copyText(getPageUrl(), null);
                break;
            default:
                break;
        }
        moreOptionView.setVisibility(View.GONE);
    }

    private void removeClickListeners() {
        titleBackButton.setOnClickListener(null);
        closeButton.setOnClickListener(null);
        moreButton.setOnClickListener(null);
        moreOptionView.setOnClickListener(null);
        moreOptionView.setOnItemClickedListener(null);
    }

    private void setClickListeners() {
        titleBackButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        moreOptionView.setOnClickListener(this);
        moreOptionView.setOnItemClickedListener(this);
        contactServiceView.setOnClickListener(this);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T findViewById(int resId) {
        return (T) rootView.findViewById(resId);
    }

    //region setups

    private void initViews() {
        webViewFragment = (CKWebViewFragment) getChildFragmentManager()
                .findFragmentById(R.id.webViewFragment);
        webViewFragment
                .setOnWebViewChangeListener(this);
        // elements
        closeButton = findViewById(R.id.awesomeClose);
        titleBackButton = findViewById(R.id.awesomeTitleBack);
        progressBar = findViewById(R.id.progressBar);
        titleView = findViewById(R.id.textTitle);
        titleView.setText(TextUtils.isEmpty(getPageTitle()) ? "" : getPageTitle());

        moreOptionView = findViewById(R.id.ckWebMoreOptionView);

        moreButton = findViewById(R.id.textMoreOperation);
        Bundle arguments = getArguments();
        if (arguments != null) {
            boolean isShowMore = arguments.getBoolean(KEY_SHOW_MORE);
            moreButton.setVisibility(isShowMore ? View.VISIBLE : View.GONE);
            if (isShowMore) {
                @SuppressWarnings("unchecked")
                ArrayList<CkWebMoreOptionView.Type> visibleTypeList = (ArrayList<CkWebMoreOptionView.Type>) arguments.getSerializable(KEY_TYPE_LIST);
                if (visibleTypeList == null || visibleTypeList.isEmpty()) {
                    visibleTypeList = new ArrayList<>(2);
                    visibleTypeList.add(CkWebMoreOptionView.Type.Refresh);
                    visibleTypeList.add(CkWebMoreOptionView.Type.CustomService);
                }
                moreOptionView.setVisibleTypeList(visibleTypeList);
            }
        }
    }

    @Nullable
    private String getPageTitle() {
        Uri uri = getPageUri();
        if (uri == null) {
            return null;
        }
        String title = uri.getQueryParameter(TITLE_PARAM);
        if ("null".equals(title)) {
            return null;
        }
        return title;
    }

    @Nullable
    private Uri getPageUri() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return null;
        }
        Intent intent = activity.getIntent();
        return intent.getData();

    }

    @Nullable
    private String getPageUrl() {
        Uri uri = getPageUri();
        if (uri == null) {
            return null;
        }
        return uri.getQueryParameter(URL_PARAM);
    }

    //endregion setups

    //region webview setup

    @Override
    public void onWebViewAvailable() {
        // Called back by the child fragment once its WebView exists. Settings and clients are
        // installed before loadUrl so the first page already uses them.
        WebView actualWebView = webViewFragment.getWebView();
        if (actualWebView == null) {
            return;
        }
        WebSettings webSettings = actualWebView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed-content mode exists only from API 21. Compatibility mode lets an HTTPS page
            // load some insecure subresources.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        actualWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                new StringBuilder("onDownloadStart() ").append("url = [").append(url).append("], userAgent = [").append(userAgent).append("], contentDisposition = [").append(contentDisposition).append("], mimetype = [").append(mimetype).append("], contentLength = [").append(contentLength).append("]");
            }
        });
        actualWebView.setWebViewClient(new SimpleWebViewClient(this));
        actualWebView.setWebChromeClient(new LoggingWebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress below 5 is raised to 5, so a just-started load still shows a sliver.
                // The bar is hidden once progress passes 98, that is at 99 or 100.
                progressBar.setProgress(Math.max(newProgress, 5));
                final int visibility = newProgress > 98 ? View.GONE : View.VISIBLE;
                progressBar.setVisibility(visibility);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // The page title arrives both here and from SimpleWebViewClient.onPageFinished.
                // Both paths go through updateTitle, so a fixed title parameter wins in either
                // case.
                updateTitle(title);
            }
        });

        // The URL may be null if the fragment has already lost its activity.
        String pageUrl = getPageUrl();
        WebView webView = webViewFragment.getWebView();
        if (webView == null) {
            return;
        }
        webView.loadUrl(pageUrl);
    }

    private void loadUrl(String url) {
        // Does nothing if the child fragment has not yet produced its WebView.
        WebView webView = webViewFragment.getWebView();
        if (webView == null) {
            return;
        }
        webView.loadUrl(url);
    }

    private void reloadPage() {
        WebView webView = webViewFragment.getWebView();
        if (webView == null) {
            return;
        }
        webView.reload();
    }

    /**
     * Keeps the fixed title from the link when one is set. Otherwise the title bar follows each
     * title reported by the page.
     */
    final void updateTitle(String title) {
        // 没有设置 title 参数才使用自动获取到的 H5 title .
        if (TextUtils.isEmpty(getPageTitle())) {
            titleView.setText(title);
        }

    }


    //endregion webview setup

    //region ck web view client

    static final class SimpleWebViewClient extends CkWebViewClient {

        /**
         * Holds a direct reference to the fragment, so command URLs and titles go back to that
         * instance.
         */
        private SimpleWebFragment fragment;

        SimpleWebViewClient(SimpleWebFragment simpleWebFragment) {
            fragment = simpleWebFragment;
        }


        @SuppressWarnings("deprecation")
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            if ("/ck_command".equals(path)) {
                if (showsServerPage(view)) {
                    fragment.handleDefaultCommand(uri);
                }
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            new StringBuilder("onPageFinished: ").append(view.getTitle());
            // Takes the title from the WebView after each load finishes, which also covers pages
            // that never reported one through onReceivedTitle.
            fragment.updateTitle(view.getTitle());

        }
    }


    //endregion ck web view client

}
