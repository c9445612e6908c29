/*
 * Shows the audio sets for the current area inside a panel that slides vertically, with a tab
 * strip (ScrollIndicatorView) bound to a ViewPager through IndicatorViewPager and a shared
 * AudioTabAdapter. refreshLocation stores the area and wanted tab, refreshView loads only when
 * that area differs from the last loaded one, refreshData fetches asynchronously from
 * AudioManager2, and setData rebuilds the adapter and picks the tab, or shows an empty or error
 * panel instead. Network and playback events from EventPublisher trigger retries, toasts and
 * redraws, while view status changes move the container between Y offsets derived from
 * getTopHeight.
 */
package com.garmetro.map.view.main;

import android.content.Context;
import android.net.ConnectivityManager;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.activity.audio.AudioPlayActivity;
import com.garmetro.map.adapter.AudioTabAdapter;
import com.garmetro.map.constants.MainContentViewStatus;
import com.garmetro.map.entity.AreaEntity;
import com.garmetro.map.entity.audio.AudioAreaData;
import com.garmetro.map.entity.audio.AudioSetEntity;
import com.garmetro.map.entity.audio.AudioTabEntity;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.manager.AudioManager2;
import com.garmetro.map.network.NetworkMonitor;
import com.garmetro.map.service.AudioState;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.TextAwesome;
import com.garmetro.map.view.audio.AudioPlayTextAnimationView;
import com.garmetro.map.view.StickyNavLayout;
import com.jaychang.srv.SimpleCell;
import com.shizhefei.view.indicator.IndicatorViewPager;
import com.shizhefei.view.indicator.ScrollIndicatorView;
import com.shizhefei.view.indicator.slidebar.TextWidthColorBar;
import com.shizhefei.view.indicator.transition.OnTransitionTextListener;

import java.util.List;

/**
 * Receives "NetworkStatusChanged" and "PlayingAudioStateChanged" through onObserverEvent once
 * setAction has registered it with EventPublisher.
 */
public class MainAudioContentView extends MainContentBaseView implements EventObserver, IndicatorViewPager.OnIndicatorPageChangeListener {

    private ScrollIndicatorView     indicatorView;
    private ViewPager               viewPager;

    private IndicatorViewPager indicatorPagerHelper;

    private AudioTabAdapter         pagerAdapter;

    private StickyNavLayout stickyNavLayout;
    private ViewGroup       errorContainer;
    private TextView        messageView;
    private TextAwesome     iconView;
    private ProgressBar     progressBar;
    /**
     * Area requested by refreshLocation; it may differ from loadedAreaCode until a load succeeds.
     */
    private String          areaCode;
    /**
     * Area code reported by the last successful load; refreshView compares it with areaCode to
     * skip reloading the same area.
     */
    private String          loadedAreaCode;


    private View containerView;

    private TextView                  areaNameView;
    private TextView                  tabDescriptionView;
    private AudioPlayTextAnimationView playTextAnimationView;

    private ContentTitleListener eventListener;

    // The non-Wi-Fi hint is shown at most once per process
    private static boolean hasShownNonWifiHint = true;

    public MainAudioContentView(@NonNull Context context) {
        this(context, null);
    }

