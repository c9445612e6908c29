/*
 * Shows one POI pack handed over in the intent: header image, title, description, author, tags,
 * share count, a POI list, and close, favorite and share buttons. Creation reads both pack
 * entities from the intent, binds and fills the views, then attaches listeners, because the
 * adapter only exists after filling. Touches on header parts and list items all feed one
 * GestureDetector, and a confirmed single tap opens a page for the view touched last. Favorites
 * are local records keyed by pack id; a direct close returns the pack entity, with its updated
 * share count, as the result.
 */
package com.garmetro.map.activity;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmetro.map.R;
import com.garmetro.map.adapter.PoiPackAdapter;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.PoiPacks.BasicPoiPackEntity;
import com.garmetro.map.entity.PoiPacks.PoiPackEntity;
import com.garmetro.map.entity.PoiPacks.PoiPackItemEntity;
import com.garmetro.map.manager.ShareAvailability;
import com.garmetro.map.manager.data.RecordManager;
import com.garmetro.map.network.BaseRequest;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.view.CustomScrollView;
import com.garmetro.map.view.NoScrollListView;
import com.garmetro.map.view.SmallBang;
import com.garmetro.map.view.TextAwesome;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;

public class PoiPackDetailActivity extends BaseStatelessActivity implements View.OnTouchListener, PoiPackAdapter.OnTouchItemListener, EventObserver {
    private static final String TAG = "PoiPackDetailActivity";
    /**
     * Intent extra key for the full pack entity, and also the result extra key under which
     * handleBack returns it.
     */
    public static final String POI_PACK_ENTITY_KEY = "poi_pack_entity";
    private static final String SP_NAME = "poiPackSP";
    /**
     * Set to true the first time back handling shows the favorite hint, so the hint is shown at
     * most once while this preference file keeps the flag.
     */
    private static final String KEY_HAD_SHOWN_ADD_FAVORITE_HINT_DIALOG = "hadShownAddFavoriteHintDialog";
    private static final String BASIC_POI_PACK_ENTITY_KEY = "basic_poi_pack_entity";

    CustomScrollView                    scrollView;
    private SimpleDraweeView            introduceImage;                 //介绍图片
    private RelativeLayout              playIconLayout;                 //播放图标窗口
    private RelativeLayout              introduceTextLayout;            //介绍详情窗口
    private NoScrollListView            poiListView;                    //Poi列表
    private PoiPackAdapter              adapter;
    /**
     * Full pack read from the intent in onInternalCreate; the share listeners raise its
     * shared_count in place, and handleBack returns it.
     */
    PoiPackEntity                       entity;
    /**
     * Lighter pack record from the intent; this is what gets stored as a favorite and whose
     * pack_id is used for removal and the back check.
     */
    BasicPoiPackEntity                  basicEntity;
    private RelativeLayout              closeLayout;
    private RelativeLayout              addFavoriteLayout;
    private TextAwesome                 addFavoriteIcon;
    private RelativeLayout              sharePackLayout;
    private RelativeLayout              poiListTitleLayout;
    private TextView                    readDetailsView;
    private TextView                    titleView;                      //标题
    private TextView                    descriptionView;                //描述
    private SimpleDraweeView            authorHeadImage;                //作者头像
    private RelativeLayout              authorInfoLayout;               //作者信息窗口
    private TextView                    authorNameView;
    LinearLayout                        tagContainer;
    TextView                            sharedCountView;
    private GestureDetector             gestureDetector;
    /**
     * View that received the latest touch; the gesture listener compares it by identity to pick
     * the action, then clears it.
     */
    private View                        touchedView;
    /**
     * Adapter position of the last touched list row, or -1 when none is pending.
     */
    private int                         touchedIndex = -1;
    /**
     * Row view last reported by the adapter, so a tap on a row can be told apart from taps on the
     * header views.
     */
    private View                        touchedItemView;
    /**
     * One listener shared by all touch targets; onSingleTapConfirmed fires only once the detector
     * has ruled out a double tap, and it acts on the recorded view.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (touchedView != null) {
                if (touchedView == introduceImage) {
                    // 没有视频地址时直接返回，不清除触摸状态
                    if (entity == null || TextUtils.isEmpty(entity.video_url)) {
                        return true;
                    }
                    CKWebActivity.startGeneralActivity(PoiPackDetailActivity.this, entity.video_url, false, null);
                } else if (touchedView == readDetailsView || touchedView == introduceTextLayout
                        || touchedView == authorInfoLayout) {
                    // The guide link is optional; without one these taps do nothing, but the touch
                    // state below is still cleared.
                    if (!TextUtils.isEmpty(entity.guide_url)) {
                        CKWebActivity.startGeneralActivity(PoiPackDetailActivity.this, entity.guide_url, false, null);
                    }
                } else if (touchedView == touchedItemView) {
                    // Guards against a stale index; the adapter was built from entity.pois in
                    // fillViews, so the same index addresses that list.
                    if (touchedIndex >= 0 && touchedIndex < adapter.getCount()) {
                        FeatureEntity poi = entity.pois.get(touchedIndex).poi;
                        // Priority: video for play-type POIs, then audio for audio-type ones, then
                        // a detail page; a POI with none of these only gets a toast.
                        if (poi.isPlayType() && poi.hasVideo()) {
                            PoiWebActivity.startActivity(PoiPackDetailActivity.this, poi, "poi_web_type_video");
                        } else if (poi.isAudioType() && poi.hasAudio()) {
                            PoiWebActivity.startActivity(PoiPackDetailActivity.this, poi, "poi_web_type_audio");
                        } else if (poi.hasDetail()) {
                            PoiWebActivity.startActivity(PoiPackDetailActivity.this, poi, "poi_web_type_detail");
                        } else {
                            Toast.makeText(PoiPackDetailActivity.this, R.string.poi_pack_no_web_info, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                // Reset so a later tap with no fresh touch record does nothing.
                touchedView = null;
                touchedIndex = -1;
            }
            return true;
        }
    };
    private SharedPreferences sharedPreferences;
    /**
     * Burst effect for the favorite icon, attached to the window on first use in
     * updateFavoriteIcon.
     */
    private SmallBang smallBang;
    /**
     * Decoded header image set by BitmapPostprocessor; it stays null until the image loads, and
     * the share listeners pass it along as is.
     */
    Bitmap bitmap;

