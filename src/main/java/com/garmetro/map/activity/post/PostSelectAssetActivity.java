/*
 * Runs a photo picker for a new post. It lists the device's local image albums in a four-column
 * grid and lets the user pick up to MAX_SELECT_COUNT images, preview them full screen in a pager,
 * and switch albums from a drop-down under the title. Startup goes through a reminder screen shown
 * on first launch only, then the storage permission request, then loadAlbums. A denial shows the
 * permission view, whose settings button sets a flag that onResume checks on return. Each add or
 * remove of a pick goes through refreshSelection, so the grid, the confirm label and the preview
 * overlay all read the same selectedAssets list. On confirm, paths that are no longer usable are
 * dropped and reported in a dialog; otherwise the list is returned as a result or handed to the
 * next post step.
 */
package com.garmetro.map.activity.post;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.GridLayoutManager;

import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.adapter.AssetsSelectAdapter;
import com.garmetro.map.entity.posts.AlbumEntity;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.LocalAlbumUtils;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.PostPermissionView;
import com.garmetro.map.view.PostReminderView;
import com.garmetro.map.view.TextAwesome;
import com.garmetro.map.view.post.ForegroundViewForAssetSelectBigImage;
import com.garmetro.map.view.post.ImageAlbumView;
import com.garmetro.map.view.post.ZoomableImageHorizontalListView;
import com.jaychang.srv.SimpleRecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class PostSelectAssetActivity extends PostBaseActivity
        implements AssetsSelectAdapter.AssetsItemListener, PostPermissionView.OpenSettingListener, PostReminderView.ReminderListener, ForegroundViewForAssetSelectBigImage.SelectionListener, ImageAlbumView.AlbumClickListener, ZoomableImageHorizontalListView.ImageListEventListener {
    /**
     * Upper bound on picked images. The toast text uses this constant, but the cap check and the
     * confirm label use a literal 9, so all three must change together.
     */
    public static final int MAX_SELECT_COUNT = 9;
    private static final String NEED_PROMPT_KEY = "NeedToPromptForAssetChange";
    private static final String SELECTED_ASSETS_KEY = "SelectedAssetsList";
    private static final String START_FOR_RESULT_KEY = "StartForResult";
    private static final int PERMISSION_REQUEST_CODE = 110;
    /**
     * Read by loadAlbums: when true, the funnel analytics event is sent on the next successful
     * album load and the flag is cleared. The event therefore fires once for each time the flag is
     * set.
     */
    public static boolean pendingFunnelReport = false;
    /**
     * Prefs file and key that record whether the picker has been opened before. The key is read
     * with a default of true, so the first launch shows the reminder screen.
     */
    private static final String ACTIVITY_PREFS_NAME = "PostSelectAssetActivity_4.0.0";
    private static final String FIRST_OPEN_KEY = "PostFirstOpen_4.0.0";
    private SimpleRecyclerView gridView;
    private AssetsSelectAdapter assetsAdapter;
    private TextView confirmButton;
    private TextView timeOfFirstPhotoText;
    private PostReminderView reminderView;
    private PostPermissionView permissionView;
    private ZoomableImageHorizontalListView bigImageView;
    private ForegroundViewForAssetSelectBigImage bigImageForeground;
    private ImageAlbumView imageAlbumView;
    private View titleContainer;
    private View photoListContainer;
    private TextAwesome titleBackIcon;
    private TextView titleText;
    private TextAwesome titleIcon;
    /**
     * Set when the user is sent to the system app-settings page; onResume clears it and retries
     * the album load if both storage permissions are now granted.
     */
    private boolean waitingForPermissionSettings;
    /**
     * Image file paths picked so far, in the order they were picked. It is seeded from the launch
     * extra, replaced by an empty list when the extra is absent, and not reassigned afterwards.
     */
    private ArrayList<String> selectedAssets;
    /**
     * Id of the album shown in the grid. It is used to reopen the same album after a reload and is
     * passed on with the result. It is an empty string when no album is shown.
     */
    private String selectedAlbumId;
    /**
     * True only when launched through startActivityForResult. In that case confirming returns the
     * selection to the caller instead of opening PostPoiBindingActivity.
     */
    private boolean startedForResult;
    /**
     * Album whose assets fill the grid; its asset list also feeds the full-screen pager.
     */
    private AlbumEntity currentAlbum;
    /**
     * Dispatches title-bar clicks by view id. Back behaves like the system back key, and tapping
     * the title opens or closes the album drop-down. A tap on the album panel itself closes it,
     * and the right button confirms the selection.
     */
    private SingleClickListener clickListener = new SingleClickListener() {
        @Override
        public final void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.awesomeTitleBack:
                    PostSelectAssetActivity.this.onBackPressed();
                    break;
                case R.id.titleContainer:
                    PostSelectAssetActivity.this.toggleAlbumPanel();
                    break;
                case R.id.imageAlbumView:
                    PostSelectAssetActivity.this.hideAlbumPanel();
                    break;
                case R.id.buttonTitleRight:
                    PostSelectAssetActivity.this.confirmSelection();
                    break;
            }
        }
    };

    /**
     * Opens the picker as the first step of a new post; the topic is forwarded on confirm. The
     * list is cast to ArrayList, so callers must pass an ArrayList or null.
     */
    public static void startActivity(Activity activity, List<String> selectedAssets, String selectedAlbumId, boolean promptChange, String topic) {
        Intent intent = new Intent(activity, PostSelectAssetActivity.class);
        intent.putExtra(NEED_PROMPT_KEY, promptChange);
        intent.putStringArrayListExtra(SELECTED_ASSETS_KEY, (ArrayList<String>) selectedAssets);
        intent.putExtra("SelectedAlbumId", selectedAlbumId);
        intent.putExtra("postTopic", topic);
        activity.startActivity(intent);
    }

    /**
     * Opens the picker to edit an existing selection. The result carries the new list and the
     * album id, and no topic extra is set.
     */
    public static void startActivityForResult(Activity activity, List<String> selectedAssets, String selectedAlbumId, boolean promptChange, int requestCode) {
        Intent intent = new Intent(activity, PostSelectAssetActivity.class);
        intent.putExtra(NEED_PROMPT_KEY, promptChange);
        intent.putStringArrayListExtra(SELECTED_ASSETS_KEY, (ArrayList<String>) selectedAssets);
        intent.putExtra(START_FOR_RESULT_KEY, true);
        intent.putExtra("SelectedAlbumId", selectedAlbumId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onInternalCreate(Bundle savedInstanceState) {
        super.onInternalCreate(savedInstanceState);
        setContentView(R.layout.activity_post_select_asset);
        View layout = findViewById(R.id.relativeTitleLayout);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        // Pushes the title bar down by the status bar height so the bar is not drawn under it.
        params.topMargin = CKUtil.getStatusBarHeight(this);
        layout.setLayoutParams(params);
        this.titleContainer = findViewById(R.id.titleContainer);
        this.titleBackIcon = (TextAwesome) findViewById(R.id.awesomeTitleBack);
        this.titleText = (TextView) findViewById(R.id.tvTitle);
        this.titleIcon = (TextAwesome) findViewById(R.id.taTitleIcon);
        this.confirmButton = (TextView) findViewById(R.id.buttonTitleRight);
        this.reminderView = (PostReminderView) findViewById(R.id.postReminderView);
        this.permissionView = (PostPermissionView) findViewById(R.id.postPermissionView);
        this.imageAlbumView = (ImageAlbumView) findViewById(R.id.imageAlbumView);
        this.photoListContainer = findViewById(R.id.photoListContainer);
        this.timeOfFirstPhotoText = (TextView) findViewById(R.id.timeOfFirstPhoto);
        this.gridView = (SimpleRecyclerView) findViewById(R.id.gridview);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
        this.gridView.setLayoutManager(layoutManager);
        this.assetsAdapter = new AssetsSelectAdapter(this);
        // A blank header whose wrapper is stretched to full width and given the height of the
        // first-photo date label, so the first row of thumbnails starts below that label.
        View headerView = new TextView(this);
        this.assetsAdapter.addHeaderView(headerView);
        ViewGroup headerLayout = this.assetsAdapter.getHeaderLayout();
        ViewGroup.LayoutParams lp = headerLayout.getLayoutParams();
        lp.width = -1;
        lp.height = getResources().getDimensionPixelSize(R.dimen.time_of_first_photo_height);
        headerLayout.setLayoutParams(lp);
        this.gridView.setAdapter(this.assetsAdapter);
        this.bigImageView = (ZoomableImageHorizontalListView) findViewById(R.id.bigImageView);
        this.bigImageForeground = new ForegroundViewForAssetSelectBigImage(this);
        this.bigImageView.setForegroundView(this.bigImageForeground);
        this.reminderView.setEventListener(this);
        this.permissionView.setEventListener(this);
        this.titleBackIcon.setOnClickListener(this.clickListener);
        this.titleContainer.setOnClickListener(this.clickListener);
        this.confirmButton.setOnClickListener(this.clickListener);
        this.imageAlbumView.setOnClickListener(this.clickListener);
        this.imageAlbumView.setEventListener(this);
        this.bigImageForeground.setEventListener(this);
        this.bigImageView.setEventListener(this);
        // Keeps the date label in step with the first visible thumbnail while the grid scrolls.
        this.gridView.addOnScrollListener(new AssetGridScrollListener(this));
        Intent intent = getIntent();
        this.selectedAssets = intent.getStringArrayListExtra(SELECTED_ASSETS_KEY);
        if (this.selectedAssets == null) {
            this.selectedAssets = new ArrayList<>();
        }
        this.selectedAlbumId = intent.getStringExtra("SelectedAlbumId");
        this.startedForResult = intent.getBooleanExtra(START_FOR_RESULT_KEY, false);
        // With the prompt, the normal start waits for the dialog. Its null-album listener calls
        // showReminderOrRequestPermissions once the user confirms.
        if (intent.getBooleanExtra(NEED_PROMPT_KEY, false)) {
            showAssetsChangedDialog(createAlbumDialogListener(null));
        } else {
            showReminderOrRequestPermissions();
        }
    }

    private void showReminderOrRequestPermissions() {
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences localPrefs = CKMapApplication.getContext().getSharedPreferences(ACTIVITY_PREFS_NAME, 0);
        // On first launch the flag is written false at once, and the reminder screen is shown
        // instead of the permission request. Its OK button continues with
        // requestStoragePermissions.
        if (localPrefs.getBoolean(FIRST_OPEN_KEY, true)) {
            SharedPreferences.Editor editor = localPrefs.edit();
            editor.putBoolean(FIRST_OPEN_KEY, false);
            editor.apply();
            this.confirmButton.setVisibility(GONE);
            this.permissionView.setVisibility(GONE);
            this.photoListContainer.setVisibility(GONE);
            this.imageAlbumView.setVisibility(GONE);
            this.reminderView.setVisibility(VISIBLE);
            this.titleText.setText(getString(R.string.choose_asset));
            return;
        }
        // Later launches hide every panel and go straight to the permission check; panels reappear
        // only once albums load or permission is denied.
        this.confirmButton.setVisibility(GONE);
        this.permissionView.setVisibility(GONE);
        this.photoListContainer.setVisibility(GONE);
        this.imageAlbumView.setVisibility(GONE);
        this.reminderView.setVisibility(GONE);
        requestStoragePermissions();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from the app settings page: load the albums if storage access is granted now
        if (this.waitingForPermissionSettings) {
            this.waitingForPermissionSettings = false;
            if (CKUtil.isPermissionGranted("android.permission.READ_EXTERNAL_STORAGE")
                    && CKUtil.isPermissionGranted("android.permission.WRITE_EXTERNAL_STORAGE")) {
                loadAlbums();
            }
        }
    }

    private void loadAlbums() {
        // Albums are built together with the current selection. An empty list means there are no
        // local images, and the dialog shown then closes the picker.
        List<AlbumEntity> allImageAlbums = LocalAlbumUtils.getAllImageAlbums(this, this.selectedAssets);
        if (allImageAlbums.isEmpty()) {
            showNoAssetsDialog();
            return;
        }
        if (pendingFunnelReport) {
            Analytics.onEvent("funnel_enter_post_select_photo");
            pendingFunnelReport = false;
        }
        // Opens the album whose id matches selectedAlbumId, or the first album if none matches, so
        // an edited selection reopens where it was made.
        onAlbumItemClicked(findAlbumById(allImageAlbums));
        this.confirmButton.setVisibility(VISIBLE);
        this.photoListContainer.setVisibility(VISIBLE);
        // Sets the label, colour and enabled state, and queues the title width fix now that the
        // button is visible.
        updateConfirmButton();
    }

    private void initViews() {
        initTitleViews();
        this.reminderView = (PostReminderView) findViewById(R.id.postReminderView);
        this.permissionView = (PostPermissionView) findViewById(R.id.postPermissionView);
        this.imageAlbumView = (ImageAlbumView) findViewById(R.id.imageAlbumView);
        this.photoListContainer = findViewById(R.id.photoListContainer);
        this.timeOfFirstPhotoText = (TextView) findViewById(R.id.timeOfFirstPhoto);
        this.gridView = (SimpleRecyclerView) findViewById(R.id.gridview);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
        this.gridView.setLayoutManager(layoutManager);
        this.assetsAdapter = new AssetsSelectAdapter(this);
        View headerView = new TextView(this);
        this.assetsAdapter.addHeaderView(headerView);
        ViewGroup headerLayout = this.assetsAdapter.getHeaderLayout();
        ViewGroup.LayoutParams lp = headerLayout.getLayoutParams();
        lp.width = -1;
        lp.height = getResources().getDimensionPixelSize(R.dimen.time_of_first_photo_height);
        headerLayout.setLayoutParams(lp);
        this.gridView.setAdapter(this.assetsAdapter);
        this.bigImageView = (ZoomableImageHorizontalListView) findViewById(R.id.bigImageView);
        this.bigImageForeground = new ForegroundViewForAssetSelectBigImage(this);
        this.bigImageView.setForegroundView(this.bigImageForeground);
    }

    private void initTitleViews() {
        View layout = findViewById(R.id.relativeTitleLayout);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        params.topMargin = CKUtil.getStatusBarHeight(this);
        layout.setLayoutParams(params);
        this.titleContainer = findViewById(R.id.titleContainer);
        this.titleBackIcon = (TextAwesome) findViewById(R.id.awesomeTitleBack);
        this.titleText = (TextView) findViewById(R.id.tvTitle);
        this.titleIcon = (TextAwesome) findViewById(R.id.taTitleIcon);
        this.confirmButton = (TextView) findViewById(R.id.buttonTitleRight);
    }

    private void bindListeners() {
        this.reminderView.setEventListener(this);
        this.permissionView.setEventListener(this);
        this.titleBackIcon.setOnClickListener(this.clickListener);
        this.titleContainer.setOnClickListener(this.clickListener);
        this.confirmButton.setOnClickListener(this.clickListener);
        this.imageAlbumView.setOnClickListener(this.clickListener);
        this.imageAlbumView.setEventListener(this);
        this.bigImageForeground.setEventListener(this);
        this.bigImageView.setEventListener(this);
        this.gridView.addOnScrollListener(new AssetGridScrollListener(this));
    }

    /**
     * Shows the date of the first visible grid item in the label above the grid. It does nothing
     * if that position has no laid-out view yet or the adapter returns no asset there. Year, month
     * and day are computed from dateModifiedInMills only when year is 0, and are then cached on
     * the asset. Calendar months start at 0, so a March timestamp gives 2 and is stored as 3.
     */
    final void updateFirstPhotoTime() {
        int i;
        if (this.timeOfFirstPhotoText != null) {
            GridLayoutManager glm = (GridLayoutManager) this.gridView.getLayoutManager();
            if (glm != null && glm.findViewByPosition((i = glm.findFirstVisibleItemPosition())) != null) {
                AlbumEntity.LocalAssetEntity asset = (AlbumEntity.LocalAssetEntity) this.assetsAdapter.getItem(i);
                if (asset != null) {
                    if (asset.year == 0) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(asset.dateModifiedInMills);
                        asset.year = calendar.get(Calendar.YEAR);
                        asset.month = calendar.get(Calendar.MONTH) + 1;
                        asset.day = calendar.get(Calendar.DAY_OF_MONTH);
                    }
                    String firstPhotoTime = asset.year + "年" + asset.month + "月" + asset.day + "日";
                    this.timeOfFirstPhotoText.setText(firstPhotoTime);
                }
            }
        }
    }

    /**
     * Linear scan for the album whose id equals selectedAlbumId. When none matches, including when
     * the id is null, it falls back to the first album; it returns null only for an empty list.
     */
    private AlbumEntity findAlbumById(List<AlbumEntity> albumEntities) {
        AlbumEntity albumEntity = null;
        Iterator<AlbumEntity> it = albumEntities.iterator();
        while (true) {
            if (it.hasNext()) {
                AlbumEntity album = it.next();
                if (album.id.equals(this.selectedAlbumId)) {
                    albumEntity = album;
                    break;
                }
            } else {
                break;
            }
        }
        if (albumEntity == null && albumEntities.size() > 0) {
            return albumEntities.get(0);
        }
        return albumEntity;
    }

    /**
     * Enables the confirm button only when at least one image is picked, and shows the count out
     * of 9, for example 3/9. The width fix runs after the next layout pass, because the button's
     * width is 0 until it is measured.
     */
    private void updateConfirmButton() {
        final boolean hasAssets = this.selectedAssets != null && !this.selectedAssets.isEmpty();
        this.confirmButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public final void onGlobalLayout() {
                // One-shot: the listener removes itself at once, so later layouts do not resize
                // the title again.
                PostSelectAssetActivity.this.confirmButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) PostSelectAssetActivity.this.titleContainer.getLayoutParams();
                // The title container gets the screen width minus one button width on each side,
                // which keeps it centred. For example, a 1080 px screen and a 180 px button give
                // 720 px.
                lp.width = CKUtil.getScreenWidth(PostSelectAssetActivity.this.titleContainer.getContext()) - (PostSelectAssetActivity.this.confirmButton.getWidth() * 2);
                PostSelectAssetActivity.this.titleContainer.setLayoutParams(lp);
                LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) PostSelectAssetActivity.this.titleText.getLayoutParams();
                // The title text keeps its natural width, capped at the container width less 20 dp
                // (8 + 12), so a long album name cannot push out the rest of the container.
                lp2.width = Math.min(lp.width - CKUtil.dip2px(8.0f + 12.0f), CKUtil.getTextViewWidth(PostSelectAssetActivity.this.titleText));
                PostSelectAssetActivity.this.titleText.setLayoutParams(lp2);
            }
        });
        this.confirmButton.setText("确定" + ("(" + getSelectedCount() + "/" + 9 + ")"));
        // The button is blue and enabled with picks, grey and disabled with none.
        this.confirmButton.setTextColor(getResources().getColor(hasAssets ? R.color.moonstone_blue : R.color.manatee));
        this.confirmButton.setEnabled(hasAssets);
    }

    private int getSelectedCount() {
        if (this.selectedAssets == null) {
            return 0;
        }
        return this.selectedAssets.size();
    }

    /**
     * Opening re-reads the albums so the list reflects the current selection. The back icon and
     * confirm button are hidden while the panel is open. If no albums are found, nothing opens.
     */
    private void toggleAlbumPanel() {
        if (this.imageAlbumView.getVisibility() == View.VISIBLE) {
            hideAlbumPanel();
            return;
        }
        List<AlbumEntity> albumEntities = LocalAlbumUtils.getAllImageAlbums(this, this.selectedAssets);
        if (!albumEntities.isEmpty()) {
            this.titleBackIcon.setVisibility(GONE);
            this.confirmButton.setVisibility(GONE);
            this.imageAlbumView.setVisibility(VISIBLE);
            this.imageAlbumView.replaceData(albumEntities);
            updateTitleArrow();
        }
    }

    private void showAlbumPanel() {
        List<AlbumEntity> albumEntities = LocalAlbumUtils.getAllImageAlbums(this, this.selectedAssets);
        if (!albumEntities.isEmpty()) {
            this.titleBackIcon.setVisibility(GONE);
            this.confirmButton.setVisibility(GONE);
            this.imageAlbumView.setVisibility(VISIBLE);
            this.imageAlbumView.replaceData(albumEntities);
            updateTitleArrow();
        }
    }

    private void hideAlbumPanel() {
        this.titleBackIcon.setVisibility(VISIBLE);
        this.confirmButton.setVisibility(VISIBLE);
        this.imageAlbumView.setVisibility(GONE);
        updateTitleArrow();
    }

    /**
     * Arrow points up while the drop-down is open and down while it is closed.
     */
    private void updateTitleArrow() {
        this.titleIcon.setText(this.imageAlbumView.getVisibility() == View.VISIBLE ? R.string.fa_angle_up : R.string.fa_angle_down);
    }

    @Override
    public void onBackPressed() {
        if (this.bigImageView.getVisibility() != View.GONE) {
            hideBigImage();
        } else if (this.imageAlbumView.getVisibility() != View.GONE) {
            hideAlbumPanel();
        } else {
            super.onBackPressed();
        }
    }

    private void hideBigImage() {
        this.bigImageView.setVisibility(GONE);
        // Restores the navigation bar colour that was changed to taupe when the preview opened.
        setNavBarBgToDefaultColor();
    }

    private void showBigImage() {
        this.bigImageForeground.onSelectedAssetSChanged(this.selectedAssets);
        this.bigImageView.setVisibility(VISIBLE);
        setNavBarBgColor(R.color.taupe);
    }

    /**
     * filterInvalidAssetPaths yields the picked paths that are no longer usable. With none, the
     * selection is handed on and the picker finishes. Otherwise those paths are removed from the
     * selection and the views refreshed. A dialog then tells the user, and its button reopens the
     * matching album so the grid shows the trimmed selection.
     */
    private void confirmSelection() {
        List<String> unusedAssets = LocalAlbumUtils.filterInvalidAssetPaths(this.selectedAssets);
        if (unusedAssets.isEmpty()) {
            if (this.startedForResult) {
                // The launch intent is reused as the result intent, so the caller also gets back
                // the original extras alongside postSelectedResult.
                Intent intent = getIntent();
                intent.putStringArrayListExtra("postSelectedResult", this.selectedAssets);
                intent.putExtra("SelectedAlbumId", this.selectedAlbumId);
                setResult(101, getIntent());
            } else {
                PostPoiBindingActivity.startActivity(this, this.selectedAssets, this.selectedAlbumId, getIntent().getStringExtra("postTopic"));
            }
            finish();
            return;
        }
        List<AlbumEntity> albumEntities = LocalAlbumUtils.getAllImageAlbums(this, this.selectedAssets);
        this.selectedAssets.removeAll(unusedAssets);
        refreshSelection();
        if (albumEntities == null) {
            showNoAssetsDialog();
        } else {
            showAssetsChangedDialog(createAlbumDialogListener(findAlbumById(albumEntities)));
        }
    }

    /**
     * Pushes a selection change to the grid, the confirm label and the preview overlay. It must
     * follow every add or remove so the three stay consistent.
     */
    private void refreshSelection() {
        this.assetsAdapter.notifyDataSetChanged();
        updateConfirmButton();
        this.bigImageForeground.onSelectedAssetSChanged(this.selectedAssets);
    }

    /**
     * With a null album the listener resumes the normal start flow, which is the launch prompt
     * case. Otherwise it opens that album in the grid.
     */
    private DialogInterface.OnClickListener createAlbumDialogListener(final AlbumEntity albumEntity) {
        return new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (albumEntity == null) {
                    PostSelectAssetActivity.this.showReminderOrRequestPermissions();
                } else {
                    PostSelectAssetActivity.this.onAlbumItemClicked(albumEntity);
                }
            }
        };
    }

    /**
     * The only way out of this dialog is to close the picker.
     */
    private void showNoAssetsDialog() {
        CKUtil.showAlertDialog(CKUtil.createCommonDialog(R.string.post_not_has_assets, R.string.confirm, this, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                PostSelectAssetActivity.this.finish();
            }
        }));
    }

    /**
     * Asks only for the storage permissions not yet granted. If both are already granted it loads
     * albums directly; otherwise loading waits for onRequestPermissionsResult.
     */
    private void requestStoragePermissions() {
        ArrayList<String> permissions = new ArrayList<>(2);
        if (!CKUtil.isPermissionGranted("android.permission.READ_EXTERNAL_STORAGE")) {
            permissions.add("android.permission.READ_EXTERNAL_STORAGE");
        }
        if (!CKUtil.isPermissionGranted("android.permission.WRITE_EXTERNAL_STORAGE")) {
            permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }
        if (permissions.size() > 0) {
            this.titleText.setText(getString(R.string.choose_asset));
            // 110 equals PERMISSION_REQUEST_CODE and is the code matched in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 110);
            return;
        }
        loadAlbums();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 110:
                ArrayList<String> deniedPermissions = new ArrayList<>(2);
                // A grant result other than 0 (PERMISSION_GRANTED) counts as denied. A single
                // denial shows the permission view in place of the grid.
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    if (grantResults[i] != 0) {
                        deniedPermissions.add(permission);
                    }
                }
                if (deniedPermissions.size() > 0) {
                    this.confirmButton.setVisibility(GONE);
                    this.permissionView.setVisibility(VISIBLE);
                    this.photoListContainer.setVisibility(GONE);
                    this.imageAlbumView.setVisibility(GONE);
                    this.reminderView.setVisibility(GONE);
                    return;
                }
                loadAlbums();
                return;
            default:
                return;
        }
    }

    @Override
    public void onAlbumItemClicked(AlbumEntity album) {
        hideAlbumPanel();
        this.timeOfFirstPhotoText.setText("");
        if (album != null) {
            this.assetsAdapter.replaceData(album.localAssets, this.selectedAssets);
            this.titleText.setText(album.name);
            this.currentAlbum = album;
            this.selectedAlbumId = this.currentAlbum.id;
        } else {
            this.assetsAdapter.replaceData(new ArrayList(0), new ArrayList(0));
            this.titleText.setText(getResources().getText(R.string.choose_asset));
            this.currentAlbum = null;
            this.selectedAlbumId = "";
        }
        updateFirstPhotoTime();
    }

    @Override
    public void onAssetsItemClicked(AlbumEntity.LocalAssetEntity asset, int position) {
        if (this.selectedAssets != null) {
            this.bigImageView.setData(ZoomableImageHorizontalListView.ZoomableImageListAdapter.Type.LOCAL_IMAGE_PATH, this.currentAlbum.localAssets, position);
            this.bigImageForeground.onSelectedAssetSChanged(this.selectedAssets);
            this.bigImageView.setVisibility(VISIBLE);
            setNavBarBgColor(R.color.taupe);
        }
    }

    @Override
    public void onAssetsItemSelectBtnClicked(View view, AlbumEntity.LocalAssetEntity asset) {
        if (this.selectedAssets != null) {
            if (view.isSelected()) {
                this.selectedAssets.remove(asset.assetFilePath);
                refreshSelection();
            } else if (getSelectedCount() >= 9) {
                CKUtil.showCenterShortToast(this, "最多能选" + MAX_SELECT_COUNT + "张");
            } else {
                this.selectedAssets.add(asset.assetFilePath);
                refreshSelection();
            }
        }
    }

    @Override
    public void onReminderOkBtnClicked() {
        this.reminderView.setVisibility(GONE);
        requestStoragePermissions();
    }

    @Override
    public void onOpenSettingBntClicked() {
        this.waitingForPermissionSettings = true;
        Uri packageUri = Uri.parse("package:" + getPackageName());
        startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", packageUri));
    }

    @Override
    public void onForegroundViewTitleBackClicked() {
        onBackPressed();
    }

    @Override
    public void onForegroundViewTitleRightClicked() {
        hideBigImage();
        confirmSelection();
    }

    @Override
    public void onForegroundViewSelectedBntClicked(View view, AlbumEntity.LocalAssetEntity asset) {
        // Picks made in the preview follow the same toggle and cap rules as the grid.
        onAssetsItemSelectBtnClicked(view, asset);
    }

    @Override
    public void onZoomableDraweeViewClicked() {
    }

    @Override
    public void onAlphaChanged(float alpha) {
    }

    @Override
    public void onSwipeRelease(float velocityY) {
        // Releasing a swipe closes the preview whatever the swipe velocity.
        hideBigImage();
    }

    @Override
    public void onSelectedChanged(int newPosition, Object selectedItem) {
        // When the pager moves to a new page, the overlay is told which asset is shown so its
        // select button reflects that asset.
        this.bigImageForeground.setCurrentAssetLocalPath((AlbumEntity.LocalAssetEntity) selectedItem);
    }
}
