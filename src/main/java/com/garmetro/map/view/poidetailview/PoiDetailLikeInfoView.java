/*
 * Shows up to three liker avatars and a like-count label for a place. updateLinearLikeContainer
 * shows one avatar per liker up to three, uses a fixed local image for slots without user data,
 * and writes a count label with the number highlighted through CKUtil. reset hides the avatars and
 * shows a loading message for use while the like data is fetched.
 */
package com.garmetro.map.view.poidetailview;

import android.content.Context;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.PoiLikeEntity;
import com.garmetro.map.manager.WechatUserInfo;
import com.garmetro.map.utils.CKUtil;
import com.facebook.drawee.view.SimpleDraweeView;

public class PoiDetailLikeInfoView extends LinearLayout {

    private LinearLayout likeContainer;
    /**
     * The array length of three bounds the avatar loop and decides when the label gets the 等
     * prefix.
     */
    private SimpleDraweeView[] likeAvatarViews = new SimpleDraweeView[3];
    private TextView likeInfoText;

    public PoiDetailLikeInfoView(Context context) {
        this(context, null);
    }

    public PoiDetailLikeInfoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PoiDetailLikeInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(getContext(), R.layout.view_poi_detail_like_info, this);

        likeAvatarViews[0] = (SimpleDraweeView) findViewById(R.id.draweeLikeOne);
        likeAvatarViews[1] = (SimpleDraweeView) findViewById(R.id.draweeLikeTwo);
        likeAvatarViews[2] = (SimpleDraweeView) findViewById(R.id.draweeLikeThree);
        likeInfoText = (TextView) findViewById(R.id.textLikeInfo);
    }

    public void updateLinearLikeContainer(PoiLikeEntity poiLikeEntity) {
        // A count of zero or less takes the no-like branch below.
        if(poiLikeEntity.count > 0) {
            // For example, a count of 5 shows 3 avatars; a count of 2 shows 2 and hides the third.
            int numShouldBeVisible = Math.min(likeAvatarViews.length, poiLikeEntity.count);
            for(int i = 0; i < likeAvatarViews.length; i++) {
                if(i < numShouldBeVisible) {
                    // The count can exceed the users list, so slots beyond it get a fixed local
                    // resource image instead of a user avatar.
                    if(i < poiLikeEntity.users.size()) {
                        // Requests a head image sized to the drawee's pixel dimension.
                        int headImgSize = getContext().getResources().getDimensionPixelSize(R.dimen.view_poi_detail_like_drawee_size);
                        likeAvatarViews[i].setImageURI(WechatUserInfo.getHeadImgUrl(poiLikeEntity.users.get(i).ckheadimgurl, headImgSize));
                    } else {
                        likeAvatarViews[i].setImageURI("res:///2131230903");
                    }

                    likeAvatarViews[i].setVisibility(VISIBLE);
                } else {
                    likeAvatarViews[i].setVisibility(GONE);
                }
            }

            if(likeAvatarViews.length < poiLikeEntity.count) {
                // For count 12 the text is 等12人赞, and the range passed is 1 to 3, covering the
                // digits after the one-character prefix.
                SpannableString specialString = CKUtil.getSpecialString("等" + poiLikeEntity.count + "人赞", 1, String.valueOf(poiLikeEntity.count).length() + 1
                        , getContext().getResources().getColor(R.color.color_text_rank), 16);
                likeInfoText.setText(specialString);
            } else{
                // For count 3 the text is 3人赞, and the range passed is 0 to 1, covering the
                // digits.
                SpannableString specialString = CKUtil.getSpecialString(poiLikeEntity.count + "人赞", 0, String.valueOf(poiLikeEntity.count).length()
                        , getContext().getResources().getColor(R.color.color_text_rank), 16);
                likeInfoText.setText(specialString);
            }

        } else {
            // 无人点赞
            for(int i = 0; i < likeAvatarViews.length; i++) {
                likeAvatarViews[i].setVisibility(GONE);
            }
            likeInfoText.setText(R.string.view_poi_detail_no_like);
        }
    }

    public void reset() {

        // Avatars stay hidden until the next updateLinearLikeContainer call.
        for(SimpleDraweeView avatarView: likeAvatarViews) {
            avatarView.setVisibility(GONE);
        }
        likeInfoText.setText(R.string.view_poi_detail_loading_like);
    }
}
