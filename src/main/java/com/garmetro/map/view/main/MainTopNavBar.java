/*
 * Top bar of the main screen that switches between a main title bar (title plus a right search
 * area) and a POI bar (back icon, search box, right button), with exactly one of the two visible
 * at a time. The constructor inflates the layout, looks up the child views, shows the main bar,
 * then attaches one shared single-click listener to five children. That listener maps each view id
 * to one NavBarEventListener method and does nothing until setEventListener supplies a listener.
 * setMainTitleText defers sizing the title background and search area to the next layout pass, so
 * the widths follow the rendered text.
 */
package com.garmetro.map.view.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.TextAwesome;

public class MainTopNavBar extends LinearLayout {
    private View titleBar;
    private View poiBar;

    private View mainTitleBg;
    private TextView mainTitleView;

    private View rightSearch;

    private TextAwesome poiBackIcon;
    private TextView poiTitleSearchBox;
    private TextView poiRightButton;

    private NavBarEventListener eventListener;

    public MainTopNavBar(Context context) {
        this(context, null);
    }

    public MainTopNavBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainTopNavBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inflation must come first because initView finds children added by this layout, and
        // setAction needs the fields that initView assigns.
        inflate(context, R.layout.view_main_title_view_layout, this);
        initView();
        setAction();
    }

    private void initView() {
        titleBar = findViewById(R.id.title_bar);
        mainTitleBg = findViewById(R.id.tvTitleBg);
        mainTitleView = (TextView) findViewById(R.id.tvTitle);
        rightSearch = findViewById(R.id.rightSearch);

        poiBar = findViewById(R.id.poi_bar);
        poiBackIcon = (TextAwesome) findViewById(R.id.awesomePoiTitleBack);
        poiTitleSearchBox = (TextView) findViewById(R.id.poi_title_searchbox);
        poiRightButton = (TextView) findViewById(R.id.buttonPoiTitleRight);

        // The bar starts in main-title mode, so the POI bar begins hidden.
        refreshMainTitleBarVisible(true);
    }

    private void setAction() {
        mainTitleBg.setOnClickListener(singleClickListener);
        rightSearch.setOnClickListener(singleClickListener);

        poiBackIcon.setOnClickListener(singleClickListener);
        poiTitleSearchBox.setOnClickListener(singleClickListener);
        poiRightButton.setOnClickListener(singleClickListener);
    }

    /**
     * Instance initializers run right after super() returns and before the rest of the constructor
     * body, so this listener already exists when setAction attaches it.
     */
    private SingleClickListener singleClickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            // Clicks that arrive before setEventListener are dropped, not queued.
            if (eventListener == null) {
                return;
            }

            // Any id outside these five cases is ignored.
            switch (view.getId()) {
                case R.id.awesomePoiTitleBack:
                    eventListener.onPoiBackClicked(view);
                    break;
                case R.id.poi_title_searchbox:
                    eventListener.onPoiSearchBoxClicked(view);
                    break;
                case R.id.buttonPoiTitleRight:
                    eventListener.onPoiRightClicked(view);
                    break;
                case R.id.tvTitleBg:
                    eventListener.onMainTitleClicked(view);
                    break;
                case R.id.rightSearch:
                    eventListener.onMainRightSearchClicked(view);
                    break;
            }
        }
    };

    /**
     * Both GONE and INVISIBLE count as not showing.
     */
    public boolean isShowingMainTitleBar() {
        return titleBar.getVisibility() == View.VISIBLE;
    }

    /**
     * The two bars always get opposite visibility: true shows the main bar and removes the POI
     * bar, and false does the reverse.
     */
    public void refreshMainTitleBarVisible(boolean visible) {
        titleBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        poiBar.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    public void setPoiTitleText(String text) {
        TextView titleTextView = poiTitleSearchBox;
        if (titleTextView == null) {
            return;
        }

        // Null falls back to the activity_main_title string, while an empty string is shown as
        // given.
        titleTextView.setText(text == null ? getResources().getString(R.string.activity_main_title): text);
    }

    public void setMainTitleText(String text) {
        TextView titleTextView = mainTitleView;
        if (titleTextView == null) {
            return;
        }

        // The listener is added before setText and requestLayout, so it fires on the layout pass
        // they trigger and measures the new text.
        titleTextView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            //这个方法确保textview是以真实文字来判断宽度，而不是你设置的文字
            @Override
            public void onGlobalLayout() {
                LinearLayout.LayoutParams layoutParams = (LayoutParams) mainTitleBg.getLayoutParams();

                // This is the width reserved beside the title for the city switch icon.
                int displayDensity34 = getResources().getDimensionPixelSize(R.dimen.main_city_switch_icon_width);
                int textWidth = CKUtil.getTextViewWidth(mainTitleView);

                if (rightSearch.getVisibility() == View.VISIBLE) {
                    int screenWidth = CKUtil.getScreenWidth(getContext());
                    int titleSpace = getResources().getDimensionPixelSize(R.dimen.main_title_space);
                    int maxBtnWidth = getResources().getDimensionPixelSize(R.dimen.main_title_min_search_box_width);
                    // The title gets the screen width minus three title spaces, and the search
                    // area takes what is left after the text and icon, but never less than the
                    // minimum. For example, with screen 1080, space 20, text 300, icon 60 and
                    // minimum 200, the search area is 660 and the background 360. With text 900
                    // the remainder is 60, so the search area is 200 and the background 820.
                    int leftSpace = screenWidth - titleSpace * 3;
                    int widthWithDisplay34 = leftSpace - textWidth - displayDensity34;
                    LinearLayout.LayoutParams paramsR = (LinearLayout.LayoutParams) rightSearch.getLayoutParams();
                    paramsR.width = widthWithDisplay34 < maxBtnWidth ? maxBtnWidth : widthWithDisplay34;
                    rightSearch.setLayoutParams(paramsR);
                    layoutParams.width = leftSpace - paramsR.width;
                } else {
                    // Without the search area, the background is exactly the text width plus the
                    // icon width.
                    layoutParams.width = textWidth + getResources().getDimensionPixelSize(R.dimen.main_city_switch_icon_width);
                }
                mainTitleBg.setLayoutParams(layoutParams);
                // Removing the listener makes the sizing run once per setMainTitleText call;
                // otherwise every later layout pass would resize again.
                mainTitleView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        titleTextView.setText(text == null ? getResources().getString(R.string.main_default_name) : text);
        titleTextView.requestLayout();
    }

    public void setEventListener(NavBarEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public View getMainTitle() {
        return mainTitleBg;
    }

    /**
     * There is one callback for each clickable child, and each receives the clicked view.
     */
    public interface NavBarEventListener {
        void onPoiBackClicked(View view);
        void onPoiSearchBoxClicked(View view);
        void onPoiRightClicked(View view);
        void onMainTitleClicked(View view);
        void onMainRightSearchClicked(View view);
    }
}
