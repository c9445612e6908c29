/*
 * Shows the web pages of a map feature in a tabbed pager of WebView fragments, under a title bar
 * with back, close, favorite and route buttons. onInternalCreate reads the feature and the
 * requested tab type from the intent and binds the views in initViews. It then adds a fragment for
 * the feature's detail page when there is one, and wires the pager adapter, TabLayout and custom
 * tab views. One WebChromeClient owned by the activity drives the shared progress bar: selecting a
 * tab hands it to that tab's fragment, and unselecting takes it back, so only the visible page
 * moves the bar. Back presses first walk back through the current page's history before closing
 * the activity.
 */
package com.garmetro.map.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garmetro.map.R;
import com.garmetro.map.activity.routes.RoutesActivity;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.fragment.web.BaseCommandWebViewFragment;
import com.garmetro.map.manager.FavoriteManager;
import com.garmetro.map.utils.AnimatorUtil;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.PoiTypesConfig;
import com.garmetro.map.view.SmallBang;
import com.garmetro.map.view.TextAwesome;
import com.garmetro.map.view.webkit.CommandWebViewClient;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

public class PoiWebActivity extends BaseStatelessActivity implements View.OnClickListener,
        TabLayout.OnTabSelectedListener {
    /**
     * Intent extra keys written by startActivity and read back in onInternalCreate.
     */
    private static final String EXTRA_FEATURE_ENTITY = "feature_entity";
    private static final String EXTRA_POI_WEB_TYPE = "poi_web_type";

    private static final String TAG2 = "PoiWebActivity";

    /**
     * Value of the type extra that makes the detail tab the one selected at start.
     */
    public static final String TYPE_DETAIL = "poi_web_type_detail";

    /**
     * Kept index-aligned with the adapter pages and the tabs, so a tab's position can index this
     * list directly.
     */
    private ArrayList<PoiWebFragment> fragments;

    private View titleBackView;
    private View closeView;
    private TextView titleView;
    private TextView favoriteTextView;
    private TextAwesome favoriteIcon;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private FrameLayout goThereContainer;
    private FrameLayout favoriteContainer;
    private ProgressBar progressBar;
    private LinearLayout tabLayoutContainer;
    private SmallBang smallBang;

    private FeatureEntity featureEntity;
    private String poiWebType;
    /**
     * Shared progress handler that is attached to at most the selected fragment at a time; the
     * fragment forwards its WebView progress here.
     */
    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public final void onProgressChanged(WebView view, int percentage) {
            new StringBuilder("onProgressChanged: ").append(percentage).append("; ").append(view);
            // The floor of 5 keeps a sliver of the bar visible at the start of a load: 2 shows as
            // 5, 50 shows as 50, and 99 hides the bar through the branch below.
            PoiWebActivity.this.progressBar.setProgress(Math.max(percentage, 5));
            if (percentage > 98) {
                PoiWebActivity.this.progressBar.setVisibility(View.GONE);
            } else {
                PoiWebActivity.this.progressBar.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Web page for one tab. It owns a WebView created in onCreateView and destroyed in
     * onDestroyView, and it remembers the last progress so a chrome client attached later can be
     * brought up to date at once.
     */
    public final static class PoiWebFragment extends BaseCommandWebViewFragment {
        private WebView webView;
        private String title;
        private String url;
        /**
         * Last percentage reported by this fragment's WebView, replayed by setWebChromeClient.
         */
        int progress;
        /**
         * Forwarding target for progress; null while this fragment's tab is not selected.
         */
        WebChromeClient webChromeClient;
        /**
         * True only between onCreateView and onDestroyView; getWebView uses it to hide a WebView
         * that is not on screen.
         */
        private boolean viewAttached;

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // A WebView left from an earlier view is destroyed before the new one is made, so the
            // fragment holds only one.
            if (this.webView != null) {
                this.webView.destroy();
            }
            this.webView = new WebView(getActivity());
            this.viewAttached = true;
            return this.webView;
        }

        @Override
        public final void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            final WebView webView = this.webView;
            // JavaScript and DOM storage are on for the page scripts, wide viewport with overview
            // mode fits the page to the screen width, and pinch zoom works without on-screen zoom
            // buttons.
            final WebSettings settings = webView.getSettings();
            settings.setDomStorageEnabled(true);
            settings.setJavaScriptEnabled(true);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Compatibility mode lets passive http content such as images load inside https
                // pages while http scripts stay blocked. The setting exists only from Lollipop on.
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
            webView.setWebViewClient(new CommandWebViewClient(this));
            // Records each progress value and passes it on only when the activity's client is
            // attached, so hidden tabs keep loading without touching the shared bar.
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public final void onProgressChanged(WebView view, int percentage) {
                    PoiWebFragment.this.progress = percentage;
                    if (PoiWebFragment.this.webChromeClient != null) {
                        PoiWebFragment.this.webChromeClient.onProgressChanged(view, percentage);
                    }
                }
            });
            // Loads the address given to newInstance once the view exists.
            webView.loadUrl(this.url);
        }

        private void initWebView() {
            final WebSettings settings = this.webView.getSettings();
            settings.setDomStorageEnabled(true);
            settings.setJavaScriptEnabled(true);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
            this.webView.setWebViewClient(new CommandWebViewClient(this));
            this.webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public final void onProgressChanged(WebView view, int percentage) {
                    PoiWebFragment.this.progress = percentage;
                    if (PoiWebFragment.this.webChromeClient != null) {
                        PoiWebFragment.this.webChromeClient.onProgressChanged(view, percentage);
                    }
                }
            });
            this.webView.loadUrl(this.url);
        }

        /**
         * Title becomes the tab label and the adapter's page title; the address is loaded in
         * onViewCreated.
         */
        public static PoiWebFragment newInstance(String title, String url) {
            PoiWebFragment f = new PoiWebFragment();
            f.title = title;
            f.url = url;
            return f;
        }

        /**
         * Passes the fragment's pause and resume on to the WebView so the page is paused while the
         * fragment is not resumed.
         */
        @Override
        public final void onPause() {
            super.onPause();
            this.webView.onPause();
        }

        @Override
        public final void onResume() {
            this.webView.onResume();
            super.onResume();
        }

        /**
         * The clients are cleared before destroy so no callbacks reach this fragment afterwards,
         * and the field is nulled so the next onCreateView builds a fresh WebView.
         */
        @Override
        public final void onDestroyView() {
            this.viewAttached = false;
            if (this.webView != null) {
                this.webView.setWebViewClient(null);
                this.webView.setWebChromeClient(null);
                this.webView.destroy();
                this.webView = null;
            }
            super.onDestroyView();
        }

        /**
         * Returns null while the view is detached, so callers such as onBackPressed must check for
         * null.
         */
        public final WebView getWebView() {
            return this.viewAttached ? this.webView : null;
        }

        /**
         * Attaching a client replays the stored progress at once. For example, if a page reached
         * 100 while off screen, selecting its tab calls onProgressChanged with 100 and the bar
         * hides straight away.
         */
        public final void setWebChromeClient(WebChromeClient client) {
            this.webChromeClient = client;
            if (this.webChromeClient != null) {
                this.webChromeClient.onProgressChanged(this.webView, this.progress);
            }
        }
    }

    /**
     * Serves the same list the activity keeps, so getItem returns the very fragment objects the
     * activity talks to, and getPageTitle supplies the tab text to TabLayout.
     */
    static final class PoiWebPagerAdapter extends FragmentPagerAdapter {

        private ArrayList<PoiWebFragment> pages;

        PoiWebPagerAdapter(FragmentManager fm, ArrayList<PoiWebFragment> pages) {
            super(fm);
            this.pages = pages;
        }

        @Override
        public final int getCount() {
            return pages.size();
        }

        @Override
        public final Fragment getItem(int position) {
            return pages.get(position);
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            return pages.get(position).title;
        }
    }

    /**
     * The type chooses the tab selected at start, for example TYPE_DETAIL. The feature is read
     * back as a Serializable and used without a null check, so callers must pass one.
     */
    public static void startActivity(Context context, FeatureEntity featureEntity, String type) {
        Intent intent = new Intent(context, PoiWebActivity.class);
        intent.putExtra(PoiWebActivity.EXTRA_FEATURE_ENTITY, featureEntity);
        intent.putExtra(PoiWebActivity.EXTRA_POI_WEB_TYPE, type);
        context.startActivity(intent);
    }

    @Override
    protected void onInternalCreate(Bundle savedInstanceState) {
        final Window win = getWindow();
        CKUtil.setStatusBarColor(win, Color.WHITE, true);
        // The code below dereferences this without a null check; it must be read before initViews,
        // which consults it for the route button.
        this.featureEntity = (FeatureEntity) getIntent().getSerializableExtra(EXTRA_FEATURE_ENTITY);
        this.poiWebType = getIntent().getStringExtra(EXTRA_POI_WEB_TYPE);

        final PoiWebActivity activity = this;
        activity.setContentView(R.layout.activity_poi_web);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // Binds the views and listeners; it must run before titleView, tabLayout and the rest are
        // used below.
        initViews();

        this.titleView.setText(this.featureEntity.properties.title);

        updateFavoriteState(FavoriteManager.getInstance().isFavorite(this.featureEntity), false);

        this.fragments = new ArrayList<>();
        // -1 means no tab was asked for; ViewPager clamps a negative item to the first page when
        // setCurrentItem runs.
        int defaultSelectedIndex = -1;

        // build detail tab
        if (this.featureEntity.hasDetail()) {
            this.fragments.add(PoiWebFragment.newInstance(getString(R.string.poi_web_fragment_title_detail), this.featureEntity.getDetailUrl()));
            // With type TYPE_DETAIL and a detail page present, the list has one entry, so the
            // index becomes 0; otherwise it stays -1.
            defaultSelectedIndex = PoiWebActivity.TYPE_DETAIL.equals(this.poiWebType) ? this.fragments.size() - 1 : defaultSelectedIndex;
        }

        // no data
        if (this.fragments.size() <= 0) {
            Toast.makeText(CKMapApplication.getContext(), R.string.poi_web_fragment_no_data_tips, Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }

        // if single fragment
        if (this.fragments.size() == 1) {
            // A single page needs no tab strip, so the whole container is hidden.
            this.tabLayoutContainer.setVisibility(View.GONE);
        }

        // setup ViewPager Adapter
        final PoiWebPagerAdapter adapter = new PoiWebPagerAdapter(this.getSupportFragmentManager(), this.fragments);
        this.viewPager.setAdapter(adapter);
        // setupWithViewPager rebuilds the tabs from the adapter, one per page, so the custom views
        // have to be set after this call.
        this.tabLayout.setupWithViewPager(this.viewPager);

        // setting views for tab item
        for (int i = 0; i < this.tabLayout.getTabCount(); i++) {
            final TabLayout.Tab tab = this.tabLayout.getTabAt(i);
            if (tab != null) {
                final View tabView = View.inflate(activity, R.layout.tab_poi_web, null);
                final TextView textTitle = (TextView) tabView.findViewById(R.id.textTitle);
                textTitle.setText(this.fragments.get(i).title);
                textTitle.setGravity(Gravity.CENTER);

                if (defaultSelectedIndex == i) {
                    styleSelectedTab(textTitle);
                } else {
                    styleNormalTab(textTitle);
                }

                tab.setCustomView(tabView);
            }
        }

        this.viewPager.setCurrentItem(defaultSelectedIndex, false);
    }


    private void initTabs() {

        this.titleView.setText(this.featureEntity.properties.title);

        updateFavoriteState(FavoriteManager.getInstance().isFavorite(this.featureEntity), false);

        this.fragments = new ArrayList<>();
        int defaultSelectedIndex = -1;


        if (this.featureEntity.hasDetail()) {
            this.fragments.add(PoiWebFragment.newInstance(getString(R.string.poi_web_fragment_title_detail), this.featureEntity.getDetailUrl()));
            defaultSelectedIndex = PoiWebActivity.TYPE_DETAIL.equals(this.poiWebType) ? this.fragments.size() - 1 : defaultSelectedIndex;
        }
        if (this.fragments.size() <= 0) {
            Toast.makeText(CKMapApplication.getContext(), R.string.poi_web_fragment_no_data_tips, Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }

        if (this.fragments.size() == 1) {
            this.tabLayoutContainer.setVisibility(View.GONE);
        }

        final PoiWebPagerAdapter adapter = new PoiWebPagerAdapter(this.getSupportFragmentManager(), this.fragments);
        this.viewPager.setAdapter(adapter);
        this.tabLayout.setupWithViewPager(this.viewPager);

        for (int i = 0; i < this.tabLayout.getTabCount(); i++) {
            final TabLayout.Tab tab = this.tabLayout.getTabAt(i);
            if (tab != null) {
                final View tabView = View.inflate(this, R.layout.tab_poi_web, null);
                final TextView textTitle = (TextView) tabView.findViewById(R.id.textTitle);
                textTitle.setText(this.fragments.get(i).title);
                textTitle.setGravity(Gravity.CENTER);

                if (defaultSelectedIndex == i) {
                    styleSelectedTab(textTitle);
                } else {
                    styleNormalTab(textTitle);
                }

                tab.setCustomView(tabView);
            }
        }

        this.viewPager.setCurrentItem(defaultSelectedIndex, false);

    }

    /**
     * The normal style is 16dip text with no background; the selected style below uses 18dip text
     * on a shaped background.
     */
    private void styleNormalTab(TextView textTitle) {
        textTitle.setTextColor(ContextCompat.getColor(this, R.color.color_activity_poi_web_tab_normal_text));
        textTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
        textTitle.setBackgroundResource(0);
    }

    private void styleSelectedTab(TextView textTitle) {
        textTitle.setTextColor(ContextCompat.getColor(this, R.color.color_activity_poi_web_tab_selected_text));
        textTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
        textTitle.setBackgroundResource(R.drawable.activity_poi_web_tab_bg_shape);
    }

    private void initViews() {
        this.titleBackView = this.findViewById(R.id.awesomeTitleBack);
        this.closeView = this.findViewById(R.id.awesomeClose);
        this.titleView = (TextView) this.findViewById(R.id.textTitle);
        this.favoriteTextView = (TextView) this.findViewById(R.id.textFavorite);
        this.favoriteIcon = (TextAwesome) this.findViewById(R.id.awesomeFavorite);
        this.goThereContainer = (FrameLayout) this.findViewById(R.id.frameGoThere);
        this.favoriteContainer = (FrameLayout) this.findViewById(R.id.frameFavorite);
        this.progressBar = (ProgressBar) this.findViewById(R.id.progressBar);
        this.tabLayoutContainer = (LinearLayout) this.findViewById(R.id.tabLayoutContainer);
        this.tabLayout = (TabLayout) this.findViewById(R.id.tabLayout);
        this.viewPager = (ViewPager) this.findViewById(R.id.viewPager);
        // Keeps up to three pages on each side of the current one alive, so swiping does not
        // destroy and reload their WebViews.
        this.viewPager.setOffscreenPageLimit(3);
        // The route button is hidden for features in the info category.
        this.goThereContainer.setVisibility(PoiTypesConfig.isInfoCategory(this.featureEntity) ? View.GONE : View.VISIBLE);
        this.titleBackView.setOnClickListener(this);
        this.closeView.setOnClickListener(this);
        this.goThereContainer.setOnClickListener(this);
        this.favoriteContainer.setOnClickListener(this);
        // Tab changes restyle the labels and move the progress client between fragments.
        this.tabLayout.addOnTabSelectedListener(this);
    }

    /**
     * Any running animation on the icon is cancelled first, so a leftover animation cannot
     * override the new state. animate is false for the first display and true after a tap, and the
     * SmallBang overlay is created once on first use and reused.
     */
    private void updateFavoriteState(boolean isFavorite, boolean animate) {
        AnimatorUtil.cancelAnimator(this.favoriteIcon);
        if (isFavorite) {
            this.favoriteTextView.setText(R.string.view_poi_detail_button_favorite);
            this.favoriteIcon.setText(R.string.fa_star);
            final int color = ContextCompat.getColor(this, R.color.color_view_poi_detail_button_icon_favorite);
            this.favoriteIcon.setTextColor(color);
            if (animate) {
                if (this.smallBang == null) {
                    this.smallBang = SmallBang.attach2Window(this);
                }
                this.smallBang.setColor(color);
                this.smallBang.bang(this.favoriteIcon, null);
            }
        } else {
            this.favoriteTextView.setText(R.string.view_poi_detail_button_un_favorite);
            this.favoriteIcon.setText(R.string.fa_star_o);
            this.favoriteIcon.setTextColor(ContextCompat.getColor(this, R.color.dim_gray));
            if (animate) {
                AnimatorUtil.startPoiUnlikeAnimator(this.favoriteIcon);
            }
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if (tab.getCustomView() != null) {
            final TextView textTitle = (TextView) tab.getCustomView().findViewById(R.id.textTitle);
            this.styleSelectedTab(textTitle);
        }

        // Tab position indexes the fragment list because the tabs were built from an adapter over
        // that same list.
        final PoiWebFragment fragment = this.fragments.get(tab.getPosition());
        fragment.setWebChromeClient(webChromeClient);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        if (tab.getCustomView() != null) {
            final TextView textTitle = (TextView) tab.getCustomView().findViewById(R.id.textTitle);
            this.styleNormalTab(textTitle);
        }

        final PoiWebFragment fragment = this.fragments.get(tab.getPosition());
        // Detaching keeps a tab that is no longer visible from driving the shared progress bar.
        fragment.setWebChromeClient(null);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.awesomeTitleBack:
                this.onBackPressed();
                break;
            case R.id.awesomeClose:
                this.finish();
                break;
            // Membership is checked first and then flipped, with an animation; a toast is shown
            // only when the feature is added.
            case R.id.frameFavorite:
                if (FavoriteManager.getInstance().isFavorite(this.featureEntity)) {
                    FavoriteManager.getInstance().remove(this.featureEntity);
                    this.updateFavoriteState(false, true);
                } else {
                    Toast.makeText(this, R.string.poi_favorite_hint_success, Toast.LENGTH_SHORT).show();
                    FavoriteManager.getInstance().add(this.featureEntity);
                    this.updateFavoriteState(true, true);
                }
                break;
            case R.id.frameGoThere:
                this.openRoutes();
                break;
        }
    }

    /**
     * When the current page can go back in its history, back stays in the page; otherwise, or when
     * its WebView is detached, the activity finishes.
     */
    @Override
    public void onBackPressed() {
        final PoiWebPagerAdapter adapter = (PoiWebPagerAdapter) viewPager.getAdapter();
        if (adapter != null) {
            final WebView webView = ((PoiWebFragment) adapter.getItem(viewPager.getCurrentItem())).getWebView();
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return;
            }
        }
        finish();
    }

    private void openRoutes() {
        Intent intent = new Intent(this, RoutesActivity.class);
        intent.putExtra("endEntity", this.featureEntity);
        this.startActivity(intent);
    }

    private void toggleFavorite() {
        if (FavoriteManager.getInstance().isFavorite(this.featureEntity)) {
            FavoriteManager.getInstance().remove(this.featureEntity);
            this.updateFavoriteState(false, true);
        } else {
            Toast.makeText(this, R.string.poi_favorite_hint_success, Toast.LENGTH_SHORT).show();
            FavoriteManager.getInstance().add(this.featureEntity);
            this.updateFavoriteState(true, true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Detaches the shared client from the selected fragment and removes the listeners set in
     * initViews. The bounds check covers a selected position of -1, which TabLayout returns when
     * no tab is selected.
     */
    @Override
    protected final void onInternalDestroy() {
        final int currentIndex = this.tabLayout.getSelectedTabPosition();
        if (this.fragments.size() > 0 && currentIndex >= 0 && currentIndex < this.fragments.size()) {
            final PoiWebFragment fragment = this.fragments.get(currentIndex);
            fragment.setWebChromeClient(null);
        }
        this.titleBackView.setOnClickListener(null);
        this.closeView.setOnClickListener(null);
        this.goThereContainer.setOnClickListener(null);
        this.favoriteContainer.setOnClickListener(null);
        this.tabLayout.removeOnTabSelectedListener(this);
    }
}