    public MainAudioContentView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The layout must be inflated before initView can find its children, and initView must run
     * before setAction, which uses indicatorPagerHelper and playTextAnimationView.
     */
    public MainAudioContentView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_main_audio_content_layout, this);
        initView();
        setAction();
    }

    private void initView() {
        containerView = findViewById(R.id.container);
        // Starts the container at getTopHeight, the same Y that the BOTTOM status and
        // onHeightChanged use.
        containerView.setY(getTopHeight());

        areaNameView = (TextView) findViewById(R.id.tv_area_name);
        tabDescriptionView = (TextView) findViewById(R.id.tv_audio_tab_description);
        playTextAnimationView = (AudioPlayTextAnimationView) findViewById(R.id.audioPlayTextAnimationView);
        playTextAnimationView.refreshAnimation();

        indicatorView = (ScrollIndicatorView) findViewById(R.id.id_stickynavlayout_indicator);
        indicatorView.setOnTransitionListener(new OnTransitionTextListener()
                .setColor(getResources().getColor(R.color.taupe), getResources().getColor(R.color.dim_gray))
                .setSizeId(indicatorView.getContext(), R.dimen.text_19, R.dimen.text_17));

        // The indicator bar is 2 dp tall and its width follows the text of the selected tab.
        indicatorView.setScrollBar(new TextWidthColorBar(getContext(), indicatorView, getResources().getColor(R.color.moonstone_blue),
                                                                        CKUtil.dip2px(2.0F)));

        viewPager = (ViewPager) findViewById(R.id.id_stickynavlayout_viewpager);
        initPagerAdapter();

        errorContainer = (ViewGroup) findViewById(R.id.audio_error_container);
        messageView = (TextView) findViewById(R.id.tv_text);
        iconView = (TextAwesome) findViewById(R.id.ta_icon);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        stickyNavLayout = (StickyNavLayout) findViewById(R.id.audio_container);
    }

    /**
     * Creates a new adapter and a new IndicatorViewPager binding each time; setData calls it again
     * so tabs from an earlier area are dropped.
     */
    private void initPagerAdapter() {
        pagerAdapter = new AudioTabAdapter(new SimpleCell.OnCellClickListener2<AudioTabAdapter.AudioSetViewHolder, AudioTabAdapter.AudioCellListener, AudioSetEntity>() {
            @Override
            public final void onCellClicked(AudioTabAdapter.AudioSetViewHolder cellHolder, AudioTabAdapter.AudioCellListener listener, AudioSetEntity
                    audioSet) {
                AudioManager2.Playlist playlist = AudioManager2.getInstance().getPlaylist();
                // Tapping the set that is already the current playlist only opens the player; any
                // other set starts a new playlist at index 0, tagged "direct_play", before opening
                // it.
                if (playlist != null && playlist.getAudioSet().equals(audioSet)) {
                    AudioPlayActivity.startActivity(getContext());
                } else {
                    AudioManager2.getInstance().playAudioList(new AudioManager2.Playlist(audioSet, 0), "direct_play");
                    AudioPlayActivity.startActivity(getContext());
                }
            }
        });

        indicatorPagerHelper = new IndicatorViewPager(indicatorView, viewPager);
        indicatorPagerHelper.setAdapter(pagerAdapter);
    }

    private void setAction() {
        EventPublisher.addObserver(this, "NetworkStatusChanged");
        EventPublisher.addObserver(this, "PlayingAudioStateChanged");

        indicatorPagerHelper.setOnIndicatorPageChangeListener(this);
        playTextAnimationView.setOnClickListener(clickListener);
    }

    /**
     * Clears both header texts when the area is unknown; the tab id is only remembered here and
     * applied later by setData, and even with shouldRefreshView true refreshView may skip the
     * load.
     */
    public void refreshLocation(String areaCode, String tabId, boolean shouldRefreshView) {
        AreaEntity areaEntity = AreasManager.getAreaEntity(areaCode);
        if (areaEntity == null) {
            areaNameView.setText("");
            tabDescriptionView.setText("");
        } else {
            areaNameView.setText(areaEntity.area);
            tabDescriptionView.setText(getContext().getString(R.string.audio_tab_description, areaEntity.area));
        }
        this.areaCode = areaCode;
        this.selectedTabId = tabId;
        if (shouldRefreshView) {
            refreshView();
        }
    }

    /**
     * Content is hidden and the progress bar shown until the asynchronous callback; on success
     * loadedAreaCode takes the area code returned in the data, not the requested one.
     */
    public void refreshData() {
        stickyNavLayout.setVisibility(GONE);
        CKUtil.showProgressBar(progressBar);
        AudioManager2.getInstance().getAudioDataForArea(areaCode, new AudioManager2.AudioDataCallback() {
            @Override
            public final void onSuccess(AudioAreaData areaData) {
                CKUtil.hideProgressBar(progressBar);
                loadedAreaCode = areaData.areacode;
                setData(areaData.tabs);
            }

            @Override
            public final void onFail() {
                CKUtil.hideProgressBar(progressBar);
                refreshErrorView();
            }
        });
    }

    /**
     * The error panel gets clickListener so a tap retries through refreshData; the icon and
     * message tell a failed request apart from a lost network.
     */
    private void refreshErrorView() {
        errorContainer.setVisibility(VISIBLE);
        errorContainer.setOnClickListener(clickListener);
        stickyNavLayout.setVisibility(GONE);
        if (NetworkMonitor.getInstance().isNetworkOK()) {
            iconView.setText(R.string.fa_custom_unknown);
            messageView.setText(R.string.request_fail_msg);
        } else {
            messageView.setText(R.string.network_error_msg);
            iconView.setText(R.string.fa_custom_refresh);
        }
    }

    private String selectedTabId;

    /**
     * Null or empty tabs show an empty message naming the area and clear the click listener, so
     * that panel offers no retry. Otherwise the tab whose tab_id matches selectedTabId is
     * selected: ids [a, b, c] with "b" give index 1, and no match leaves -1 so no tab is forced.
     */
    private void setData(List<AudioTabEntity> tabs) {
        initPagerAdapter();
        if (tabs == null || tabs.isEmpty()) {
            errorContainer.setVisibility(VISIBLE);
            errorContainer.setOnClickListener(null);
            String areaName = "";
            AreaEntity areaEntity = AreasManager.getAreaEntity(areaCode);
            if (areaEntity != null) {
                areaName = areaEntity.area;
            }
            messageView.setText(getResources().getString(R.string.audio_empty_text, areaName));
            iconView.setText(R.string.fa_ck_logo);
            stickyNavLayout.setVisibility(GONE);

        } else {
            errorContainer.setVisibility(GONE);
            stickyNavLayout.setVisibility(VISIBLE);
            pagerAdapter.setData(tabs);
            int selectedTabIndex = -1;
            if (!TextUtils.isEmpty(selectedTabId)) {
                for (int i = 0; i < tabs.size(); i++) {
                    if (selectedTabId.equals(tabs.get(i).tab_id)) {
                        selectedTabIndex = i;
                        break;
                    }
                }
            }
            // Index is checked against the adapter count before both the indicator and the pager
            // are moved to it.
            if (selectedTabIndex >= 0 && selectedTabIndex < pagerAdapter.getCount()) {
                indicatorView.setCurrentItem(selectedTabIndex);
                viewPager.setCurrentItem(selectedTabIndex);
            }
        }
    }

    /**
     * The toast appears only while audio is Preparing or Playing on a non-Wi-Fi network and the
     * flag is still true; clearing the flag keeps later calls silent.
     */
    private void checkNetState() {
        AudioState audioState = AudioManager2.getInstance().getAudioState();
        if ((audioState == AudioState.Preparing || audioState == AudioState.Playing) && hasShownNonWifiHint) {
            if (NetworkMonitor.getInstance().getNetworkType() != ConnectivityManager.TYPE_WIFI) {
                CKUtil.showCenterShortToast(getContext(), getContext().getString(R.string.audio_non_wifi_net_hit));
                hasShownNonWifiHint = false;
            }
        }
    }

    public void setEventListener(ContentTitleListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public void scrollToTop() {
        pagerAdapter.scrollViewToTop(viewPager.getCurrentItem());
    }

    @Override
    public void refreshView() {
        // An empty areaCode never loads, and an area equal to loadedAreaCode is not fetched again.
        if (!TextUtils.isEmpty(areaCode) && !areaCode.equals(loadedAreaCode)) {
            refreshData();
        }
    }

    @Override
    public View getContainerView() {
        return containerView;
    }

    @Override
    public void onHeightChanged() {
        // At BOTTOM the container is kept pushed down so it stays off screen after a resize.
        if (viewStatus == MainContentViewStatus.BOTTOM) {
            containerView.setY(getTopHeight());
        }
    }

    /**
     * Top slides from the current Y to 0; HALF slides from getTopHeight up by the half-height
     * dimension, so a top height of 1000 px and a half height of 400 px move it from 1000 to 600;
     * BOTTOM slides back to getTopHeight. Only Top and HALF call refreshView, so data loads when
     * the panel becomes visible.
     */
    @Override
    protected void onViewStatusChanged() {
        MainContentViewStatus status = viewStatus;
        int fromY;
        int toY;
        switch (status) {
            case Top:
                fromY = (int) containerView.getY();
                toY = 0;
                refreshContainerView(fromY, toY);
                refreshView();
                break;
            case HALF:
                fromY = getTopHeight();
                toY = getTopHeight() - getResources().getDimensionPixelSize(R.dimen.main_audio_content_half_height);
                refreshContainerView(fromY, toY);
                refreshView();
                break;
            case BOTTOM:
                fromY = (int) containerView.getY();
                toY = getTopHeight();
                refreshContainerView(fromY, toY);
                break;
        }
    }

    @Override
    public void onObserverEvent(String key, Object value) {
        switch (key) {
            case "NetworkStatusChanged":
                checkNetState();
                if (NetworkMonitor.getInstance().isNetworkOK() && errorContainer.getVisibility() == VISIBLE) {
                    refreshData();
                }
                break;
            case "PlayingAudioStateChanged":
                checkNetState();
                pagerAdapter.refreshView();
                playTextAnimationView.refreshAnimation();
                break;
        }
    }

    @Override
    public void onIndicatorPageChange(int preItem, int currentItem) {

    }

    /**
     * Callback for a tap on the play-text animation view, forwarded with that view.
     */
    public interface ContentTitleListener {
        void onContentTitleRightClicked(View titleRightView);
    }

    /**
     * Dispatches by view id: the error panel retries loading and the play-text animation view is
     * handed to the listener set by setEventListener.
     */
    private SingleClickListener clickListener = new SingleClickListener() {
        @Override
        public final void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.audio_error_container:
                    refreshData();
                    break;
                case R.id.audioPlayTextAnimationView:
                    eventListener.onContentTitleRightClicked(v);
                    break;
            }
        }
    };


}
