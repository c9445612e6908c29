/*
 * Shows a panel of details for a map point, built from the poi_detail layout, and offers actions
 * on that point. update() fills the texts from a FeatureEntity and then attaches click listeners.
 * Subway stations get a reduced view that lists line names. Other points show grade, price,
 * opening hours and an optional media label. The listener objects receive this layout along with
 * the activity or entity. startWebActivity, showCancelFavoriteDialog and the favorite views are
 * package-visible.
 */
package com.garmetro.map.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.activity.WebActivity;
import com.garmetro.map.common.ApiUrls;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.manager.FavoriteManager;
import com.garmetro.map.manager.MainMapStatusManager;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.SubwayLineUtils;

public class PoiDetailsLayout extends FrameLayout {

    @SuppressWarnings("unused")
    private static final String TAG = "PoiDetailsLayout";

    private RelativeLayout checkDetailsLayout;
    private RelativeLayout searchAroundLayout;
    private RelativeLayout routesLayout;
    private RelativeLayout favoriteLayout;
    TextAwesome favoriteIcon;
    private TextView poiText;
    TextView favoriteText;
    private TextView gradePrice;
    private TextView openTime;
    private TextView checkDetailsText;
    private TextView whiteLine;
    private TextView mediaText;

    public PoiDetailsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Inflating with this as the root attaches poi_detail's children to this FrameLayout, so the
     * findViewById calls below resolve against them. The constructor runs this, so the fields are
     * set before update can use them.
     */
    private void init() {
        inflate(getContext(), R.layout.poi_detail, this);
        checkDetailsLayout = (RelativeLayout) findViewById(R.id.rl_checkdetails);
        searchAroundLayout = (RelativeLayout) findViewById(R.id.search_around_layout);
        routesLayout = (RelativeLayout) findViewById(R.id.routes_layout);
        favoriteLayout = (RelativeLayout) findViewById(R.id.favorite_layout);
        favoriteIcon = (TextAwesome) findViewById(R.id.icon_favorite);
        favoriteText = (TextView) findViewById(R.id.tv_favorite);
        poiText = (TextView) findViewById(R.id.poi_text);
        gradePrice = (TextView) findViewById(R.id.grade_price);
        openTime = (TextView) findViewById(R.id.open_time);
        checkDetailsText = (TextView) findViewById(R.id.tv_checkdetails);
        mediaText = (TextView) findViewById(R.id.tv_media);
        whiteLine = (TextView) findViewById(R.id.whiteline);
    }

    /**
     * A null entity is ignored, and the views keep whatever the previous entity left. On each call
     * the texts are refilled and then every listener is replaced with one bound to the new entity.
     */
    public void update(Activity activity, FeatureEntity entity) {
        if (entity != null) {
            updateView(entity);
            updateAction(activity, entity);
        }
    }

