/*
 * Shows one POI pack card that the user replaces by shaking the device. Each shake requests a
 * basic pack for the current city, the selected topic and an in-China flag, while a rounded
 * snapshot of the old card wobbles. The result is held until the wobble has run about
 * MIN_ROTATE_DURATION_MS, using PendingActionListener, and then the snapshot flips away to reveal
 * the new card. Tapping the card loads the detailed pack, or reuses it when the pack ids match,
 * and opens the detail activity. Shake listening is dropped while a request is in flight and
 * restored afterwards if the fragment is visible.
 */
package com.garmetro.map.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.cardview.widget.CardView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.CycleInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.activity.PoiPackDetailActivity;
import com.garmetro.map.entity.CityEntity;
import com.garmetro.map.entity.PoiPacks.BasicPoiPackEntity;
import com.garmetro.map.entity.PoiPacks.PoiPackEntity;
import com.garmetro.map.manager.AppPreferences;
import com.garmetro.map.manager.MainMapStatusManager;
import com.garmetro.map.manager.DeviceShakeManager;
import com.garmetro.map.manager.LocationToCityManager;
import com.garmetro.map.manager.ShakeListenerRegistry;
import com.garmetro.map.manager.ShareAvailability;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.BaseRequest;
import com.garmetro.map.network.NearbyPoiApi;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.LocationMonitor;
import com.garmetro.map.view.HorizontalWheelView;
import com.garmetro.map.view.RoundedBitmapDrawable;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.Request;

public class PoiPackCardFragment extends BaseFragment implements View.OnClickListener, ShakeListenerRegistry.DeviceShakeListener {
    /**
     * Loaded first in refreshContent. Only the blur of this URI is kept in blurredBitmap, and
     * loadCoverImage reuses it as the background when a pack has no image.
     */
    public static final String DEFAULT_IMAGE_URI = "res:///2131231126";
    /**
     * Also the length of one shake-animation cycle, so a queued result runs at the first repeat,
     * roughly 1000 ms after the wobble starts.
     */
    public static final int MIN_ROTATE_DURATION_MS = 1000;
    /**
     * Matched in onActivityResult to accept the detail pack returned by the detail activity.
     */
    private static final int REQUEST_CODE_POI_PACK_DETAIL = 21;
    /**
     * Label of the extra "all topics" wheel entry; when it is selected, no theme is sent with the
     * request.
     */
    private static final String ALL_TOPICS_LABEL = "全部";
    public static final int ROTATE_OUT_DURATION_MS = 500;
    private static final String TAG = "PoiPackCardFragment";
    /**
     * Static, so it is shared by every instance. onDestroyView saves the shown pack here and
     * refreshContent restores it, so a recreated view shows the last pack without a new request.
     */
    private static BasicPoiPackEntity cachedPack;
    /**
     * The listener attached to shakeAnimation. It holds at most one pending action, and a newer
     * setPendingAction replaces an older one.
     */
    private PendingActionListener animationListener = new PendingActionListener();
    /**
     * Blurred default cover, kept so empty-image packs can reuse it; it is recycled in
     * onDestroyView.
     */
    private Bitmap blurredBitmap;
    private CardView cardView;
    private HorizontalWheelView topicWheelView;
    private RelativeLayout wheelContainer;
    private SimpleDraweeView coverImage;
    private TextView packNameText;
    private TextView numberText;
    private SimpleDraweeView authorAvatar;
    private TextView authorNameText;
    private View rootView;
    private ProgressBar progressBar;