    /**
     * Both launchers put the same two serializable extras, which onInternalCreate reads back by
     * the same keys.
     */
    public static void startActivity(Activity activity, @NonNull BasicPoiPackEntity basicEntity, @NonNull PoiPackEntity poiPackEntity) {
        Intent it = new Intent(activity, PoiPackDetailActivity.class);
        it.putExtra(BASIC_POI_PACK_ENTITY_KEY, basicEntity);
        it.putExtra(POI_PACK_ENTITY_KEY, poiPackEntity);
        activity.startActivity(it);
    }

    /**
     * Use this variant when the fragment needs the RESULT_OK intent from handleBack, which carries
     * the pack entity under POI_PACK_ENTITY_KEY.
     */
    public static void startActivityForResult(Fragment fragment,
                                              @NonNull BasicPoiPackEntity basicEntity,
                                              @NonNull PoiPackEntity poiPackEntity,
                                              int requestCode) {
        Intent it = new Intent(fragment.getActivity(), PoiPackDetailActivity.class);
        it.putExtra(BASIC_POI_PACK_ENTITY_KEY, basicEntity);
        it.putExtra(POI_PACK_ENTITY_KEY, poiPackEntity);
        fragment.startActivityForResult(it, requestCode);
    }

    @Override
    protected void onInternalCreate(Bundle savedInstanceState) {
        prepareWindow();
        setContentView(R.layout.activity_poi_pack);
        View decor = getWindow().getDecorView();
        // Lays content out as if the status bar were hidden, so the page can draw behind it.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        this.gestureDetector = new GestureDetector(this, this.gestureListener);

        this.sharedPreferences = this.getSharedPreferences(SP_NAME, MODE_PRIVATE);
        // Entities must be read before bindViews, which immediately uses entity.pack_id and fills
        // the views from entity.
        this.basicEntity = (BasicPoiPackEntity) getIntent().getSerializableExtra(BASIC_POI_PACK_ENTITY_KEY);
        this.entity = (PoiPackEntity) getIntent().getSerializableExtra(POI_PACK_ENTITY_KEY);
        this.bindViews();
        // Must follow bindViews, because fillViews creates the adapter that receives the item
        // touch listener here.
        this.bindListeners();

        // Unregistered under the same event name in onInternalDestroy.
        EventPublisher.addObserver(this, "AppConfigChanged");
    }