    private void updateView(FeatureEntity entity) {
        // The star icon and button label follow FavoriteManager's current state, so calling update
        // again after a favorite change refreshes them.
        boolean isFavorite = FavoriteManager.getInstance().isFavorite(entity);
        favoriteIcon.setText(isFavorite ? R.string.fa_star : R.string.fa_star_o);
        favoriteText.setText(isFavorite ? "取消收藏" : "收藏");
        // The type must be non-null, and for stations the description must be non-null too.
        // Otherwise equals or split throws.
        if (entity.properties.type.equals("subway_station")) {
            checkDetailsLayout.setVisibility(View.GONE);
            openTime.setVisibility(View.GONE);
            // The local title wins whenever it is non-empty, and title is the fallback.
            poiText.setText(CKUtil.isStringNullOrEmpty(entity.properties.title_local) ?
                    entity.properties.title : entity.properties.title_local);
            // split takes a regex, so the bar is escaped. "1|2" gives two entries, each mapped to
            // a name by SubwayLineUtils and then joined with a full-width comma.
            String[] description = entity.properties.description.split("\\|");
            for (int i = 0; i < description.length; i++) {
                description[i] = SubwayLineUtils.getInstance().getSubwayNameByLine(description[i]);
            }
            String subwayText = TextUtils.join("，", description);
            gradePrice.setText(subwayText);
        } else {
            // The layout is reused across entities, so views hidden by an earlier subway-station
            // update are made visible again here.
            checkDetailsLayout.setVisibility(View.VISIBLE);
            checkDetailsText.setVisibility(View.VISIBLE);
            whiteLine.setVisibility(View.VISIBLE);
            // Video takes priority over audio. With neither, the media label and its divider
            // whiteLine are both hidden.
            if (entity.hasVideo()) {
                mediaText.setText("视频");
                mediaText.setVisibility(View.VISIBLE);
            } else if (entity.hasAudio()) {
                mediaText.setText("讲解");
                mediaText.setVisibility(View.VISIBLE);
            } else {
                mediaText.setVisibility(View.GONE);
                whiteLine.setVisibility(View.GONE);
            }
            openTime.setVisibility(View.VISIBLE);
            poiText.setText(CKUtil.isStringNullOrEmpty(entity.properties.title_local) ? entity.properties.title : entity.properties.title_local);
            // The placeholder appears only when all three fields are empty. Otherwise each field
            // is handled on its own below, and a missing grade is left out, price shown alone.
            if (CKUtil.isStringNullOrEmpty(entity.properties.price) && CKUtil.isStringNullOrEmpty(entity.properties.grade) && CKUtil.isStringNullOrEmpty(entity.properties.open_hour)) {
                gradePrice.setText("暂无信息");
                openTime.setText("");
            } else {
                // Grade "4.5" with price "50" gives "4.5分 | 50", with "4.5分 " coloured by getText.
                // With no grade the price is shown alone, uncoloured, or the no-price placeholder
                // if the price is also empty.
                if (CKUtil.isStringNullOrEmpty(entity.properties.grade)) {
                    gradePrice.setText(CKUtil.isStringNullOrEmpty(entity.properties.price) ? "暂无价格" : entity.properties.price);
                } else if (CKUtil.isStringNullOrEmpty(entity.properties.price)) {
                    gradePrice.setText(getText(entity.properties.grade + "分 | " + "暂无价格"));
                } else {
                    gradePrice.setText(getText(entity.properties.grade + "分 | " + entity.properties.price));
                }
                // Clearing rather than hiding keeps the row in place and drops hours left over
                // from a previous entity.
                if (CKUtil.isStringNullOrEmpty(entity.properties.open_hour)) {
                    openTime.setText("");
                } else {
                    openTime.setText("开放时间：" + entity.properties.open_hour);
                }
            }
        }
    }

    /**
     * Search-around, routes and favorite listeners are set for every entity. The check-details
     * target depends on whether the point has media. mediaText only gets a listener when video or
     * audio exists, which matches when updateView makes it visible.
     */
    private void updateAction(Activity activity, FeatureEntity entity) {
        searchAroundLayout.setOnClickListener(new SearchAroundClickListener(this, activity, entity));
        routesLayout.setOnClickListener(new RoutesClickListener(this, activity, entity));
        favoriteLayout.setOnClickListener(new FavoriteClickListener(this, entity));
        if (!entity.properties.type.equals("subway_station")) {
            if (entity.hasVideo() || entity.hasAudio()) {
                checkDetailsText.setOnClickListener(new CheckDetailsMediaClickListener(this, activity, entity));
                mediaText.setOnClickListener(new MediaClickListener(this, entity, activity));
            } else {
                checkDetailsText.setOnClickListener(new CheckDetailsClickListener(this, activity, entity));
            }
        }
    }

    /**
     * The URL combines the entity id with the area code and city code of the current map-mode
     * city. If ApiUrls returns null or "", TextUtils.isEmpty blocks the launch and nothing
     * happens.
     */
    final void startWebActivity(Activity activity, FeatureEntity entity) {
        Intent intent = new Intent(activity, WebActivity.class);
        String areaCode = MainMapStatusManager.getMapModeCityEntity().areacode;
        String cityCode = MainMapStatusManager.getMapModeCityCode();
        String webUrl = ApiUrls.getViewPoiDetailUrl(entity.properties.id, areaCode, cityCode);
        if (!TextUtils.isEmpty(webUrl)) {
            intent.putExtra("url", webUrl);
            activity.startActivity(intent);
        }
    }

    /**
     * The dialog asks for confirmation before removing a favorite. Both button listeners receive
     * this layout, and the positive one also receives the entity.
     */
    final void showCancelFavoriteDialog(final FeatureEntity entity) {
        new AlertDialog
                .Builder(getContext(), R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("您确定要取消收藏?")
                .setPositiveButton("确定", new ConfirmFavoriteClickListener(this, entity))
                .setNegativeButton("取消", new CancelFavoriteClickListener(this))
                .create().show();
    }

    // Colors the part before the first "|" (the grade)
    private Spannable getText(String text) {
        Spannable span = new SpannableString(text);
        String[] parts = text.split("\\|");
        // "4.5分 | 50" splits into "4.5分 " and " 50", so characters 0 to 5 get the opaque ARGB
        // colour. EXCLUSIVE_EXCLUSIVE means text inserted at either edge would not take the
        // colour.
        int length = parts[0].length();
        span.setSpan(new ForegroundColorSpan(0xffffb90f), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }
}
