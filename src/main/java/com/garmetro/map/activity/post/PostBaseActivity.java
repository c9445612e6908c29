/*
 * Base class for the post-creation screens. It holds shared request codes and extra keys, empty
 * lifecycle hooks, and the static entry point that starts the post flow. startPostProcess logs a
 * funnel event and loads any saved draft. With a draft it offers a bottom dialog: resuming checks
 * storage permissions and then either continues at PostPoiBindingActivity or goes back to asset
 * selection, while discarding resets the draft and opens an empty asset picker. Without a draft it
 * goes straight to asset selection. Static flags on the next activities are set before they are
 * started.
 */
package com.garmetro.map.activity.post;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.garmetro.map.R;
import com.garmetro.map.activity.BaseStatelessActivity;
import com.garmetro.map.entity.posts.PostDraftEntity;
import com.garmetro.map.manager.config.PostDraftManager;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.view.BottomDialog;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class PostBaseActivity extends BaseStatelessActivity {

    /**
     * Request codes and intent extra keys are protected so that subclasses share one set of
     * values.
     */
    protected static final int REQUEST_CODE_SELECT_ASSET = 100;
    protected static final int REQUEST_CODE_PREVIEW_ASSET = 101;

    protected static final String EXTRA_SELECTED_RESULT = "postSelectedResult";
    protected static final String EXTRA_NEED_OPEN_EDIT = "needOpenEdit";
    protected static final String EXTRA_SELECTED_ALBUM_ID = "SelectedAlbumId";
    protected static final String EXTRA_POST_TOPIC = "postTopic";

    /**
     * Empty hooks let subclasses override only the lifecycle steps they need.
     */
    @Override
    public void onInternalCreate(Bundle save) {

    }

    @Override
    public void onInternalDestroy() {

    }

    /**
     * Starts the flow with an empty topic.
     */
    public static void startPostProcess(final Activity activity, final String from) {
        startPostProcess(activity, from, "");
    }

    public static void startPostProcess(final Activity activity, final String from, final String postTopic) {
        HashMap<String, String> map = new HashMap<>(1);
        map.put("from", from);
        Analytics.onEvent("funnel_click_post_entry", map);
        
        // load data
        PostDraftManager.getInstance().loadDraftIntoMemory();
        // Loading comes first so that hasDraft, isAllAssetsValid and the asset list read the saved
        // draft rather than stale memory.
        if (PostDraftManager.getInstance().hasDraft()) {
            // present bottomSheet to confirm whether resume ongoing post process
            PostPoiBindingActivity.showPoiBindingFunnel = true;
            // Both funnel flags are set as soon as a draft exists, before the user picks either
            // option.
            PostPoiBindingActivity.showPoiBindingFunnelOnce = true;

            BottomDialog bottomDialog = new BottomDialog.Builder(activity)
                    .setTitle(activity.getResources().getString(R.string.album_start_draft_remind_dialog_text), ContextCompat.getColor(activity, R.color.dim_gray))
                    .addOption(activity.getResources().getString(R.string.album_start_draft_remind_dialog_posBtnNameId), ContextCompat.getColor(activity, R.color.color_0076ff), new BottomDialog.OptionClickListener() {
                        @Override
                        public void onOptionClick() {
                            // check permission
                            if (!CKUtil.isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE) || !CKUtil.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                // If either storage permission is missing, nothing is opened; the
                                // dialog's listener only sends the user to this app's system
                                // settings page.
                                CKUtil.showAlertDialog(CKUtil.createCommonDialog(R.string.scan_open_album_permission_dialog_text, R.string.cancel, R.string.setting, true, true, activity, null, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Uri packageURI = Uri.parse("package:" + activity.getPackageName());
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                                        activity.startActivity(intent);
                                    }
                                }));
                                return;
                            }

                            // If every draft asset is still valid, the flow resumes at POI
                            // binding; otherwise the assets must be picked again.
                            if (PostDraftManager.getInstance().isAllAssetsValid()) {
                                // assets can fit
                                String postFlowSource = PostDraftManager.getInstance().getCurrentPostProcess();
                                // True only when the saved step is exactly "DescEdit". A null or
                                // any other value resumes with false.
                                boolean resumePostProcess = !TextUtils.isEmpty(postFlowSource) && "DescEdit".equals(postFlowSource);
                                PostPoiBindingActivity.startActivity(activity, postTopic, resumePostProcess);
                            } else {
                                // some assets are missing, must reselect assets
                                launchSelectAssets(activity, postTopic);
                            }
                        }
                    }).addOption(activity.getResources().getString(R.string.album_start_draft_remind_dialog_negBtnNameId), ContextCompat.getColor(activity, R.color.color_FF2D55), new BottomDialog.OptionClickListener() {
                        @Override
                        public void onOptionClick() {
                            // The draft is reset before the picker opens, so it starts with no
                            // paths, no album id and the flag set to false.
                            PostDraftManager.getInstance().reset();

                            PostSelectAssetActivity.startActivity(activity, new ArrayList<String>(0), "", false, postTopic);
                        }
                    }).create();

            bottomDialog.show();
        } else {
            // With no draft, the flow goes straight to the asset picker.
            launchSelectAssets(activity, postTopic);
        }
    }

    /**
     * Passes the draft's valid asset paths and its album id (empty when there is no draft). The
     * flag is true only when a draft exists and has selected assets; the null check keeps a
     * missing draft from throwing.
     */
    private static void launchSelectAssets(Activity activity, String postTopic) {
        // launch album to select assets
        PostSelectAssetActivity.pendingFunnelReport = true;

        PostDraftEntity postDraft = PostDraftManager.getInstance().getPostDraft();
        String selectedAlbumId = PostDraftManager.getInstance().hasDraft() ? PostDraftManager.getInstance().getPostDraft().albumId : "";
        PostSelectAssetActivity.startActivity(activity, PostDraftManager.getInstance().getValidAssetsPathList(), selectedAlbumId, postDraft != null && postDraft.hasSelectedAssets(), postTopic);
    }

    /**
     * Shows a confirm-only alert about changed assets and forwards the click to the listener; a
     * null listener is allowed and nothing is forwarded.
     */
    protected final void showAssetsChangedDialog(final DialogInterface.OnClickListener listener) {
        CKUtil.showAlertDialog(CKUtil.createCommonDialog(R.string.post_selected_assets_changed_text, R.string.confirm, this, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null)
                    listener.onClick(dialog, which);
            }
        }));
    }

}
