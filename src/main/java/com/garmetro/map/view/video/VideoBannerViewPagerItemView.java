/*
 * Builds one page of a video banner pager: a cover image with a title, a play icon, and a
 * SurfaceView where an IAliyunVodPlayer can draw. setData fills the image and title, while
 * setPlayer and the SurfaceHolder callbacks work together to attach the player. The player and the
 * surface can arrive in either order. Whichever arrives second calls setDisplay, because the
 * holder is cached from surfaceCreated and cleared in surfaceDestroyed. prepareForReuse detaches
 * the player by passing null to setPlayer.
 */
package com.garmetro.map.view.video;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.aliyun.vodplayer.media.IAliyunVodPlayer;
import com.garmetro.map.R;
import com.garmetro.map.entity.video.VideoIntroEntity;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.ColorUtil;
import com.garmetro.map.utils.FrescoManager;
import com.garmetro.map.view.TextAwesome;
import com.facebook.drawee.view.SimpleDraweeView;

public class VideoBannerViewPagerItemView extends FrameLayout implements SurfaceHolder.Callback {
    /**
     * Non-null only between surfaceCreated and surfaceDestroyed, so a non-null value means the
     * surface can be handed to a player.
     */
    private SurfaceHolder    surfaceHolder;
    private IAliyunVodPlayer player;

    private SimpleDraweeView coverImage;
    private TextView         titleText;
    private TextAwesome      playIcon;
    private SurfaceView      playerSurface;


    public VideoBannerViewPagerItemView(Context context) {
        this(context, null);
    }

    public VideoBannerViewPagerItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public VideoBannerViewPagerItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_video_banner_pager_item, this);
        initView();
    }

    private void initView() {
        coverImage = findViewById(R.id.ivImage);
        titleText = findViewById(R.id.tvTitle);
        playIcon = findViewById(R.id.taPlay);
        playerSurface = findViewById(R.id.playerSurfaceView);
        playerSurface.getHolder().addCallback(this);
    }

    /**
     * Hides the surface and drops the player reference, so a recycled page never draws into a
     * player that belongs to another page.
     */
    public void prepareForReuse() {
        setPlayer(null);
    }

    public void setData(VideoIntroEntity videoIntroEntity, int position) {

        // The cover fills the screen width minus 16 dp on each side at a 16:9 ratio. For example,
        // on a 1080 px screen where dip2px(16) returns 48, the width is 984 and the height is 984
        // / 16 * 9 = 553.5, truncated to 553.
        int imageWidth = CKUtil.getScreenWidth(getContext()) - 2 * CKUtil.dip2px(16);
        int imageHeight = (int) (imageWidth * 1d / 16 * 9);
        // The placeholder colour is chosen by position, so neighbouring pages can show different
        // colours while the image loads.
        coverImage.getHierarchy().setPlaceholderImage(ColorUtil.getImagePlaceHolderColor(position));
        FrescoManager.setImageUri(coverImage, videoIntroEntity.url, imageWidth, imageHeight, null);

        // A null or empty title leaves the TextView with whatever text it already had.
        if (!TextUtils.isEmpty(videoIntroEntity.title)) {
            titleText.setText(videoIntroEntity.title);
        }
    }

    /**
     * The surface is hidden first and shown again only for a non-null player. If the surface
     * already exists, the display is bound at once; otherwise surfaceCreated binds it later.
     */
    public void setPlayer(IAliyunVodPlayer player) {
        this.player = player;
        playerSurface.setVisibility(View.GONE);
        if (player == null) {
            return;
        }
        playerSurface.setVisibility(View.VISIBLE);
        if (surfaceHolder != null) {
            player.setDisplay(surfaceHolder);
        }
    }

    /**
     * Shows the player surface while playing and the play icon otherwise, so exactly one of the
     * two is visible.
     */
    public void setVideoPlayerViewVisible(boolean isPlaying) {
        playerSurface.setVisibility(View.GONE);
        playerSurface.setVisibility(isPlaying ? VISIBLE : GONE);
        playIcon.setVisibility(isPlaying ? GONE : VISIBLE);
    }

    /* -------------------------------------------- surface callback -------------------------------------------- */

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Caches the holder so that a later setPlayer call can bind to it, and binds any player
        // already set.
        this.surfaceHolder = surfaceHolder;
        /* player display */
        if (player != null) {
            player.setDisplay(surfaceHolder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        /* inform the player about the change of surface */
        if (player != null) {
            player.surfaceChanged();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Clears the cached holder before notifying the player, so setPlayer will not hand it a
        // destroyed surface.
        this.surfaceHolder = null;
        /* inform the player about the change of surface */
        if (player != null) {
            player.surfaceChanged();
        }
    }
}
