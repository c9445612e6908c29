/*
 * Shows the state of a route request as an icon, a tip and sometimes a solution line, chosen by
 * RouteCacheManager.Status. refreshStatus first makes the view visible, fills the three texts for
 * the given status, and hides the whole view on SUCCESS. The status passed in is kept, so
 * getStatus returns the most recent one, starting as LOADING.
 */
package com.garmetro.map.view.route;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.manager.RouteCacheManager;
import com.garmetro.map.utils.CKUtil;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class RouteLoadingView extends FrameLayout {

    private TextView tipsText;
    private TextView iconText;
    private TextView solutionText;
    private RouteCacheManager.Status status = RouteCacheManager.Status.LOADING;

    public RouteLoadingView(Context context) {
        this(context, null);
    }

    public RouteLoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RouteLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.view_route_loading, this);
        tipsText = findViewById(R.id.textTips);
        iconText = findViewById(R.id.awesomeIcon);
        solutionText = findViewById(R.id.textSolution);
    }

    /**
     * from and to are read only for FAIL_TOO_CLOSE, and type only for the statuses that show a
     * solution or name a travel mode.
     */
    public void refreshStatus(RouteCacheManager.RouteType type, RouteCacheManager.Status status, LatLng from, LatLng to) {
        this.status = status;
        // Visibility is reset first so any state except SUCCESS, which sets GONE right after,
        // shows up again after a previous SUCCESS hid the view.
        setVisibility(VISIBLE);
        switch (status) {
            case SUCCESS:
                setVisibility(GONE);
                break;
            case LOADING:
                iconText.setText(R.string.fa_ck_logo);
                tipsText.setText(R.string.activity_route_loading);
                solutionText.setVisibility(GONE);
                break;
            case ERROR:
                iconText.setText(R.string.fa_custom_unknown);
                Spanned spanned = Html.fromHtml(getResources().getString(R.string.activity_route_loading_error));
                tipsText.setText(spanned);
                solutionText.setVisibility(GONE);
                break;
            case ERROR_NO_NETWORK:
                iconText.setText(R.string.fa_custom_without_wifi);
                Spanned noNetworkTips = Html.fromHtml(getResources().getString(R.string.activity_route_loading_error_no_network));
                tipsText.setText(noNetworkTips);
                solutionText.setVisibility(GONE);
                break;
            case FAIL_TOO_CLOSE:
                // The distance stays 0 when either endpoint is null, so the message still formats.
                int distanceInMeter = 0;
                if (from != null && to != null) {
                    distanceInMeter = CKUtil.getDistanceInMeter(from, to);
                }
                iconText.setText(R.string.fa_custom_get_lost);
                tipsText.setText(getResources().getString(R.string.activity_route_loading_fail_too_close, String.valueOf(distanceInMeter)));
                solutionText.setVisibility(GONE);
                break;
            case FAIL_TOO_FAR:
                iconText.setText(R.string.fa_custom_get_lost);
                tipsText.setText(R.string.activity_route_loading_fail_too_far);
                refreshSolutionMarginTop(type);
                solutionText.setText(type == RouteCacheManager.RouteType.Transit ? R.string.activity_route_loading_fail_too_far_transit_solution : R.string.activity_route_loading_fail_too_far_solution);
                solutionText.setVisibility(VISIBLE);
                break;
            case FAIL_TRY_OTHER_MODES:
                iconText.setText(R.string.fa_custom_lose_path);
                // A null route type puts an empty string in the message.
                tipsText.setText(getResources().getString(R.string.activity_route_loading_fail_try_other, type == null ? "" : type.getLocalizedName()));
                refreshSolutionMarginTop(type);
                solutionText.setText(R.string.activity_route_loading_fail_try_other_solution);
                solutionText.setVisibility(VISIBLE);
                break;
            case UNSUPPORTED_COUNTRY:
                iconText.setText(R.string.fa_custom_lose_path);
                tipsText.setText(R.string.activity_route_loading_fail_unSupport_country);
                solutionText.setVisibility(GONE);
                break;
            // Any other status gets the unknown-error text and a solution line.
            default:
                iconText.setText(R.string.fa_custom_lose_path);
                tipsText.setText(R.string.activity_route_loading_fail_unKnown_error);
                refreshSolutionMarginTop(type);
                solutionText.setText(R.string.activity_route_loading_fail_unKnown_error_solution);
                solutionText.setVisibility(VISIBLE);
        }
    }

    /**
     * Transit puts 20 above the solution text and other types 10; a null type leaves the current
     * margin unchanged. The cast assumes the text sits inside a LinearLayout.
     */
    private void refreshSolutionMarginTop(RouteCacheManager.RouteType type) {
        if (type == null) {
            return;
        }
        int top = type == RouteCacheManager.RouteType.Transit ? CKUtil.dip2px(20) : CKUtil.dip2px(10);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) solutionText.getLayoutParams();
        params.setMargins(0, top, 0, 0);
        solutionText.setLayoutParams(params);
    }

    public RouteCacheManager.Status getStatus() {
        return status;
    }
}
