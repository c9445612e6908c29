/*
 * Handles the server's reply to a like or unlike request for a point of interest. A reply is
 * accepted when it is OK or carries code 011003 or 011004. If an accepted reply also holds like
 * data with a pid, that data is cached. The detail view is refreshed only when this request is
 * still the latest. Any other accepted reply shows the server message and sends an analytics event
 * chosen from the like flag or the code. Errors and rejected replies put the earlier likes back on
 * screen.
 */
package com.garmetro.map.activity;

import android.widget.Toast;

import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.PoiLikeEntity;
import com.garmetro.map.manager.PoiLikeManager;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.thirdPart.okhttp.callback.HttpCallback;
import com.garmetro.map.utils.CKUtil;

import okhttp3.Request;

final class MainActivity$10 extends HttpCallback<CKHTTPJsonResponse> {
    /**
     * Likes that were on screen before the request, put back on error or on a rejected reply.
     */
    final PoiLikeEntity previousLikes;
    final String ckid;
    final boolean like;
    final FeatureEntity featureEntity;
    final MainActivity activity;

    MainActivity$10(MainActivity mainActivity, Object obj, PoiLikeEntity poiLikeEntity, String str, boolean z, FeatureEntity featureEntity) {
        super(obj);
        this.activity = mainActivity;
        this.previousLikes = poiLikeEntity;
        this.ckid = str;
        this.like = z;
        this.featureEntity = featureEntity;
    }

    @Override
    public final void onError(Request request, Exception exception) {
        CKUtil.logExceptionStacktrace("ResultCallback", exception);
        showErrorInfoHud(exception);
        this.activity.poiDetailView.updatePoiLikes(this.previousLikes);
    }

    @Override
    public final void onResponse(CKHTTPJsonResponse cKHTTPJsonResponse) {
        if (cKHTTPJsonResponse.isRespOK() || cKHTTPJsonResponse.code.equals("011003") || cKHTTPJsonResponse.code.equals("011004")) {
            if (cKHTTPJsonResponse.data != null) {
                PoiLikeEntity poiLikeEntity = cKHTTPJsonResponse.data.toJavaObject(PoiLikeEntity.class);
                // A missing body, an unparsable body or one without a pid falls through to the
                // toast and analytics path below.
                if (!(poiLikeEntity == null || poiLikeEntity.pid == null)) {
                    poiLikeEntity.ckid = this.ckid;
                    // requestTag is the object given to the constructor. If lastLikeTime has moved
                    // on, the view is left alone, but the cache is still updated.
                    if (requestTag.equals(this.activity.lastLikeTime)) {
                        this.activity.poiDetailView.updatePoiLikes(poiLikeEntity);
                    }
                    PoiLikeManager.getInstance().putPoiLikeEntity(poiLikeEntity);
                    return;
                }
            }
            Toast.makeText(CKMapApplication.getContext(), cKHTTPJsonResponse.msg, 0).show();
            if (cKHTTPJsonResponse.isRespOK()) {
                Analytics.sendPoiInfoActionEvent(this.like ? "like" : "unlike");
                if (this.like) {
                    CKUtil.recordActionEvent(this.featureEntity, "like");
                }
            } else if (cKHTTPJsonResponse.code.equals("011003")) {
                Analytics.sendPoiInfoActionEvent("like");
                CKUtil.recordActionEvent(this.featureEntity, "like");
            } else if (cKHTTPJsonResponse.code.equals("011004")) {
                Analytics.sendPoiInfoActionEvent("unlike");
            }
            return;
        }
        Toast.makeText(CKMapApplication.getContext(), cKHTTPJsonResponse.msg, 0).show();
        this.activity.poiDetailView.updatePoiLikes(this.previousLikes);
    }
}