    /**
     * Builds the list adapter and the header image request, then sets texts and visibility from
     * the pack: the POI list title is hidden for an empty list, the play icon needs a video_url,
     * read-details needs a guide_url, the author block needs both image and name, and the
     * description is shown only when non-empty.
     */
    private void fillViews(PoiPackEntity newEntity) {
        ArrayList<PoiPackItemEntity> pois = newEntity.pois;
        this.adapter = new PoiPackAdapter(pois);
        this.poiListView.setAdapter(this.adapter);
        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
        ImageRequestBuilder imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(newEntity.image));
        // Captures the decoded bitmap into the bitmap field for later sharing.
        BasePostprocessor postprocessor = new BitmapPostprocessor(this);
        ImageRequest build = imageRequestBuilder.setPostprocessor(postprocessor).build();
        AbstractDraweeController draweeController = controllerBuilder.setImageRequest(build).build();
        this.introduceImage.setController(draweeController);
        this.titleView.setText(newEntity.title);
        this.descriptionView.setText(newEntity.desc);
        // The same rule is applied again whenever an AppConfigChanged event arrives.
        this.sharePackLayout.setVisibility(ShareAvailability.canSharePoiPack() ? View.VISIBLE : View.GONE);
        this.sharedCountView.setText(getString(R.string.poi_pack_share_count, newEntity.shared_count));
        this.poiListTitleLayout.setVisibility(pois.size() == 0 ? View.GONE : View.VISIBLE);
        this.playIconLayout.setVisibility(TextUtils.isEmpty(newEntity.video_url) ? View.GONE : View.VISIBLE);
        this.readDetailsView.setVisibility(TextUtils.isEmpty(newEntity.guide_url) ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(newEntity.author_img) && !TextUtils.isEmpty(newEntity.author_name)) {
            this.authorInfoLayout.setVisibility(View.VISIBLE);
            this.authorHeadImage.setImageURI(newEntity.author_img);
            this.authorNameView.setText(newEntity.author_name);
        } else {
            this.authorInfoLayout.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(newEntity.desc)) {
            this.descriptionView.setVisibility(View.VISIBLE);
            this.descriptionView.setText(newEntity.desc);
        } else {
            this.descriptionView.setVisibility(View.GONE);
        }
    }

    @Override
    protected final void onInternalDestroy() {
        // Releases the image reference, stops config events, detaches all listeners and asks
        // BaseRequest to cancel requests for this activity.
        bitmap = null;
        EventPublisher.removeObserver(this, "AppConfigChanged");
        unbindListeners();
        BaseRequest.cancelRequests(this);
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same favorite-hint logic as the close button.
        handleBack();
    }

    private void bindViews() {
        scrollView = (CustomScrollView) findViewById(R.id.poi_pack_scroll_view);
        this.introduceTextLayout = (RelativeLayout) findViewById(R.id.poi_pack_introduce_text);
        this.poiListView = (NoScrollListView) findViewById(R.id.poi_pack_list_view);
        this.sharedCountView = (TextView) findViewById(R.id.shared_count);
        this.closeLayout = (RelativeLayout) findViewById(R.id.close_poi_pack);
        this.addFavoriteLayout = (RelativeLayout) findViewById(R.id.add_favorite);
        this.addFavoriteIcon = (TextAwesome) findViewById(R.id.add_favorite_icon);
        this.sharePackLayout = (RelativeLayout) findViewById(R.id.rl_share_poi_pack);
        this.introduceImage = (SimpleDraweeView) findViewById(R.id.poi_pack_introduce_image);
        this.playIconLayout = (RelativeLayout) findViewById(R.id.rl_play_icon);
        this.readDetailsView = (TextView) findViewById(R.id.read_details);
        this.titleView = (TextView) findViewById(R.id.poi_pack_title);
        this.descriptionView = (TextView) findViewById(R.id.poi_pack_description);
        this.authorHeadImage = (SimpleDraweeView) findViewById(R.id.author_head_image);
        this.authorInfoLayout = (RelativeLayout) findViewById(R.id.author_info);
        this.authorNameView = (TextView) findViewById(R.id.author_name);
        this.poiListTitleLayout = (RelativeLayout) findViewById(R.id.rl_poi_pack_list_title);
        this.tagContainer = (LinearLayout) findViewById(R.id.tag_container);
        // Needs entity already set; the icon starts without animation.
        updateFavoriteIcon(this.entity.pack_id, false);
        this.fillViews(this.entity);
        // Tags are added only after layout, since addTagViews needs the container's width.
        this.observeTagContainerLayout();
    }

    private void observeTagContainerLayout() {
        tagContainer.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(this));
    }

    /**
     * Wires the header views and list rows to the shared touch routing and the three buttons to
     * their click listeners; unbindListeners clears the same set.
     */
    private void bindListeners() {
        //init listener
        this.introduceImage.setOnTouchListener(this);
        this.readDetailsView.setOnTouchListener(this);
        this.introduceTextLayout.setOnTouchListener(this);
        this.authorInfoLayout.setOnTouchListener(this);
        this.adapter.setOnTouchItemListener(this);
        this.closeLayout.setOnClickListener(new CloseClickListener(this));
        this.addFavoriteLayout.setOnClickListener(new FavoriteClickListener(this));
        this.sharePackLayout.setOnClickListener(new ShareClickListener(this));
    }

    private void unbindListeners() {
        this.introduceImage.setOnTouchListener(null);
        this.readDetailsView.setOnTouchListener(null);
        this.introduceTextLayout.setOnTouchListener(null);
        this.authorInfoLayout.setOnTouchListener(null);
        this.adapter.setOnTouchItemListener(null);
        this.scrollView.setCustomScrollViewListener(null);
        this.closeLayout.setOnClickListener(null);
        this.addFavoriteLayout.setOnClickListener(null);
        this.sharePackLayout.setOnClickListener(null);
    }

    /**
     * Opens guide_url in CKWebActivity only when it is non-empty, the same check the tap handler
     * makes inline.
     */
    private void openGuideUrl() {
        if (!TextUtils.isEmpty(entity.guide_url)) {
            CKWebActivity.startGeneralActivity(PoiPackDetailActivity.this, entity.guide_url, false, null);
        }
    }

    /**
     * Stores the record locally and shows a toast; callers decide whether to notify the server.
     */
    void addFavorite(BasicPoiPackEntity basicPoiPackEntity) {
        RecordManager.poiPackFavoriteRecordManager().add(basicPoiPackEntity);
        Toast.makeText(getApplicationContext(), R.string.poi_pack_add_favorite, Toast.LENGTH_SHORT).show();
    }

    /**
     * Looks up the stored record by basicEntity.pack_id and removes that instance from the
     * favorite records.
     */
    void removeFavorite() {
        RecordManager.poiPackFavoriteRecordManager().remove(findFavoriteRecord(basicEntity.pack_id));
        Toast.makeText(getApplicationContext(), R.string.poi_pack_cancel_favorite, Toast.LENGTH_SHORT).show();
    }

    /**
     * Appends tags left to right until their summed natural widths reach the container width, then
     * stops, so the tag that would overflow and all after it are dropped. Example: container 300
     * px, tags 120, 100 and 90 px give running totals 120, 220, 310; the third reaches 300, so two
     * tags are shown. Does nothing while the container width is still 0.
     */
    void addTagViews() {
        if (entity != null && entity.tags != null && entity.tags.size() != 0 && tagContainer.getWidth() != 0) {
            int totalWidth = 0;
            for (int i = 0; i < entity.tags.size(); i++) {
                TextView tagView = (TextView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.tag_text_view, null);
                tagView.setText(entity.tags.get(i));
                // A 0 spec is UNSPECIFIED, so the detached tag reports its natural width.
                tagView.measure(0, 0);       //must call measure!
                totalWidth += tagView.getMeasuredWidth();
                if (totalWidth >= tagContainer.getWidth()) {
                    return;
                }
                tagContainer.addView(tagView);
            }
        }
    }

    /**
     * If the hint has been shown before or the pack is already a favorite, returns RESULT_OK with
     * the entity and finishes; otherwise marks the hint as shown and asks whether to favorite
     * before closing.
     */
    final void handleBack() {
        // condition whether show dialog
        if (sharedPreferences.getBoolean(KEY_HAD_SHOWN_ADD_FAVORITE_HINT_DIALOG, false) || isFavorite(basicEntity.pack_id)) {
            Intent it = new Intent();
            it.putExtra(POI_PACK_ENTITY_KEY, this.entity);
            setResult(Activity.RESULT_OK, it);
            new StringBuilder("finish: ").append(this.entity.shared_count);
            finish();
        } else {
            // Written before the dialog appears, so the hint never shows twice from this
            // preference file.
            sharedPreferences.edit().putBoolean(KEY_HAD_SHOWN_ADD_FAVORITE_HINT_DIALOG, true).apply();
            showFavoriteHintDialog();
        }
    }

    /**
     * Non-cancelable dialog, so the user must pick one of its two buttons, and both of them finish
     * the activity.
     */
    private void showFavoriteHintDialog() {
        TextView tv = new TextView(this);
        tv.setText(R.string.poi_pack_add_favorite_hint);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        tv.setGravity(Gravity.CENTER);
        // Padding is in raw pixels, unlike the 18 dip text size.
        tv.setPadding(10, 40, 10, 40);
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.Theme_DeviceDefault_Dialog_Alert)
            .setCancelable(false)
            .setView(tv)
            .setPositiveButton(R.string.poi_pack_dialog_favorite_and_close, new FavoriteAndCloseListener(this))
            .setNegativeButton(R.string.poi_pack_dialog_close_directly, new CloseDirectlyListener(this)).create();
        CKUtil.showAlertDialog(alertDialog);
    }

    /**
     * Shows a filled star in the favorite color or a white outline star, depending on whether a
     * record exists for packId; withAnimation adds a burst for a favorite and a pop-in scale
     * otherwise.
     */
    final void updateFavoriteIcon(String packId, boolean withAnimation) {
        if (isFavorite(packId)) {
            int colorValue = ContextCompat.getColor(this, R.color.color_view_poi_detail_button_icon_favorite);
            this.addFavoriteIcon.setText(R.string.fa_star);
            this.addFavoriteIcon.setTextColor(colorValue);
            if (withAnimation) {
                if (smallBang == null) {
                    // Created once and reused for later toggles.
                    smallBang = SmallBang.attach2Window(this);
                }
                smallBang.setColor(colorValue);
                smallBang.bang(this.addFavoriteIcon);
            }
        } else {
            this.addFavoriteIcon.setText(R.string.fa_star_o);
            this.addFavoriteIcon.setTextColor(Color.WHITE);
            if (withAnimation) {
                // Starts shrunk to 10% and grows back over 500 ms.
                this.addFavoriteIcon.setScaleX(0.1f);
                this.addFavoriteIcon.setScaleY(0.1f);
                ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f).setDuration(500);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // The animated fraction is already interpolated, so the overshoot pushes
                        // it past 1 near the end and the icon briefly exceeds full size. Example:
                        // a fraction of 0.5 gives scale 0.1 + 0.45 = 0.55.
                        float animatedValue = animation.getAnimatedFraction();
                        PoiPackDetailActivity.this.addFavoriteIcon.setScaleX(0.1f + animatedValue * 0.9f);
                        PoiPackDetailActivity.this.addFavoriteIcon.setScaleY(0.1f + animatedValue * 0.9f);
                    }
                });
                valueAnimator.setInterpolator(new OvershootInterpolator(2));
                valueAnimator.start();
            }
        }
    }

    /**
     * Linear scan over all favorite records; returns the first one with an equal pack_id, or null
     * when none matches.
     */
    static BasicPoiPackEntity findFavoriteRecord(String packId) {
        for (BasicPoiPackEntity record : RecordManager.poiPackFavoriteRecordManager().getAllRecords()) {
            if (record.pack_id.equals(packId)) {
                return record;
            }
        }
        return null;
    }

    /**
     * True exactly when a record with this pack id exists.
     */
    static boolean isFavorite(String packId) {
        return findFavoriteRecord(packId) != null;
    }

    /**
     * Same priority order as the inline row-tap branch: video, then audio, then detail, else a
     * toast.
     */
    private void openPoiWebPage(FeatureEntity poi) {
        if (poi.isPlayType() && poi.hasVideo()) {
            PoiWebActivity.startActivity(PoiPackDetailActivity.this, poi, "poi_web_type_video");
        } else if (poi.isAudioType() && poi.hasAudio()) {
            PoiWebActivity.startActivity(PoiPackDetailActivity.this, poi, "poi_web_type_audio");
        } else if (poi.hasDetail()) {
            PoiWebActivity.startActivity(PoiPackDetailActivity.this, poi, "poi_web_type_detail");
        } else {
            Toast.makeText(PoiPackDetailActivity.this, R.string.poi_pack_no_web_info, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onObserverEvent(String eventName, Object obj) {
        // Only this event is handled; it refreshes share-button visibility with the same rule as
        // fillViews.
        if (eventName.equals("AppConfigChanged")) {
            this.sharePackLayout.setVisibility(ShareAvailability.canSharePoiPack() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Recorded before forwarding, so the tap callback, which may fire after the gesture ends,
        // knows which view started it; returning true consumes every event on these views.
        touchedView = v;
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Called by the adapter for row touches; stores the row's position and view, marks it as the
     * touched view and feeds the same gesture detector.
     */
    @Override
    public void onTouchItem(View v, MotionEvent event, int index) {
        new StringBuilder("onTouchItem: ").append(index).append(":").append(v);
        touchedIndex = index;
        touchedItemView = v;
        touchedView = v;
        gestureDetector.onTouchEvent(event);
    }
}
