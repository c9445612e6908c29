/*
 * Builds a shareable card over a map and lets the user share it or save it. The static
 * tryOpenImageShareActivity fetches the share data, packs it into an ImageShareInfoEntity and
 * starts the activity, and onInternalCreate reads that entity back and wires every child view to
 * call back here. The status field decides whether the image picker, the text picker or neither is
 * open. The bottom view's buttons, taps on the card and the back key all move between these states
 * through setStatus and the hide methods. The camera moves only once the map exists, the "clean"
 * style has loaded and the card has been laid out, so the move is tried from each of those three
 * callbacks.
 */
package com.garmetro.map.activity.image;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.R;
import com.garmetro.map.activity.BaseStatelessActivity;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.images.ImageShareInfoEntity;
import com.garmetro.map.manager.AccountListener;
import com.garmetro.map.manager.ImagesManager;
import com.garmetro.map.manager.WeChatManager;
import com.garmetro.map.manager.account.AccountManager;
import com.garmetro.map.manager.account.BaseLoginHandler;
import com.garmetro.map.mapbox.CKMapContainer;
import com.garmetro.map.mapbox.MapboxUtils;
import com.garmetro.map.mapbox.style.MapStyle;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.SurfImageApi;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.FileUtil;
import com.garmetro.map.utils.StorageDirs;
import com.garmetro.map.view.image.ImageShareBottomView;
import com.garmetro.map.view.image.ImageShareCardView;
import com.garmetro.map.view.image.ImageShareImagesPickerView;
import com.garmetro.map.view.image.ImageSharePreview;
import com.garmetro.map.view.image.ImageShareTextCustomView;
import com.garmetro.map.view.image.ImageShareTextPickerView;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

/**
 * Acts as the listener for its own child views, the map container and the account manager, so
 * every user action and map or login event comes back through the override methods below.
 */