    /**
     * The basic pack currently on the card; null until the first pack loads or is restored from
     * cachedPack.
     */
    BasicPoiPackEntity poiPack;
    /**
     * The last loaded detail pack; onCardClick reuses it only while its pack_id equals poiPack's.
     */
    PoiPackEntity detailPack;
    /**
     * Overlay that shows a snapshot of the card while it animates, so the real card can be hidden
     * and refilled underneath.
     */
    ImageView cardImage;
    private RotateAnimation shakeAnimation;
    private RotateAnimation flipAnimation;
    private View shakeTipsView;
    /**
     * Read from the activity intent once per view; onResume uses it to decide whether to request a
     * pack automatically.
     */
    private boolean needRequestData;
    /**
     * Posted to cardView by onResume; removed in onDestroyView so it cannot run after the view is
     * gone.
     */
    private Runnable pendingShakeAction;
    /**
     * Counts every response, success or failure, for this fragment instance only, and starts from
     * zero for each new instance.
     */
    private int shakeCount = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_poi_pack_card, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The flag defaults to true, and the false written back into the same activity intent
        // stops a recreated fragment of that activity from requesting again.
        needRequestData = getActivity().getIntent().getBooleanExtra("key_need_request_data", true);
        getActivity().getIntent().putExtra("key_need_request_data", false);
        Analytics.onEvent("enter_poi_pack", null);
        // onResume compares this count with 1 to treat the very first display differently.
        AppPreferences.increasePoiPackCardFragmentShowCount();
        bindViews();
        // Must follow bindViews, because refreshContent writes to the bound views.
        refreshContent();
    }

    private void bindViews() {
        shakeTipsView = findView(R.id.viewShakeTips);
        cardImage = (ImageView) findView(R.id.imageCard);
        cardView = (CardView) findView(R.id.cardPoiPackCard);
        coverImage = (SimpleDraweeView) findView(R.id.simpleDraweeImage);
        packNameText = (TextView) findView(R.id.textPackName);
        numberText = (TextView) findView(R.id.textNumber);
        authorAvatar = (SimpleDraweeView) findView(R.id.simpleDraweeAuthor);
        authorNameText = (TextView) findView(R.id.textAuthorName);
        wheelContainer = (RelativeLayout) findView(R.id.relativeWheelContainer);
        topicWheelView = (HorizontalWheelView) findView(R.id.horizontalWheelView);
        progressBar = (ProgressBar) findView(R.id.poi_pack_card_progress);
        cardView.setOnClickListener(this);
    }

    /**
     * Fills the topic wheel with the "all" entry inserted in the middle, shows the default cover
     * so its blur becomes the background, then restores the cached pack if there is one.
     */
    private void refreshContent() {
        String[] topics = ShareAvailability.getPoiPackTopics();
        // With a null topic array the wheel gets no items, and updateCardContent then never shows
        // it.
        if (null != topics) {
            ArrayList<String> topicList = new ArrayList<>(topics.length + 1);
            topicList.addAll(Arrays.asList(topics));
            // Middle insertion point: 4 topics give index 2, so [A,B,All,C,D] with All selected; 3
            // topics give index 1, so [A,All,B,C]; an empty array gives a single-item list with
            // index 0.
            int defaultSelection = topicList.size() / 2;
            topicList.add(defaultSelection, ALL_TOPICS_LABEL);
            topicWheelView.setItems(topicList);
            topicWheelView.selectIndex(defaultSelection);
        }
        loadCoverImage(DEFAULT_IMAGE_URI);
        if (null != cachedPack) {
            this.poiPack = cachedPack;
            updateCardContent();
        }
    }

    private View findView(int viewId) {
        return rootView.findViewById(viewId);
    }

    @Override
    public void onDestroyView() {
        // Recycle the kept blur only here, after the view that used it as background is being torn
        // down.
        if (null != blurredBitmap) {
            blurredBitmap.recycle();
            blurredBitmap = null;
        }
        if (null != pendingShakeAction) {
            cardView.removeCallbacks(pendingShakeAction);
        }
        cardView.setOnClickListener(null);
        // Passes this fragment, the same object given as the first argument to each NearbyPoiApi
        // call below.
        BaseRequest.cancelRequests(this);
        // Saved so the next view of any instance starts with this pack.
        cachedPack = poiPack;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        new StringBuilder("onResume: getPoiPackCardFragmentShowCount = ").append(AppPreferences.getPoiPackCardFragmentShowCount());
        // On the very first display, or when no request is needed, it only vibrates once (first
        // display with the flag still set) and starts listening unless hidden. Otherwise it
        // requests a pack automatically, once, and clears the flag so later resumes just wait for
        // shakes.
        if (AppPreferences.getPoiPackCardFragmentShowCount() == 1 || !needRequestData) {
            if (needRequestData) {
                needRequestData = false;
                CKUtil.vibrate();
            }
            if (!isHidden()) {
                DeviceShakeManager.getInstance()
                        .addDeviceShakeListener(this);
            }
        } else {
            needRequestData = false;
            pendingShakeAction = new Runnable() {
                @Override
                public void run() {
                    requestBasicPoiPack();
                }
            };
            // Posted rather than run directly, so it runs from the view's message queue after this
            // call returns. requestBasicPoiPack snapshots cardView, and it manages the shake
            // listener itself.
            cardView.post(pendingShakeAction);
        }
    }

    @Override
    public void onPause() {
        // Stops shake listening while paused; onResume or a completed request adds it back.
        DeviceShakeManager.getInstance()
                .removeDeviceShakeListener(this);
        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Shake listening follows visibility; showing the fragment adds the listener without
        // checking whether it is resumed.
        if (hidden) {
            DeviceShakeManager.getInstance()
                    .removeDeviceShakeListener(this);
        } else {
            DeviceShakeManager.getInstance()
                    .addDeviceShakeListener(this);
        }
    }

    private void enableCardClick() {
        cardView.setOnClickListener(this);
    }

    private void disableCardClick() {
        cardView.setOnClickListener(null);
    }

    /**
     * Starts one shake cycle: it blocks interaction, stops shake listening, vibrates, wobbles a
     * snapshot of the card if one is visible, and requests a new basic pack. The one-element
     * arrays give the anonymous callback final holders for values decided here.
     */
    private void requestBasicPoiPack() {
        final String[] theme = new String[1];
        theme[0] = null;
        final boolean[] shaking = new boolean[1];
        // A theme is sent only when the wheel is visible, the selection is inside the item list
        // and it is not the "all" entry. Otherwise theme[0] stays null, for example before the
        // first pack loads, when the wheel is still hidden.
        if (View.VISIBLE == wheelContainer.getVisibility()
                && null != topicWheelView.getItems()
                && topicWheelView.getSelectedPosition() >= 0
                && topicWheelView.getSelectedPosition() < topicWheelView.getItems().size()
                && !ALL_TOPICS_LABEL.equals(topicWheelView.getItems()
                .get(topicWheelView.getSelectedPosition()))) {
            theme[0] = topicWheelView.getItems().get(topicWheelView.getSelectedPosition());
        }
        CityEntity cityEntity = MainMapStatusManager.getMapModeCityEntity();
        LatLng latLng = LocationMonitor.getInstance().getLatLng();
        // An unknown location counts as in China.
        boolean isInChina = null == latLng || LocationToCityManager.getInstance().isInChina(latLng);
        setActivityInteractive(false);
        // Removed before the request so further shakes cannot start a second request; every result
        // path re-adds it when the fragment is visible.
        DeviceShakeManager.getInstance()
                .removeDeviceShakeListener(this);
        CKUtil.vibrate();
        // With the card hidden, as before the first pack, or with no snapshot, shaking stays false
        // and results are applied at once without animation.
        if (View.VISIBLE == cardView.getVisibility()) {
            Bitmap cardBitmap = CKUtil.getViewBitmap(cardView);
            if (null != cardBitmap) {
                int radius = CKMapApplication.getContext()
                        .getResources()
                        .getDimensionPixelSize(R.dimen.activity_poi_pack_card_corner_radius);
                cardImage.setImageDrawable(new RoundedBitmapDrawable(cardBitmap, radius, 0));
                cardImage.setVisibility(View.VISIBLE);
                cardView.setVisibility(View.INVISIBLE);
                if (null == shakeAnimation) {
                    // Rocks between -3 and +3 degrees around the centre. CycleInterpolator(3)
                    // makes three swings per 1000 ms cycle, and the infinite reversing repeat
                    // continues until showCardAnimation cancels it.
                    shakeAnimation = new RotateAnimation(-3.0F, 3.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                    shakeAnimation.setDuration(MIN_ROTATE_DURATION_MS);
                    shakeAnimation.setRepeatCount(Animation.INFINITE);
                    shakeAnimation.setRepeatMode(Animation.REVERSE);
                    shakeAnimation.setInterpolator(new CycleInterpolator(3));
                    shakeAnimation.setAnimationListener(animationListener);
                }
                cardImage.setAnimation(shakeAnimation);
                shakeAnimation.start();
                shaking[0] = true;
            }
        }
        // This assumes MainMapStatusManager always has a current city; a null city would throw here.
        NearbyPoiApi.getBasicPoiPack(this, isInChina, cityEntity.areacode, cityEntity.citycode, theme[0], new ResultCallback<CKHTTPJsonResponse>() {
            @Override
            public void onError(Request request, final Exception exception) {
                // Without a wobble the error is handled at once. Otherwise, if the wobble has run
                // over MIN_ROTATE_DURATION_MS, the overlay is removed and the error shown; if not,
                // the same steps wait for the next animation repeat.
                if (!shaking[0]) {
                    handleError(exception);
                } else if (AnimationUtils.currentAnimationTimeMillis() - shakeAnimation.getStartTime() > MIN_ROTATE_DURATION_MS) {
                    showCardAnimation(false);
                    handleError(exception);
                } else {
                    animationListener.setPendingAction(new Runnable() {
                        @Override
                        public void run() {
                            showCardAnimation(false);
                            handleError(exception);
                        }
                    });
                }
            }

            // Re-enables interaction and shake listening before showing the error, so the user can
            // shake again.
            private void handleError(Exception exception) {
                setActivityInteractive(true);
                if (isVisible()) {
                    DeviceShakeManager.getInstance()
                            .addDeviceShakeListener(PoiPackCardFragment.this);
                }
                showErrorInfoHud(exception);
            }

            @Override
            public void onResponse(final CKHTTPJsonResponse response) {
                Analytics.onEvent("poi_pack_shaked", null);
                // Runs for every response, including server errors, before the result is applied.
                recordShakeCount();
                if (!shaking[0]) {
                    if (response.isRespOK()) {
                        onPoiPackLoaded(response);
                    } else {
                        showRequestError(response);
                    }
                } else {
                    if (response.isRespOK()) {
                        // Example: a response 300 ms after the wobble starts is queued and shown
                        // at the repeat near 1000 ms; one after 1400 ms flips in at once.
                        if (AnimationUtils.currentAnimationTimeMillis() - shakeAnimation.getStartTime() > MIN_ROTATE_DURATION_MS) {
                            showCardAnimation(true);
                            onPoiPackLoaded(response);
                        } else {
                            animationListener.setPendingAction(new Runnable() {
                                @Override
                                public void run() {
                                    showCardAnimation(true);
                                    onPoiPackLoaded(response);
                                }
                            });
                        }
                    } else {
                        // Failures with a wobble follow the same timing, but remove the overlay
                        // without the flip.
                        if (AnimationUtils.currentAnimationTimeMillis() - shakeAnimation.getStartTime() > MIN_ROTATE_DURATION_MS) {
                            showCardAnimation(false);
                            showRequestError(response);
                        } else {
                            animationListener.setPendingAction(new Runnable() {
                                @Override
                                public void run() {
                                    showCardAnimation(false);
                                    showRequestError(response);
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends a milestone event only when the running count is exactly 1, 3, 5, 10 or 20, so each
     * fires at most once per instance; other counts send nothing.
     */
    private void recordShakeCount() {
        shakeCount++;
        switch (shakeCount) {
            case 1:
                Analytics.onEvent("poi_pack_shaked_1", null);
                break;
            case 3:
                Analytics.onEvent("poi_pack_shaked_3", null);
                break;
            case 5:
                Analytics.onEvent("poi_pack_shaked_5", null);
                break;
            case 10:
                Analytics.onEvent("poi_pack_shaked_10", null);
                break;
            case 20:
                Analytics.onEvent("poi_pack_shaked_20", null);
                break;
            default:
                break;
        }
    }

    /**
     * Only activities implementing Interactive are told about the change; for others this
     * does nothing.
     */
    private void setActivityInteractive(boolean interactive) {
        if (getActivity() instanceof Interactive) {
            ((Interactive) getActivity()).setInteractive(interactive);
        }
    }

    /**
     * Takes the pack under the "poi_pack" key; if it is absent, updateCardContent leaves the card
     * unchanged, but interaction and listening are still restored.
     */
    private void onPoiPackLoaded(CKHTTPJsonResponse response) {
        poiPack = response.data.getObject("poi_pack", BasicPoiPackEntity.class);
        updateCardContent();
        setActivityInteractive(true);
        if (isVisible()) {
            DeviceShakeManager.getInstance()
                    .addDeviceShakeListener(this);
        }
    }

    /**
     * Shows the server's message and restores interaction and shake listening, so the user can
     * shake again.
     */
    private void showRequestError(CKHTTPJsonResponse response) {
        Toast.makeText(CKMapApplication.getContext(), response.msg, Toast.LENGTH_SHORT)
                .show();
        setActivityInteractive(true);
        if (isVisible()) {
            DeviceShakeManager.getInstance()
                    .addDeviceShakeListener(this);
        }
    }

    /**
     * Runs a queued action on the next repeat of the shake animation, then clears it.
     */
    private final class PendingActionListener implements Animation.AnimationListener {
        /**
         * Set from network callbacks and consumed on the animation's repeat.
         */
        private Runnable pendingAction;

        private PendingActionListener() {

        }

        private void setPendingAction(Runnable action) {
            this.pendingAction = action;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

        }

        /**
         * Fires at every 1000 ms cycle boundary of the shake animation; clearing after the run
         * makes each queued action run once.
         */
        @Override
        public void onAnimationRepeat(Animation animation) {
            if (null != pendingAction) {
                pendingAction.run();
                pendingAction = null;
            }
        }
    }

    /**
     * Ends the wobble and shows the real card under the overlay. With new content, the overlay
     * rotates 0 to 90 degrees about its top-left corner (the default pivot) and is cleared at the
     * end, when interaction and listening are restored. Without new content, the overlay
     * disappears at once and the caller restores interaction.
     */
    private void showCardAnimation(boolean contentLoaded) {
        if (null != shakeAnimation) {
            shakeAnimation.cancel();
        }
        cardView.setVisibility(View.VISIBLE);
        if (contentLoaded) {
            // Created once and reused, so the listener added here also serves startFlipAnimation,
            // which builds an identical one.
            if (null == flipAnimation) {
                flipAnimation = new RotateAnimation(0.0F, 90.0F);
                flipAnimation.setDuration(ROTATE_OUT_DURATION_MS);
                flipAnimation.setInterpolator(new AccelerateInterpolator());
                flipAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        cardImage.setImageResource(0);
                        cardImage.setVisibility(View.INVISIBLE);
                        setActivityInteractive(true);
                        if (isVisible()) {
                            DeviceShakeManager.getInstance()
                                    .addDeviceShakeListener(PoiPackCardFragment.this);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        new StringBuilder("onAnimationRepeat: startRotateAnimation").append(animation.getStartTime());
                    }
                });
            }
            cardImage.setAnimation(flipAnimation);
            flipAnimation.start();
        } else {
            cardImage.setImageResource(0);
            cardImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Plays the same flip as the content-loaded branch of showCardAnimation, but it neither
     * cancels the wobble nor shows cardView.
     */
    private void startFlipAnimation() {
        if (null == flipAnimation) {
            flipAnimation = new RotateAnimation(0.0F, 90.0F);
            flipAnimation.setDuration(ROTATE_OUT_DURATION_MS);
            flipAnimation.setInterpolator(new AccelerateInterpolator());
            flipAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    cardImage.setImageResource(0);
                    cardImage.setVisibility(View.INVISIBLE);
                    setActivityInteractive(true);
                    if (isVisible()) {
                        DeviceShakeManager.getInstance()
                                .addDeviceShakeListener(PoiPackCardFragment.this);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    new StringBuilder("onAnimationRepeat: startRotateAnimation").append(animation.getStartTime());
                }
            });
        }
        cardImage.setAnimation(flipAnimation);
        flipAnimation.start();
    }

    /**
     * Snapshots the card into the overlay and starts the wobble, like requestBasicPoiPack. It
     * skips the visibility check and does not mark a shaking state.
     */
    private void captureCardAndShake() {
        Bitmap cardBitmap = CKUtil.getViewBitmap(cardView);
        if (null != cardBitmap) {
            int radius = CKMapApplication.getContext().getResources().getDimensionPixelSize(R.dimen.activity_poi_pack_card_corner_radius);
            cardImage.setImageDrawable(new RoundedBitmapDrawable(cardBitmap, radius, 0));
            cardImage.setVisibility(View.VISIBLE);
            cardView.setVisibility(View.INVISIBLE);
            if (null == shakeAnimation) {
                shakeAnimation = new RotateAnimation(-3.0F, 3.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                shakeAnimation.setDuration(1000L);
                shakeAnimation.setRepeatCount(Animation.INFINITE);
                shakeAnimation.setRepeatMode(Animation.REVERSE);
                shakeAnimation.setInterpolator(new CycleInterpolator(3));
                shakeAnimation.setAnimationListener(animationListener);
            }
            cardImage.setAnimation(shakeAnimation);
            shakeAnimation.start();
        }
    }

    /**
     * Does nothing before any pack is shown. A detail already loaded for the same pack_id opens
     * the detail screen directly; otherwise it fetches the detail with interaction blocked, the
     * spinner shown and shaking disabled, and restores all three when the request finishes either
     * way.
     */
    private void onCardClick() {
        if (null != poiPack) {
            if (null != detailPack && detailPack.pack_id.equals(poiPack.pack_id)) {
                PoiPackDetailActivity.startActivityForResult(this, poiPack, detailPack, REQUEST_CODE_POI_PACK_DETAIL);
            } else {
                setActivityInteractive(false);
                // Called after setActivityInteractive(false) so the spinner reflects the blocked
                // state.
                updateLoadingIndicator();
                DeviceShakeManager.getInstance()
                        .removeDeviceShakeListener(this);
                NearbyPoiApi.getPoiPack(this, poiPack.pack_id, false, new ResultCallback<CKHTTPJsonResponse>() {
                    @Override
                    public void onError(Request request, Exception exception) {
                        setActivityInteractive(true);
                        updateLoadingIndicator();
                        if (isVisible()) {
                            DeviceShakeManager.getInstance()
                                    .addDeviceShakeListener(PoiPackCardFragment.this);
                        }
                        showErrorInfoHud(exception);
                    }

                    @Override
                    public void onResponse(CKHTTPJsonResponse response) {
                        setActivityInteractive(true);
                        updateLoadingIndicator();
                        if (isVisible()) {
                            DeviceShakeManager.getInstance()
                                    .addDeviceShakeListener(PoiPackCardFragment.this);
                        }
                        if (response.isRespOK()) {
                            detailPack = response.data.getObject("poi_pack", PoiPackEntity.class);
                            // A successful response without a "poi_pack" object opens nothing, and
                            // the user can tap again.
                            if (null != detailPack) {
                                PoiPackDetailActivity.startActivityForResult(PoiPackCardFragment.this, poiPack, detailPack, REQUEST_CODE_POI_PACK_DETAIL);
                            }
                        } else {
                            Toast.makeText(CKMapApplication.getContext(), response.msg, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                });
            }
        }
    }

    /**
     * The spinner is shown exactly while the activity reports it is not interactive. Activities
     * that do not implement Interactive get no spinner.
     */
    final void updateLoadingIndicator() {
        if (getActivity() instanceof Interactive) {
            progressBar.setVisibility(((Interactive) getActivity()).isInteractive() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Does nothing while poiPack is null. The wheel appears only once a pack is shown and only if
     * it holds more than one item, meaning at least one real topic besides "all".
     */
    private void updateCardContent() {
        if (null != poiPack) {
            if (View.VISIBLE != wheelContainer.getVisibility()
                    && null != topicWheelView.getItems()
                    && topicWheelView.getItems().size() > 1) {
                wheelContainer.setVisibility(View.VISIBLE);
            }
            if (View.VISIBLE == shakeTipsView.getVisibility()) {
                shakeTipsView.setVisibility(View.INVISIBLE);
            }
            if (View.VISIBLE != cardView.getVisibility()) {
                cardView.setVisibility(View.VISIBLE);
            }
            loadCoverImage(poiPack.image);
            packNameText.setText(poiPack.title);
            String displayText = getString(R.string.poi_pack_card_show_times, poiPack.offered_count);
            // Passes 5 and length minus 6 as the range to style with the highlight color and size
            // 14. These offsets assume the fixed text around the count in
            // poi_pack_card_show_times, so rewording that string moves the styled span.
            SpannableString spString = CKUtil.getSpecialString(displayText, 5, displayText.length() - 6, ContextCompat.getColor(getContext(), R.color.color_activity_poi_pack_card_show_count), 14);
            numberText.setText(spString);

            // The author row is shown only when both name and avatar are present, so a partial
            // author never appears.
            if (TextUtils.isEmpty(poiPack.author_name) || TextUtils.isEmpty(poiPack.author_img)) {
                authorNameText.setVisibility(View.INVISIBLE);
                authorAvatar.setVisibility(View.INVISIBLE);
            } else {
                authorNameText.setVisibility(View.VISIBLE);
                authorAvatar.setVisibility(View.VISIBLE);
                authorNameText.setText(poiPack.author_name);
                authorAvatar.setImageURI(poiPack.author_img);
            }
        }
    }

    /**
     * Empty URIs clear the cover and fall back to the kept default blur, if there is one, as
     * background. Other URIs load through Fresco with BlurPostprocessor, which also sets the
     * background from that image.
     */
    private void loadCoverImage(String uriStr) {
        if (TextUtils.isEmpty(uriStr)) {
            coverImage.setImageURI((String) null);
            if (null != blurredBitmap) {
                rootView.setBackground(new BitmapDrawable(this.getResources(), blurredBitmap));
            }
        } else {
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(uriStr))
                            .setPostprocessor(new BlurPostprocessor(this, uriStr))
                            .build())
                    .build();
            coverImage.setController(controller);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the card is registered, so other ids are ignored.
        switch (v.getId()) {
            case R.id.cardPoiPackCard:
                onCardClick();
                break;
        }
    }

    @Override
    public void onDeviceShaken() {
        requestBasicPoiPack();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        new StringBuilder("onActivityResult: ").append(data);
        // Keeps the detail returned by the detail screen so the next tap can open it without a
        // fetch, as long as the pack_id still matches.
        if (REQUEST_CODE_POI_PACK_DETAIL == requestCode && Activity.RESULT_OK == resultCode) {
            detailPack = (PoiPackEntity) data.getSerializableExtra("poi_pack_entity");
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Turns each loaded cover into a blurred background for the fragment's root view. It holds the
     * fragment weakly so a pending load does not keep it reachable.
     */
    private static final class BlurPostprocessor extends BasePostprocessor {
        private WeakReference<PoiPackCardFragment> fragmentRef;
        private String imageUri;

        public BlurPostprocessor(PoiPackCardFragment fragment, String imageUri) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.imageUri = imageUri;
        }

        @Override
        public void process(Bitmap bitmap) {
            PoiPackCardFragment fragment = fragmentRef.get();
            if (null != fragment && null != fragment.rootView) {
                // Downscale to a fifth before blurring, for example 1000x600 to 200x120, so the
                // radius-10 blur works on fewer pixels.
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 5, bitmap.getHeight() / 5, true);
                Bitmap blurredBitmap = CKUtil.doBlur(scaledBitmap, 10, true);
                // Only the default image's blur is stored on the fragment, where onDestroyView
                // later recycles it. Other blurs live only in the posted BackgroundSetter.
                if (DEFAULT_IMAGE_URI.equals(imageUri)) {
                    fragment.blurredBitmap = blurredBitmap;
                }
                // Posted so the background is set through the root view's message queue rather
                // than inside the postprocessor call.
                fragment.rootView.post(new BackgroundSetter(fragment.rootView, blurredBitmap));
            }
        }

        @Override
        public String getName() {
            return "blur";
        }
    }

    /**
     * Applies a blurred bitmap as a view's background. It holds the view weakly and recycles the
     * bitmap if the view has been collected; either way it drops its own reference after running.
     */
    private static final class BackgroundSetter implements Runnable {
        private WeakReference<View> viewRef;
        private Bitmap bitmap;

        private BackgroundSetter(View view, Bitmap bitmap) {
            this.viewRef = new WeakReference<View>(view);
            this.bitmap = bitmap;
        }

        @Override
        public void run() {
            View view = viewRef.get();
            if (null != view) {
                view.setBackground(new BitmapDrawable(view.getContext()
                        .getResources(), bitmap));
                this.bitmap = null;
            } else {
                bitmap.recycle();
                this.bitmap = null;
            }
        }
    }
}
