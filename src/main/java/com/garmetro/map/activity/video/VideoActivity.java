/*
 * Plays one video at a time in a full-screen activity, loading its play info through VideoApi and
 * showing a placeholder for loading and errors. loadVideo drives a small state machine (loadState)
 * that blocks overlapping requests and lets callbacks drop stale results; the related list, the
 * next-video button and the reload button all load new videos in place. Orientation changes hide
 * the title bar and related list in landscape and size the player from the video's aspect ratio in
 * portrait. Back in landscape returns to portrait first, and in portrait finishes with a result
 * carrying the enter_from value. Turning the screen off pauses playback.
 */
package com.garmetro.map.activity.video;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garmetro.map.R;
import com.garmetro.map.activity.BaseStatelessActivity;
import com.garmetro.map.activity.PoiWebActivity;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.video.VideoIntroEntity;
import com.garmetro.map.entity.video.VideoPlayInfoEntity;
import com.garmetro.map.network.BaseRequest;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.VideoApi;
import com.garmetro.map.receiver.LockScreenBroadcastReceiver;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.thirdPart.okhttp.exception.CustomNetworkException;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.view.video.VideoPlaceHolderView;
import com.garmetro.map.view.video.VideoPlayerContainerView;
import com.garmetro.map.view.video.VideoRelatedMessageView;

import okhttp3.Request;

public class VideoActivity extends BaseStatelessActivity implements View.OnClickListener, VideoPlaceHolderView.ReloadListener, VideoPlayerContainerView.PlayerEventListener, VideoRelatedMessageView.RelatedMessageListener {

    /**
     * Used both as the request code when starting and as the result code in onBackPressed.
     */
    public static int requestCode = 1;

    /**
     * Values passed as the enter_from extra and returned to the caller in the "from" result extra.
     */
    public enum EnterFrom {
        CITY_BANNER("city_banner"),
        CITY_IMAGES("city_images"),
        SURF_BANNER("surf_banner"),
        SURF_IMAGES("surf_images"),
        PRESET_BANNER("preset_banner"),
        PRESET_IMAGES("preset_images"),
        SURF("surf");

        public String from;

        EnterFrom(String from) {
            this.from = from;
        }

        public final String getFrom() {
            return this.from;
        }
    }

    /**
     * Values sent with each play-info request; NEXT_VIDEO and RELATED are set here when a video is
     * loaded from inside the activity.
     */
    public enum PlayInfoFrom {
        CITY_BANNER("city_banner"),
        CITY_IMAGES("city_images"),
        SURF_BANNER("surf_banner"),
        SURF_IMAGES("surf_images"),
        PRESET_BANNER("preset_banner"),
        PRESET_IMAGES("preset_images"),
        NEXT_VIDEO("next_video"),
        RELATED("related"),
        SURF("surf");

        public String from;

        PlayInfoFrom(String from) {
            this.from = from;
        }

        public final String getFrom() {
            return this.from;
        }
    }

    /**
     * A null presetId is stored as an empty string, so readIntentExtras always gets a string for
     * it.
     */
    public static void startActivity(Activity activity, String videoId, String playInfoFrom, String enterFrom, String presetId) {
        Intent intent = new Intent(activity, VideoActivity.class);
        intent.putExtra("id", videoId);
        intent.putExtra("play_from", playInfoFrom);
        intent.putExtra("enter_from", enterFrom);
        intent.putExtra("preset_id", (presetId == null) ? "" : presetId);

        activity.startActivityForResult(intent, requestCode);
        // The slide-in here pairs with the slide-out in onBackPressed.
        activity.overridePendingTransition(R.anim.slide_right_in, R.anim.anim_no);
    }

    // ---------- init ----------

    private LockScreenBroadcastReceiver lockScreenReceiver;

    private VideoPlayerContainerView playerContainerView;
    private VideoRelatedMessageView relatedMessageView;
    private VideoPlaceHolderView placeHolderView;

    private View titleContainer;
    private View backView;