public class ImageShareActivity extends BaseStatelessActivity
        implements AccountListener, CKMapContainer.CKMapReadyListener, MapStyle.StyleLoadListener,
        ImageShareBottomView.ImageShareBottomListener, ImageShareCardView.ImageShareCardListener,
        ImageShareImagesPickerView.ItemClickListener, ImageSharePreview.ImageSharePreviewListener,
        ImageShareTextCustomView.ImageShareTextCustomListener, ImageShareTextPickerView.ImageShareTextPickerListener {

    /**
     * 状态
     */
    public enum Status {
        /**
         * 修改图片
         */
        PICK_IMAGE,
        /**
         * 修改文案
         */
        PICK_TEXT,
        /**
         * 准备分享
         */
        READY_TO_SHARE
    }

    private static final String TAG = "ImageShareActivity";
    /**
     * Used only when the launch type is "image"; any other type gets the QR image below.
     */
    private static final String SHARE_IMAGE_QR_URL = "http://static.mapshare.example/image/qr/share_image.png";
    private static final String ACTIVITY_QR_URL = "http://static.mapshare.example/image/qr/activity.png";
    /**
     * The same id is used to show the progress dialog and to dismiss it on both the error path and
     * the response path of tryOpenImageShareActivity.
     */
    private static final String PROGRESS_DIALOG_ID = "image_share_info_dialog_id";
    private CKMapContainer mapContainer;
    private View locationTipView;
    // 内容卡片
    private ImageShareCardView cardView;
    // 底部视图
    private ImageShareBottomView bottomView;

    /**
     * 若触发了文案编辑，编辑框处的回调会使用这个 View 内部的文字
     */
    private ImageShareTextCustomView textCustomView;

    ImageSharePreview previewView;
    /**
     * The card area that is captured as a bitmap and combined with the map snapshot to make the
     * preview image.
     */
    View shareContainer;

    /**
     * 分享页的截图受此 View 影响，
     * 预览时不需要此 View。
     */
    private View invisibleContainer;
    private ImageShareTextPickerView textPickerView;
    private ImageShareImagesPickerView imagePickerView;
    private ImageShareInfoEntity shareInfo;
    private String shareType;
    /**
     * Starts at READY_TO_SHARE, so the first switch to either picker gets past the equality check
     * in setStatus.
     */
    private Status status = Status.READY_TO_SHARE;
    private String mapStyleId;
    /**
     * Runs after the card has its real size. layoutReady is set first because
     * adjustLocationTipMargin and moveCameraToCandidate return early while it is false. The card
     * margin is adjusted before the tip margin, and the tip margin before the camera offset,
     * because each step reads positions the step before it sets.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            layoutReady = true;
            adjustCardTopMargin();
            adjustLocationTipMargin();
            moveCameraToCandidate(shareInfo.getImageCandidateEntity(FIRST_IMAGE_INDEX));
        }
    };
    /**
     * False until the first global layout pass, so the tip margin and the camera offset are never
     * worked out from zero view sizes.
     */
    private boolean layoutReady;
    /**
     * Set once the user closes the login hint, so hidePreview does not show the hint again.
     */
    private boolean loginHintDismissed = false;

    /**
     * 文字在第一个展示
     */
    private static final int FIRST_TEXT_INDEX = 1;

    /**
     * 图片在第一个展示
     */
    private static final int FIRST_IMAGE_INDEX = 0;

    /**
     * Key for the serialized share info, written in tryOpenImageShareActivity and read in
     * onInternalCreate.
     */
    private static final String EXTRA_SHARE_INFO = "image_share_info_key";

    /**
     * Position of the last text cell clicked. When the custom editor finishes, onEditFinishClicked
     * writes the new text into this cell.
     */
    private int selectedTextPosition;

    @Override
    public void onInternalCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_image_share);
        Intent intent = getIntent();
        // The activity finishes at once when the extra is missing, because every later step,
        // including hasMultipleImages, reads shareInfo.
        shareInfo = (ImageShareInfoEntity) intent.getSerializableExtra(EXTRA_SHARE_INFO);
        if (null == shareInfo){
            finish();
            return;
        }
        shareType = intent.getStringExtra("type");

        bottomView = findViewById(R.id.bottomView);
        // The image button is shown only when there are at least two image candidates.
        bottomView.setImageBtnVisible(hasMultipleImages());
        cardView = findViewById(R.id.imageShareCard);
        locationTipView = findViewById(R.id.ivLocationTip);
        shareContainer = findViewById(R.id.shareContainer);
        invisibleContainer = findViewById(R.id.shareInvisibleContainer);
        textPickerView = findViewById(R.id.textPickerView);
        imagePickerView = findViewById(R.id.imagePickerView);
        previewView = findViewById(R.id.sharePreview);
        textCustomView = findViewById(R.id.textCustomView);

        mapContainer = findViewById(R.id.mapContainer);
        mapContainer.setCkMapReadyEventListener(this);
        mapContainer.setOnCKMapStyleLoadedListener(this);
        mapContainer.setShowOfflineTips(false);
        mapContainer.setRulerEnable(false);
        mapContainer.setShowLocation(false);
        mapContainer.setShowRegionMarkers(false);
        mapContainer.setMapModeEnable(false);
        // moveCameraToCandidate acts only when the loaded style id equals this "clean" id.
        mapContainer.setMapStyleId("clean");
        getLifecycle().addObserver(mapContainer);
        // 初始化候选对象
        cardView.setImage(shareInfo.getImageCandidateEntity(FIRST_IMAGE_INDEX));
        ImageShareInfoEntity.TextCandidateEntity textCandidate = shareInfo.getTextCandidateEntity(FIRST_TEXT_INDEX);
        // If there is no text candidate at index 1, for example when the server sent no texts and
        // the list holds only the custom entry, the card starts with empty text.
        cardView.setText(null == textCandidate ? "" : textCandidate.text);
        // Only the type "image" gets the share-image QR code. Any other type, including null, gets
        // the activity QR code.
        cardView.setQrImage("image".equals(shareType) ? SHARE_IMAGE_QR_URL : ACTIVITY_QR_URL);
        cardView.setQrHintText(shareInfo.getHint());

        // The account listener and the global layout listener added here are removed again in
        // unregisterListeners, which onInternalDestroy calls.
        AccountManager.getInstance().addEventListener(this);
        bottomView.setEventListener(this);
        cardView.setEventListener(this);
        cardView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        previewView.setEventListener(this);
        textCustomView.setEventListener(this);
    }

    private void initViews() {
        bottomView = findViewById(R.id.bottomView);
        bottomView.setImageBtnVisible(hasMultipleImages());
        cardView = findViewById(R.id.imageShareCard);
        locationTipView = findViewById(R.id.ivLocationTip);
        shareContainer = findViewById(R.id.shareContainer);
        invisibleContainer = findViewById(R.id.shareInvisibleContainer);
        textPickerView = findViewById(R.id.textPickerView);
        imagePickerView = findViewById(R.id.imagePickerView);
        previewView = findViewById(R.id.sharePreview);
        textCustomView = findViewById(R.id.textCustomView);
        initMapContainer();
    }

    private void initCardContent() {
        // 初始化候选对象
        cardView.setImage(shareInfo.getImageCandidateEntity(FIRST_IMAGE_INDEX));
        ImageShareInfoEntity.TextCandidateEntity textCandidate = shareInfo.getTextCandidateEntity(FIRST_TEXT_INDEX);
        cardView.setText(null == textCandidate ? "" : textCandidate.text);
        cardView.setQrImage("image".equals(shareType) ? SHARE_IMAGE_QR_URL : ACTIVITY_QR_URL);
        cardView.setQrHintText(shareInfo.getHint());
    }

    private void initMapContainer() {
        mapContainer = findViewById(R.id.mapContainer);
        mapContainer.setCkMapReadyEventListener(this);
        mapContainer.setOnCKMapStyleLoadedListener(this);
        mapContainer.setShowOfflineTips(false);
        mapContainer.setRulerEnable(false);
        mapContainer.setShowLocation(false);
        mapContainer.setShowRegionMarkers(false);
        mapContainer.setMapModeEnable(false);
        mapContainer.setMapStyleId("clean");
        getLifecycle().addObserver(mapContainer);
    }

    private void registerListeners() {
        AccountManager.getInstance().addEventListener(this);
        bottomView.setEventListener(this);
        cardView.setEventListener(this);
        cardView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        previewView.setEventListener(this);
        textCustomView.setEventListener(this);
    }

    /**
     * Reverses the registration done in onInternalCreate. The layout listener is removed before
     * its field is set to null, because the removal call needs the same reference.
     */
    private void unregisterListeners() {
        AccountManager.getInstance().removeEventListener(this);
        bottomView.setEventListener(null);
        cardView.setEventListener(null);
        previewView.setEventListener(null);
        textCustomView.setEventListener(null);
        cardView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        globalLayoutListener = null;
    }

    /**
     * 卡片上方留出剩余高度的 2/9
     */
    private void adjustCardTopMargin() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cardView.getLayoutParams();
        // The card sits two ninths of the way down the space it leaves free. With a screen 1920
        // high and a card 1200 high: (1920 - 1200) * 2 / 9 = 160. The multiplication comes before
        // the integer division, so precision is not lost early.
        params.topMargin = (CKUtil.getScreenHeight(getApplicationContext()) - cardView.getHeight()) * 2 / 9;
        cardView.setLayoutParams(params);
        // Removing the listener here means the layout pass that setLayoutParams triggers does not
        // call back into this listener again.
        cardView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
    }

    private void adjustLocationTipMargin() {
        if (!layoutReady) {
            return;
        }
        //小雷达按钮底部到屏幕底部的距离
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) locationTipView.getLayoutParams();
        // Puts the tip's bottom edge above the screen bottom by the space below the card, minus
        // 13/15 of the tip's own height. With a screen 1920 high, a card bottom at 1360 and a tip
        // 60 high: 1920 - 1360 - 52 = 508.
        params.bottomMargin = CKUtil.getScreenHeight(getApplicationContext()) - cardView.getBottom()
                - locationTipView.getHeight() * 13 / 15;
        locationTipView.setLayoutParams(params);
    }

    /**
     * Moves the camera in two animations: first to the candidate's zoom, then, when that finishes,
     * to its coordinates with a vertical offset. It does nothing if the map is missing, the
     * candidate is null, the "clean" style has not been recorded or layout is not ready, which is
     * why several callbacks call it.
     */
    private void moveCameraToCandidate(final ImageShareInfoEntity.ImageCandidateEntity candidate) {
        if (null != mapContainer && null != mapContainer.getMapboxMap()) {
            if (null == candidate) {
                return;
            }
            if (!TextUtils.isEmpty(mapStyleId) && mapStyleId.equals("clean")) {
                if (!layoutReady) {
                    return;
                }
                /*
                  地图中心到定位提示图标中心的垂直偏移
                 */
                final float offsetY = mapContainer.getMapboxMap().getUiSettings().getHeight() / 2.0f - (locationTipView.getTop() + locationTipView.getHeight() / 2.0f);
                CameraPosition.Builder builder = new CameraPosition.Builder();
                builder.zoom(candidate.zoom);
                mapContainer.getMapboxMap().animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()), new MapboxMap.CancelableCallback() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onFinish() {
                        CameraPosition.Builder targetBuilder = new CameraPosition.Builder();
                        targetBuilder.target(new LatLng(candidate.lat, candidate.lng));
                        // The target step goes through the container's animateCamera with a
                        // horizontal offset of 0 and the vertical offset from above.
                        mapContainer.animateCamera(MapboxUtils.newCameraPositionUpdateWithOffset(targetBuilder.build(), 0, offsetY));
                    }
                });
            }
        }
    }

    /**
     * Does nothing if the user is already logged in. If the WeChat app is missing, it shows a
     * toast through the application context and does not start a login. Otherwise it starts a
     * WeChat login with the ShareImage purpose, and the card is refreshed later in
     * onAccountLoggedIn.
     */
    private static void promptLoginForShare() {
        if (AccountManager.getInstance().isLoggedIn()) {
            return;
        }
        if (!WeChatManager.getWxAPI().isWXAppInstalled()) {
            Toast.makeText(CKMapApplication.getContext(), R.string.we_chat_not_install, Toast.LENGTH_SHORT).show();
            return;
        }
        AccountManager.getInstance().loginWithWechat(BaseLoginHandler.LoginPurpose.ShareImage, true);
    }

    /**
     * Returns early when the status does not change, and when PICK_IMAGE is asked for with one
     * image or none, so the status stays as it was. Each picker list is filled, and its click
     * listener attached, only the first time the picker opens. Moving to READY_TO_SHARE only
     * updates the bottom view and the field, so callers hide the picker views themselves.
     */
    private void setStatus(Status status) {
        // 状态没改变直接返回
        if (this.status == status) {
            return;
        }
        // 只有一张图片的情况下不支持配图状态
        if (!hasMultipleImages() && status == Status.PICK_IMAGE) {
            return;
        }
        // 切换到对应状态的时候初始化对应的 View
        if (status == Status.PICK_TEXT) {
            imagePickerView.setVisibility(View.GONE);
            textPickerView.setVisibility(View.VISIBLE);
            if (textPickerView.isListEmpty()) {
                textPickerView.initTextList(shareInfo.getTextCandidateEntityList(), FIRST_TEXT_INDEX);
                textPickerView.setOnItemClickListener(this);
            }
        } else if (status == Status.PICK_IMAGE) {
            textPickerView.setVisibility(View.GONE);
            imagePickerView.setVisibility(View.VISIBLE);
            if (imagePickerView.isListEmpty()) {
                imagePickerView.initImagesList(shareInfo.getImageCandidateEntityList(), FIRST_IMAGE_INDEX);
                imagePickerView.setOnItemClickListener(this);
            }
        }
        bottomView.setCurrentStatus(status);
        this.status = status;
    }

    private void showImagePicker() {
        textPickerView.setVisibility(View.GONE);
        imagePickerView.setVisibility(View.VISIBLE);
        if (imagePickerView.isListEmpty()) {
            imagePickerView.initImagesList(shareInfo.getImageCandidateEntityList(), FIRST_IMAGE_INDEX);
            imagePickerView.setOnItemClickListener(this);
        }
    }

    private void hideImagePicker() {
        // The picker is hidden here because setStatus does not touch any view when it moves to
        // READY_TO_SHARE.
        imagePickerView.setVisibility(View.GONE);
        setStatus(Status.READY_TO_SHARE);
    }

    private void showTextPicker() {
        imagePickerView.setVisibility(View.GONE);
        textPickerView.setVisibility(View.VISIBLE);
        if (textPickerView.isListEmpty()) {
            textPickerView.initTextList(shareInfo.getTextCandidateEntityList(), FIRST_TEXT_INDEX);
            textPickerView.setOnItemClickListener(this);
        }
    }

    private void hideTextPicker() {
        textPickerView.setVisibility(View.GONE);
        setStatus(Status.READY_TO_SHARE);
    }

    private boolean hasMultipleImages() {
        // Requires a non-null shareInfo. A list of one image gives false, which hides the image
        // button and blocks the PICK_IMAGE state.
        return shareInfo.getImageCandidateEntityList().size() > 1;
    }

    /**
     * Needs the map to take a snapshot. The extra container and the login hint are hidden first,
     * and the user head is kept only when logged in, so none of these end up in the captured card.
     * The map snapshot arrives asynchronously, and the card bitmap is taken inside that callback.
     * The preview view is shown at once and gets its image once both are ready.
     */
    private void showPreview() {
        if (null == mapContainer || null == mapContainer.getMapboxMap()) {
            return;
        }
        invisibleContainer.setVisibility(View.GONE);
        cardView.setLoginHintVisible(false);
        cardView.setUserHeadVisible(AccountManager.getInstance().isLoggedIn());
        mapContainer.getMapboxMap().snapshot(new MapboxMap.SnapshotReadyCallback() {

            @Override
            public void onSnapshotReady(Bitmap snapshot) {
                Bitmap bitmap = CKUtil.getViewBitmap(shareContainer);
                previewView.setPreviewImage(CKUtil.combineBitmap(snapshot, bitmap));
            }
        });
        previewView.setVisibility(View.VISIBLE);
    }

    /**
     * Undoes what showPreview changed. The login hint comes back only if the user has not closed
     * it and is still logged out.
     */
    private void hidePreview() {
        invisibleContainer.setVisibility(View.VISIBLE);
        cardView.setUserHeadVisible(true);
        cardView.setLoginHintVisible(!loginHintDismissed && !AccountManager.getInstance().isLoggedIn());
        previewView.setVisibility(View.GONE);
        previewView.release();
    }

    /**
     * 传入的文字为空时，编辑框显示卡片当前的文字
     */
    private void showCustomTextEditor(String displayText) {
        textCustomView.setVisibility(View.VISIBLE);
        textCustomView.showKeyboard(this);
        // The custom entry is created with empty text, so the first time the editor opens it shows
        // the card's current text.
        textCustomView.setTextView(TextUtils.isEmpty(displayText) ? cardView.getText() : displayText);
    }

    private void hideCustomTextEditor() {
        // The editor is released before it is hidden and before the keyboard is closed.
        textCustomView.release();
        textCustomView.setVisibility(View.GONE);
        textCustomView.hideKeyboard(this);
    }

    private void showStoragePermissionDialog() {
        // 有可能在申请外部存储权限的时候被用户禁止，则弹出对话框提示用户到系统设置中改
        CKUtil.showAlertDialog(CKUtil.createCommonDialog(
                R.string.image_share_storage_write_permission_hint,
                R.string.image_share_storage_write_permission_cancel,
                R.string.image_share_storage_write_permission_set,
                true, ImageShareActivity.this,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri packageUri = Uri.parse("package:" + ImageShareActivity.this.getPackageName());
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
                        startActivity(intent);
                    }
                }));
    }

    /**
     * Sends the channel along with the launch type, the id from the launch intent, and the card's
     * current text and image URL. It is called only after a share, or after a save that worked.
     */
    private void reportShare(String shareChannel) {
        ImagesManager.reportImageShare(shareChannel,
                shareType,
                getIntent().getStringExtra("id"),
                cardView.getText(),
                cardView.getImageUrl());
    }

    @Override
    public void onCKMapReady(CKMapContainer mapContainer, MapboxMap mapboxMap) {
        // One of the three tries at the first camera move. It works only if the style and the
        // layout are also ready by now.
        moveCameraToCandidate(shareInfo.getImageCandidateEntity(FIRST_IMAGE_INDEX));
    }

    @Override
    public void onWillLoadCKMapStyle(String mapStyleId, boolean isOfflineStyle) {

    }

    @Override
    public void onCKMapStyleLoaded(Style mapboxStyle, String mapStyleId, boolean isOfflineStyle) {
        // The style id must be recorded before the camera move, because moveCameraToCandidate
        // checks it. This callback and the layout listener both move the camera to the first image
        // candidate.
        this.mapStyleId = mapStyleId;
        moveCameraToCandidate(shareInfo.getImageCandidateEntity(FIRST_IMAGE_INDEX));
    }

    @Override
    public void onLeftBtnClicked() {
        finish();
    }

    @Override
    public void onRightBtnClicked() {
        switch (status) {
            case READY_TO_SHARE:
                showPreview();
                break;
            case PICK_TEXT:
                hideTextPicker();
                break;
            case PICK_IMAGE:
                hideImagePicker();
                break;
        }
    }

    @Override
    public void onTextBtnClicked() {
        // Tapping the text button a second time closes the text picker. From the image picker,
        // setStatus swaps one picker for the other.
        if (status == Status.PICK_TEXT) {
            hideTextPicker();
        } else {
            setStatus(Status.PICK_TEXT);
        }
    }

    @Override
    public void onImageBtnClicked() {
        // With a single image, setStatus ignores the request, so nothing opens.
        if (status == Status.PICK_IMAGE) {
            hideImagePicker();
        } else {
            setStatus(Status.PICK_IMAGE);
        }
    }

    @Override
    public void onUserHeadImageClicked() {
        promptLoginForShare();
    }

    @Override
    public void onLoginHintClicked() {
        promptLoginForShare();
    }

    @Override
    public void onLoginHintCloseClicked() {
        // The flag keeps the hint hidden after the preview is closed.
        cardView.setLoginHintVisible(false);
        loginHintDismissed = true;
    }

    @Override
    public void onTextClicked() {
        setStatus(Status.PICK_TEXT);
    }

    @Override
    public void onImageClicked() {
        setStatus(Status.PICK_IMAGE);
    }

    @Override
    public void onAccountLoggedIn(BaseLoginHandler.LoginPurpose purpose) {
        if (null != cardView) {
            cardView.refreshUserViews();
        }
    }

    @Override
    public void onAccountRefreshInfo() {

    }

    @Override
    public void onAccountFailedToLogIn(String error) {

    }

    @Override
    public void onAccountFailedToRefreshInfo(String error) {

    }

    @Override
    public void onAccountLoggedOut() {
        if (null != cardView) {
            cardView.refreshUserViews();
        }
    }

    @Override
    public int getDisplayableTextLength(String inputText) {
        return cardView.calculateDisplayableTextLength(inputText);
    }

    @Override
    public void onPreviewCloseClicked() {
        hidePreview();
    }

    @Override
    public void onShareToTimeLineClicked(Bitmap image) {
        CKUtil.shareWeChatImage(image, false);
        reportShare("timeline");
    }

    @Override
    public void onShareToFriendClicked(Bitmap image) {
        CKUtil.shareWeChatImage(image, true);
        reportShare("friend");
    }

    @Override
    public void onSaveImageClicked(Bitmap image) {
        // Without storage permission, the dialog's button opens this app's system settings page
        // and the save is dropped. The user must tap save again after granting it.
        if (!StorageDirs.hasExternalStoragePermission(this)) {
            // 有可能在申请外部存储权限的时候被用户禁止，则弹出对话框提示用户到系统设置中改
            CKUtil.showAlertDialog(CKUtil.createCommonDialog(
                    R.string.image_share_storage_write_permission_hint,
                    R.string.image_share_storage_write_permission_cancel,
                    R.string.image_share_storage_write_permission_set,
                    true, ImageShareActivity.this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Uri packageUri = Uri.parse("package:" + ImageShareActivity.this.getPackageName());
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
                            startActivity(intent);
                        }
                    }));
            return;
        }
        // The share is reported only when saving to the gallery works. A failed save shows a toast
        // and reports nothing.
        if (FileUtil.saveImageToGallery(this, image)) {
            CKUtil.showCenterShortToast(this, "已保存到相册");
            reportShare("save");
            return;
        }
        CKUtil.showCenterShortToast(this, "保存失败");
    }

    @Override
    public void onEditCancelClicked() {
        hideCustomTextEditor();
    }

    @Override
    public void onEditFinishClicked(String input) {
        hideCustomTextEditor();
        if (TextUtils.isEmpty(input)) {
            return;
        }
        if (input.equals(cardView.getText())) {
            return;
        }
        textPickerView.refreshSelectedPosition(selectedTextPosition);
        textPickerView.refreshSelectedCellText(input);
        cardView.setText(input);
    }

    @Override
    public void onItemClicked(int position, ImageShareInfoEntity.TextCandidateEntity candidateEntity) {
        this.selectedTextPosition = position;
        if (candidateEntity.textType == ImageShareInfoEntity.TextCandidateEntity.TextType.CUSTOM) {
            showCustomTextEditor(candidateEntity.text);
            return;
        }
        // 本次选择的文案和上次一样
        if (textPickerView.getSelectedPosition() == position) {
            return;
        }
        cardView.setText(candidateEntity.text);
        textPickerView.refreshSelectedPosition(position);
    }

    @Override
    public void onItemClicked(int position, ImageShareInfoEntity.ImageCandidateEntity candidateEntity) {
        // 本次选择的图片和上次一样
        if (imagePickerView.getSelectedPosition() == position) {
            return;
        }
        cardView.setImage(candidateEntity);
        moveCameraToCandidate(candidateEntity);
        imagePickerView.refreshSelectedPosition(position);
    }

    @Override
    public void onBackPressed() {
        // 如果自定义编辑文字 View 在显示，则点击返回隐藏这个 View
        if (textCustomView.getVisibility() == View.VISIBLE) {
            hideCustomTextEditor();
            return;
        }
        if (previewView.getVisibility() == View.VISIBLE) {
            hidePreview();
            return;
        }
        // 如果图片/文字列表在显示的话，则点击返回隐藏这两个 View
        if (imagePickerView.getVisibility() == View.VISIBLE) {
            hideImagePicker();
            return;
        }
        if (textPickerView.getVisibility() == View.VISIBLE) {
            hideTextPicker();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Shows the progress dialog, then asks the server for the share data for this id and type. On
     * an error it logs, shows a toast and dismisses the dialog. On a success it builds the text
     * and image candidate lists and starts the activity. A response that is not OK gets only the
     * failure toast. Both response paths dismiss the dialog.
     */
    public static void tryOpenImageShareActivity(final String id, final String type, final BaseStatelessActivity activity) {
        activity.showProgressDialog(PROGRESS_DIALOG_ID, null);
        SurfImageApi.requestImageShareInfo(id, type, new ResultCallback<CKHTTPJsonResponse>() {
            @Override
            public void onError(Request request, Exception e) {
                CKUtil.logExceptionStacktrace("ResultCallback", e);
                CKUtil.showCenterShortToast(activity.getBaseContext(), activity.getString(R.string.fail_to_load));
                activity.dismissProgressDialog(PROGRESS_DIALOG_ID);
            }

            @Override
            public void onResponse(CKHTTPJsonResponse response) {
                if (response.isRespOK()) {
                    JSONObject data = response.data;
                    // 处理接口返回的数据
                    String hint = data.getString("hint");
                    JSONArray texts = data.getJSONArray("texts");
                    // 默认第一个位置是自定义文案
                    List<ImageShareInfoEntity.TextCandidateEntity> textCandidateEntities
                            = new ArrayList<>(null == texts ? 1 : 1 + texts.size());
                    textCandidateEntities.add(new ImageShareInfoEntity.TextCandidateEntity(
                            ImageShareInfoEntity.TextCandidateEntity.TextType.CUSTOM, ""));
                    if (null != texts) {
                        for (Object text : texts) {
                            textCandidateEntities.add(new ImageShareInfoEntity.TextCandidateEntity(
                                    ImageShareInfoEntity.TextCandidateEntity.TextType.NORMAL, (String) text));
                        }
                    }
                    JSONArray images = data.getJSONArray("images");
                    List<ImageShareInfoEntity.ImageCandidateEntity> imageCandidateEntities
                            = new ArrayList<>(null == images ? 0 : images.size());
                    if (null != images) {
                        for (Object image : images) {
                            imageCandidateEntities.add(((JSONObject) image).toJavaObject(ImageShareInfoEntity.ImageCandidateEntity.class));
                        }
                    }
                    // The type and id extras are read back in onInternalCreate and in reportShare.
                    Intent intent = new Intent(activity, ImageShareActivity.class);
                    intent.putExtra(EXTRA_SHARE_INFO, new ImageShareInfoEntity(textCandidateEntities, imageCandidateEntities, hint));
                    intent.putExtra("type", type);
                    intent.putExtra("id", id);
                    activity.startActivity(intent);
                } else {
                    CKUtil.showCenterShortToast(activity.getBaseContext(), activity.getString(R.string.fail_to_load));
                }
                activity.dismissProgressDialog(PROGRESS_DIALOG_ID);
            }
        });
    }

    @Override
    public final void onInternalDestroy() {
        // Removes the listeners that onInternalCreate registered, including the account listener
        // added to the AccountManager instance.
        unregisterListeners();
    }
}