    /**
     * Views must be found before listeners are bound, and readIntentExtras runs last because it
     * starts a load that updates the placeholder and player.
     */
    @Override
    public void onInternalCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_video);
        registerLockScreenReceiver();
        onStatusBarVisibleChanged(true);
        findViews();
        bindListeners();
        readIntentExtras();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyOrientation(newConfig.orientation);
    }

    @Override
    public void onResume() {
        super.onResume();
        setNavBarBgColor(R.color.taupe);
        playerContainerView.onActivityResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        playerContainerView.onActivityPause(this);
    }

    @Override
    public final void onInternalDestroy() {
        // Cancels requests tied to this activity and unregisters the receiver that
        // onInternalCreate registered.
        playerContainerView.setKeepScreenOn(false);
        BaseRequest.cancelRequests(this);
        unregisterReceiver(lockScreenReceiver);
    }

    private void findViews() {
        playerContainerView = (VideoPlayerContainerView) findViewById(R.id.videoContainerView);
        playerContainerView.setKeepScreenOn(true);

        relatedMessageView = (VideoRelatedMessageView) findViewById(R.id.videoRelatedMessageView);
        placeHolderView = (VideoPlaceHolderView) findViewById(R.id.videoPlaceHolderView);

        titleContainer = findViewById(R.id.titleContainer);
        backView = findViewById(R.id.ta_back);

        // Runs after every view is found, because applyOrientation reads backView, titleContainer
        // and the other views.
        applyOrientation(getResources().getConfiguration().orientation);
    }

    private void bindListeners() {
        playerContainerView.setEventListener(this);
        relatedMessageView.setEventListener(this);
        placeHolderView.setEventListener(this);
        backView.setOnClickListener(this);
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        String videoId = intent.getStringExtra("id");
        playFrom = intent.getStringExtra("play_from");
        enterFrom = intent.getStringExtra("enter_from");
        presetId = intent.getStringExtra("preset_id");
        // The first load sends the preset id.
        loadVideo(videoId, true);
    }

    private LockScreenBroadcastReceiver.ScreenStateListener lockScreenListener = new LockScreenBroadcastReceiver.ScreenStateListener() {
        @Override
        public void onScreenOn() {

        }

        @Override
        public void onScreenOff() {
            // Pausing on screen off stops playback while the device is locked.
            playerContainerView.pause();
        }

        @Override
        public void onUserPresent() {

        }
    };

    private void registerLockScreenReceiver() {
        lockScreenReceiver = new LockScreenBroadcastReceiver(lockScreenListener);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(lockScreenReceiver, intentFilter);
    }

    /**
     * Int constants used as an annotation type to mark fields and parameters that hold a load
     * state.
     */
    private @interface LoadState {
        int None = 1;
        int LoadingVideoData = 2;
        int VideoLoadSucceed = 3;
        int VideoLoadFailed = 4;
    }

    /**
     * Id of the last requested video; it is assigned only after the request is built, so a
     * follow-up request can still send the previous id.
     */
    private String videoId;
    private int loadState = LoadState.None;

    private VideoPlayInfoEntity videoInfo;

    // preset
    private String presetId = "";
    /**
     * Stays true until one load succeeds, so a reload after a failed first load still sends the
     * preset id.
     */
    private boolean presetPending = true;

    private void loadVideo(String videoId, boolean loadPreset) {
        // A second load while one is running is ignored rather than queued.
        if (loadState == LoadState.LoadingVideoData) {
            return;
        }

        videoInfo = null;
        setLoadState(LoadState.LoadingVideoData);

        // Preset loads send presetId with an empty previous id; related and next loads send an
        // empty preset and the id of the video being left.
        VideoApi.requestVideoPlayInfo(this, videoId, playFrom, loadPreset ? presetId : "", loadPreset ? "" : this.videoId, new ResultCallback<CKHTTPJsonResponse>(videoId) {

            private boolean isStaleRequest() {
                // Results are dropped once the activity stops running or the load is no longer in
                // progress.
                return !isActivityRunning() || (loadState != LoadState.LoadingVideoData);
            }

            @Override
            public void onError(Request request, Exception e) {
                if (isStaleRequest()) {
                    return;
                }
                boolean isNoNetwork = (e instanceof CustomNetworkException.NoNetworkException);
                showLoadError(isNoNetwork, null);
            }

            @Override
            public void onResponse(final CKHTTPJsonResponse response) {
                if (isStaleRequest()) {
                    return;
                }
                if (response.isRespOK()) {
                    VideoPlayInfoEntity video = response.data.toJavaObject(VideoPlayInfoEntity.class);
                    onVideoLoaded(video);
                } else {
                    showLoadError(false, response);
                }
            }

        });

        // Set after the request is built so the request above still saw the previous id.
        this.videoId = videoId;
    }

    private void onVideoLoaded(VideoPlayInfoEntity video) {
        presetPending = false;
        this.videoInfo = video;

        // The state must be VideoLoadSucceed before updatePlayerHeight, which does nothing in any
        // other state.
        setLoadState(LoadState.VideoLoadSucceed);

        placeHolderView.setVisibility(View.GONE);

        playerContainerView.startPlayVideo(this.videoInfo);

        updatePlayerHeight(getResources().getConfiguration().orientation);

        relatedMessageView.refreshView(this.videoInfo);
    }

    private void showLoadError(boolean isNoNetwork, CKHTTPJsonResponse response) {
        setLoadState(LoadState.VideoLoadFailed);

        placeHolderView.setVisibility(View.VISIBLE);

        if (isNoNetwork) {
            placeHolderView.setStatus(VideoPlaceHolderView.Status.NET_ERROR);
        } else if (response != null && "016404".equals(response.code)) {
            placeHolderView.setStatus(VideoPlaceHolderView.Status.VIDEO_NOT_FOUND);
            placeHolderView.setText(response.msg);
        } else {
            placeHolderView.setStatus(VideoPlaceHolderView.Status.OTHER_ERROR);
        }
    }

    /**
     * Only the loading state changes views, showing the placeholder and resetting the player;
     * other states are just recorded.
     */
    private void setLoadState(@LoadState int loadState) {
        this.loadState = loadState;

        if (loadState == LoadState.LoadingVideoData) {
            placeHolderView.setStatus(VideoPlaceHolderView.Status.LOADING);
            placeHolderView.setVisibility(View.VISIBLE);
            playerContainerView.reset();
        }
    }

    private void applyOrientation(int orientation) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Landscape draws into the short-edge cutout area; other orientations keep content out
            // of the cutout.
            setCutoutMode((orientation == Configuration.ORIENTATION_LANDSCAPE) ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER);

            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            int rotation = wm.getDefaultDisplay().getRotation();
            LinearLayout.LayoutParams lpBack = (LinearLayout.LayoutParams) backView.getLayoutParams();
            // Only ROTATION_90 gets the status-bar offset; ROTATION_270 and portrait use the plain
            // 7dp margin.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE && rotation == Surface.ROTATION_90) 	{//横向时上一个界面返回按钮的位置位移至状态栏的距离
                 lpBack.leftMargin = CKUtil.getStatusBarHeight(this) + CKUtil.dip2px(7);
            } else {
                lpBack.leftMargin = CKUtil.dip2px(7);
            }
            backView.setLayoutParams(lpBack);
        }
        updatePlayerHeight(orientation);

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            relatedMessageView.setVisibility(View.GONE);
            // The scroll listener is removed in landscape while the related list is hidden.
            relatedMessageView.setOnScrollPositionChangeListener(null);

            titleContainer.setVisibility(View.GONE);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            titleContainer.setVisibility(View.VISIBLE);

            // The related list appears only after a successful load; the one-shot layout listener
            // removes itself and scrolls the list to the top once it has been laid out.
            if (loadState == LoadState.VideoLoadSucceed) {
                relatedMessageView.setVisibility(View.VISIBLE);
                ViewTreeObserver vto = relatedMessageView.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        relatedMessageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        relatedMessageView.scrollTo(0);
                    }

                });
            }
        }

        playerContainerView.onOrientationChanged(orientation);
        placeHolderView.onOrientationChanged(orientation);
    }

    /**
     * Needs videoInfo, so it acts only after a successful load; in portrait the height is screen
     * width divided by display_ar, so a 1080px width and a 1.7778 ratio give 607px after the int
     * cast truncates.
     */
    private void updatePlayerHeight(int orientation) {
        if (loadState == LoadState.VideoLoadSucceed) {
            RelativeLayout.LayoutParams lpPlayer = (RelativeLayout.LayoutParams) playerContainerView.getLayoutParams();
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                lpPlayer.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                lpPlayer.height = (int) (CKUtil.getScreenWidth(this) / videoInfo.video.display_ar);
            }
            playerContainerView.setLayoutParams(lpPlayer);
        }
    }

    @Override
    public void onClickPoiListener(FeatureEntity poi) {
        PoiWebActivity.startActivity(this, poi, "poi_web_type_detail");
    }

    @Override
    public void onRelatedVideoClickListener(VideoIntroEntity video) {
        // playFrom must be set before loadVideo because the request reads it.
        playFrom = PlayInfoFrom.RELATED.getFrom();
        loadVideo(video.id, false);
    }

    @Override
    public void onStatusBarVisibleChanged(boolean visible) {
        if (visible) {
            showTranslationStatusBar();
        } else {
            hideStatusBar();
        }
    }

    @Override
    public void onPlayNextClicked() {
        playFrom = PlayInfoFrom.NEXT_VIDEO.getFrom();
        // Loads the next video without the preset, sending the current id as the previous one.
        loadVideo(videoInfo.next_video.id, false);
    }

    @Override
    public void onReloadClicked() {
        // Retries the last requested id, with the preset only if no load has succeeded yet.
        loadVideo(videoId, presetPending);
    }

    // ---------- View.OnClickListener ----------

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ta_back) {
            onBackPressed();
        }
    }

    private String playFrom;
    private String enterFrom;

    @Override
    public void onBackPressed() {
        // In landscape, back switches to portrait instead of closing.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            onOrientationChangedByUser(Configuration.ORIENTATION_PORTRAIT);
        } else {
            Intent intent = getIntent();
            // Returns the entry point to the caller under "from", with requestCode as the result
            // code.
            intent.putExtra("from", enterFrom);
            setResult(requestCode, intent);
            super.onBackPressed();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right_out);
        }
    }

    @Override
    public void onOrientationChangedByUser(int orientation) {
        // Passes the user's orientation request to the base activity.
        setOrientationChangedByUser(orientation);
    }

}
