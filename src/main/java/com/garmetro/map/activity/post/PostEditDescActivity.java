/*
 * Runs the description step of creating a post: the user writes text of up to MAX_DESC_LENGTH
 * characters, attaches a city, area or brief POI through an overlaid LocationSearchView, binds
 * topics through PostSearchTopicActivity, and then submits. All post state lives in the shared
 * draft from the PostDraftManager singleton. The views read from that draft, and every listener
 * writes its change back to it before refreshing the affected rows. The upload itself runs inside
 * the manager, which reports progress, success and failure back here because this activity
 * registers as its upload callback in bindListeners and unregisters in onInternalDestroy.
 * submitPost repeats every check that updateDoneButtonVisibility uses to toggle the foreground
 * view over the done button.
 */
package com.garmetro.map.activity.post;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.adapter.PostBoundTopicAdapter;
import com.garmetro.map.adapter.PostUploadAssetsAdapter;
import com.garmetro.map.entity.AreaEntity;
import com.garmetro.map.entity.BriefPoiEntity;
import com.garmetro.map.entity.CityEntity;
import com.garmetro.map.entity.posts.BindLocEntity;
import com.garmetro.map.entity.posts.PostDraftEntity;
import com.garmetro.map.entity.posts.PostEntity;
import com.garmetro.map.manager.ChatManager;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.manager.account.AccountManager;
import com.garmetro.map.manager.account.BaseLoginHandler;
import com.garmetro.map.manager.config.PostDraftManager;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.NetworkMonitor;
import com.garmetro.map.network.api.PostUploadTask;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.LocationMonitor;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.LocationSearchView;
import com.garmetro.map.view.TextAwesome;
import com.garmetro.map.view.post.PostHudView;
import com.jaychang.srv.SimpleRecyclerView;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for bound-topic deletions, upload progress and results, and the location
 * search overlay, so all three report back into the same draft.
 */
public class PostEditDescActivity extends PostBaseActivity implements PostBoundTopicAdapter.TopicEventListener, PostUploadTask.UploadListener, LocationSearchView.LocationSearchListener {
    public static final String TAG = "PostEditDescActivity";

    /**
     * Text longer than this is still accepted by the field. It is recoloured, counted in red, and
     * blocks submission. Lengths are String.length() values, so they count UTF-16 units rather
     * than visible characters.
     */
    private static final int MAX_DESC_LENGTH = 1500;
    /**
     * Request code passed to PostSearchTopicActivity and matched again in onActivityResult.
     */
    private static int topicSearchRequestCode = 3;

    private LocationSearchView locationSearchView;
    private TextAwesome titleBackIcon;
    private TextView titleRightButton, inputMaxNumText, inputNumText, addLocationText, selectedTopicNumText, cancelButton;
    private TextAwesome addLocationIcon;
    private EditText inputEditText;
    PostHudView hudView;
    private View titleRightForegroundView, lineLocationToTopicView, lineTopicToTopicListView, topicsContainerView, locationContainerView, locationReminderView, descriptionReminderView;
    private SimpleRecyclerView assetsListView, topicListView;

    private PostUploadAssetsAdapter assetsAdapter;
    private PostBoundTopicAdapter boundTopicAdapter;

    /**
     * One listener shared by every clickable view registered in bindListeners, dispatching on view
     * id.
     */
    private SingleClickListener clickListener = new SingleClickListener() {
        @Override
        public final void onSingleClick(View view) {
            switch (view.getId()) {
                case R.id.awesomeTitleBack:
                    onBackPressed();
                    break;
                case R.id.buttonTitleRight:
                    submitPost();
                    break;
                // The field was made non-focusable by setInputFocusable(false), so a
                // tap must restore focus here.
                case R.id.etInput:
                    descriptionReminderView.setVisibility(View.GONE);
                    setInputFocusable(true);
                    break;
                case R.id.locationContainer:
                    showLocationSearch();
                    break;
                case R.id.topicsContainer:
                    openTopicSearch();
                    break;
                case R.id.tvCancel:
                    // The draft is saved before the dialog appears, so it stays saved whichever
                    // button is pressed. Only the positive button leaves the post flow.
                    PostDraftManager.getInstance().saveDraft("manual");
                    showSaveDraftDialog();
                    break;
            }
        }
    };

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, PostEditDescActivity.class));
    }

    @Override
    public void onInternalCreate(Bundle savedInstanceState) {
        super.onInternalCreate(savedInstanceState);
        setContentView(R.layout.activity_post_edit_desc);

        // The funnel event is logged only while the flag set in PostPoiBindingActivity is true.
        // Clearing the flag stops a recreated activity from logging the event again.
        if (PostPoiBindingActivity.showPoiBindingFunnelOnce) {
            Analytics.onEvent("funnel_enter_post_edit_desc");
            PostPoiBindingActivity.showPoiBindingFunnelOnce = false;
        }

        initViews();
        bindListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records this step as the current one each time the screen returns to the foreground.
        PostDraftManager.getInstance().setCurrentPostProcess("DescEdit");
    }

    private void initViews() {
        initTitleViews();
        hudView = findViewById(R.id.postHudView);
        locationSearchView = findViewById(R.id.locationSearchView);
        // The overlay starts with no data and no selection. showLocationSearch fills in guesses
        // and the current binding when the overlay is opened.
        locationSearchView.setLocationData(null, null, null);
        locationSearchView.setSelectedCityAndArea(null, null, false);
        inputEditText = findViewById(R.id.etInput);
        inputMaxNumText = findViewById(R.id.tvInputMaxNum);
        inputMaxNumText.setText("/" + MAX_DESC_LENGTH);
        inputNumText = findViewById(R.id.tvInputNum);

        descriptionReminderView = findViewById(R.id.tvDescriptionReminder);
        assetsListView = (SimpleRecyclerView) findViewById(R.id.listView);
        assetsAdapter = new PostUploadAssetsAdapter();
        assetsListView.setAdapter(assetsAdapter);
        // The asset thumbnails come straight from the draft's asset list.
        assetsAdapter.replaceData(PostDraftManager.getInstance().getPostDraft().assets);
        // An empty TextView used as a header and sized 3dp wide and full height acts only as a
        // leading gap in the list. The topic list uses the same trick with 10dp on both ends.
        assetsAdapter.addHeaderView(new TextView(this));
        View header = assetsAdapter.getHeaderLayout();
        ViewGroup.LayoutParams headerParams = header.getLayoutParams();
        headerParams.width = CKUtil.dip2px(3.0F);
        headerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        header.setLayoutParams(headerParams);

        locationContainerView = findViewById(R.id.locationContainer);
        locationReminderView = findViewById(R.id.tvLocationReminder);
        addLocationIcon = (TextAwesome) findViewById(R.id.taAddLocationIcon);
        addLocationText = (TextView) findViewById(R.id.tvAddLocation);
        // When the assets already carry a location, hasPostLocationOrAssets is satisfied, so the
        // manual location row is hidden.
        if (PostDraftManager.getInstance().getPostDraft().hasAssetsLocation()) {
            locationContainerView.setVisibility(View.GONE);
        } else {
            locationContainerView.setVisibility(View.VISIBLE);
        }

        lineLocationToTopicView = findViewById(R.id.lineLocationToTopic);
        topicsContainerView = findViewById(R.id.topicsContainer);
        selectedTopicNumText = (TextView) findViewById(R.id.tvSelectedTopicNum);
        lineTopicToTopicListView = findViewById(R.id.lineTopicToTopicList);
        topicListView = (SimpleRecyclerView) findViewById(R.id.topicListView);
        boundTopicAdapter = new PostBoundTopicAdapter(R.layout.cell_bound_topic);
        topicListView.setAdapter(boundTopicAdapter);
        boundTopicAdapter.addHeaderView(new TextView(this));
        View headerTopic = boundTopicAdapter.getHeaderLayout();
        ViewGroup.LayoutParams headerTopicParams = headerTopic.getLayoutParams();
        headerTopicParams.width = CKUtil.dip2px(10.0F);
        headerTopicParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        headerTopic.setLayoutParams(headerTopicParams);

        boundTopicAdapter.addFooterView(new TextView(this));
        View footerTopic = boundTopicAdapter.getFooterLayout();
        ViewGroup.LayoutParams footerTopicParams = footerTopic.getLayoutParams();
        footerTopicParams.width = CKUtil.dip2px(10.0F);
        footerTopicParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        footerTopic.setLayoutParams(footerTopicParams);

        // Must run after the location row's visibility is set above, because
        // updateTopicsVisibility reads it. updateLocationView also returns early while
        // the row is hidden.
        updateTopicsView();
        updateLocationView();
    }

    private void updateLocationView() {
        // Nothing to refresh while the row is hidden, as it is whenever the assets carry a
        // location.
        if (locationContainerView.getVisibility() != View.VISIBLE) return;
        if (PostDraftManager.getInstance().getPostDraft().hasPostLocation()) {
            addLocationIcon.setText(R.string.fa_custom_post_poi);
            addLocationText.getPaint().setFakeBoldText(true);
            BindLocEntity bindLocEntity = PostDraftManager.getInstance().getPostDraft().bind_loc;
            // Without a brief POI the binding's own title is shown. Otherwise the label is the
            // city name looked up from the POI's citycode, a middle dot, and the POI title.
            addLocationText.setText(bindLocEntity.brief_poi == null ? bindLocEntity.getTitle() :
                    (AreasManager.getCityName(bindLocEntity.brief_poi.citycode) + "·" + bindLocEntity.brief_poi.title));
        } else {
            addLocationIcon.setText(R.string.fa_custom_post_poi);
            addLocationText.getPaint().setFakeBoldText(false);
            addLocationText.setText("添加帖子位置信息");
        }
    }

    private void updateTopicsView() {
        // With topics bound, the list is filled and the counter reads the bound count over
        // MAX_TOPIC_COUNT, e.g. 2 of 5 when the maximum is 5. Otherwise the list is emptied and a
        // hint replaces the counter.
        if (PostDraftManager.getInstance().getPostDraft().hasBoundTopics()) {
            topicListView.setVisibility(View.VISIBLE);
            boundTopicAdapter.replaceData(PostDraftManager.getInstance().getPostDraft().topics);
            lineTopicToTopicListView.setVisibility(View.GONE);
            selectedTopicNumText.setText("（" + PostDraftManager.getInstance().getPostDraft().topics.size() + "/" + PostDraftManager.MAX_TOPIC_COUNT +"）");
        } else {
            topicListView.setVisibility(View.GONE);
            boundTopicAdapter.replaceData(new ArrayList<>());
            lineTopicToTopicListView.setVisibility(View.VISIBLE);
            selectedTopicNumText.setText("(选合适的话题会被更多人喜欢哦～)");
        }
        // Reads the adapter data that replaceData just set, so the separator state matches the
        // list shown.
        updateTopicsVisibility();
    }

    private void updateTopicsVisibility() {
        // The separator above the topics is shown only while the location row is visible.
        lineLocationToTopicView.setVisibility(locationContainerView.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        lineTopicToTopicListView.setVisibility(boundTopicAdapter.getData().isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void initTitleViews() {
        View relativeTitle = findViewById(R.id.relativeTitleLayout);
        RelativeLayout.LayoutParams relativeTitleParams = (RelativeLayout.LayoutParams) relativeTitle.getLayoutParams();
        // Pushes the title bar down by the status bar height.
        relativeTitleParams.topMargin = CKUtil.getStatusBarHeight(this);
        relativeTitle.setLayoutParams(relativeTitleParams);

        titleBackIcon = findViewById(R.id.awesomeTitleBack);
        titleRightButton = findViewById(R.id.buttonTitleRight);
        titleRightForegroundView = findViewById(R.id.buttonTitleRightForeground);
        // inputEditText is still null here, so the check sees an empty string and shows the
        // foreground view until text arrives.
        updateDoneButtonVisibility();
        cancelButton = findViewById(R.id.tvCancel);
    }

    /**
     * The foreground view is shown when the text is empty, longer than MAX_DESC_LENGTH, or no
     * location exists from either source. For example, 1501 characters shows it. The text is not
     * trimmed here, so whitespace-only text hides the foreground view, but submitPost trims and
     * still rejects it.
     */
    final void updateDoneButtonVisibility() {
        if (titleRightButton == null) return;
        String value = inputEditText == null ? "" : inputEditText.getText().toString();
        boolean shouldShowForeground = TextUtils.isEmpty(value) || value.length() > MAX_DESC_LENGTH || !hasPostLocationOrAssets();
        titleRightForegroundView.setVisibility(shouldShowForeground ? View.VISIBLE : View.GONE);
    }

    private void bindListeners() {
        // Upload results reach this activity through this registration, which onInternalDestroy
        // removes.
        PostDraftManager.getInstance().setPostUploadCallBack(PostEditDescActivity.this);
        locationSearchView.setEventListener(this);
        titleBackIcon.setOnClickListener(clickListener);
        titleRightButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        locationContainerView.setOnClickListener(clickListener);
        topicsContainerView.setOnClickListener(clickListener);
        boundTopicAdapter.setEventListener(this);
        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int before) {
            }

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Runs on every edit, including the programmatic setText in setDescText. It refreshes
            // the done button, colour spans and counter, then copies the text into the draft.
            @Override
            public final void afterTextChanged(Editable s) {
                String value = s.toString();
                updateDoneButtonVisibility();
                updateTextSpans(s);
                // Both branches show the raw length. Only the colour changes: red above the limit,
                // manatee at or below it.
                if (value.length() > MAX_DESC_LENGTH) {
                    inputNumText.setTextColor(getResources().getColor(R.color.red));
                    inputNumText.setText(String.valueOf(value.length()));
                } else {
                    inputNumText.setTextColor(getResources().getColor(R.color.manatee));
                    inputNumText.setText(String.valueOf(value.length()));
                }
                // The draft keeps a trimmed copy, while the field keeps any leading or trailing
                // spaces the user typed.
                PostDraftManager.getInstance().getPostDraft().desc = value.trim();
            }
        });
        inputEditText.setOnClickListener(clickListener);
        // Must come after the watcher is attached. Setting the draft's text then fires
        // afterTextChanged, which initialises the counter, spans and done button from the restored
        // description.
        setDescText();
    }

    private void setDescText() {
        String desc = PostDraftManager.getInstance().getPostDraft().desc;
        inputEditText.setText(desc);
        // Puts the cursor at the end of the restored text, or at 0 when the description is null or
        // empty.
        inputEditText.setSelection(TextUtils.isEmpty(desc) ? 0 : desc.length());
    }

    /**
     * Colours the first MAX_DESC_LENGTH characters taupe and any overflow timberwolf. For a
     * 1600-character text, 0..1500 is taupe and 1500..1600 is timberwolf. Empty text gets no span.
     */
    private void updateTextSpans(Editable s) {
        String inputText = s.toString();
        if (TextUtils.isEmpty(inputText)) return;
        int len = inputText.length();
        if (len > MAX_DESC_LENGTH) {
            s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.taupe)), 0, MAX_DESC_LENGTH, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.timberwolf)), MAX_DESC_LENGTH, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.taupe)), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Either a location picked on this screen or one carried by the assets is enough.
     */
    private static boolean hasPostLocationOrAssets() {
        return PostDraftManager.getInstance().getPostDraft().hasPostLocation()
                || PostDraftManager.getInstance().getPostDraft().hasAssetsLocation();
    }

    /**
     * Turning focus off also hides the keyboard. Because the field then cannot take focus by
     * touch, the etInput click case is what turns it back on.
     */
    private void setInputFocusable(boolean focusable) {
        if (focusable) {
            inputEditText.setFocusable(true);
            inputEditText.setFocusableInTouchMode(true);
            inputEditText.requestFocus();
            showKeyboard(inputEditText);
        } else {
            inputEditText.setFocusable(false);
            inputEditText.clearFocus();
            hideKeyboard(inputEditText);
        }
    }

    /**
     * Checks run in a fixed order: asset validity, empty text, length, location, then login. The
     * first failure shows its own hint and returns without uploading.
     */
    private void submitPost() {
        setInputFocusable(false);

        // 先检查所有素材是否有效
        if (!PostDraftManager.getInstance().isAllAssetsValid()) {
            // The dialog only informs the user. Dismissing it leaves the draft unchanged.
            showAssetsChangedDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            return;
        }

        // 没有填内容的话
        String inputText = inputEditText.getText().toString().trim();
        if (TextUtils.isEmpty(inputText)) {
            descriptionReminderView.setVisibility(View.VISIBLE);
            return;
        }

        // 超过1500字
        if (inputText.length() > MAX_DESC_LENGTH) {
            // Uses the trimmed length, so trailing spaces alone can't trip the limit here,
            // although they do in updateDoneButtonVisibility.
            CKUtil.showCenterShortToast(PostEditDescActivity.this, "字数上限为" + MAX_DESC_LENGTH + "字哦～");
            return;
        }

        setInputFocusable(false);

        // 没有选择地理位置
        if (!hasPostLocationOrAssets()) {
            // Marks the location row with a reminder and a highlighted background.
            // showLocationSearch clears both when the row is tapped.
            locationReminderView.setVisibility(View.VISIBLE);
            locationContainerView.setBackgroundResource(R.drawable.shape_post_upload_add_location_bg);
            return;
        }

        // A logged-out user only gets a prompt to log in with WeChat. This path starts no upload.
        if (!AccountManager.getInstance().isLoggedIn()) {
            CKUtil.showAlertDialog(CKUtil.createCommonDialog(
                    R.string.post_login_reminder_text, R.string.cancel, R.string.wechat_login,
                    true, this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            AccountManager.getInstance().loginWithWechat(BaseLoginHandler.LoginPurpose.UploadPost, true);
                        }
                    }));
        } else {
            // Confirming calls startUpload. Cancel just closes the dialog.
            CKUtil.showAlertDialog(CKUtil.createCommonDialog(R.string.post_upload_dialog_text, R.string.cancel,
                    R.string.post_upload_dialog_posBtnNameId, true, true, this, null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            startUpload();
                        }
                    }));
        }
    }

    private void startUpload() {
        // Ignores the request while the manager reports an upload in progress, so a second
        // confirmation can't start a duplicate.
        if (PostDraftManager.getInstance().isUploadingPost()) return;
        hudView.setVisibility(View.VISIBLE);
        hudView.setLoading(true);
        PostDraftEntity postDraftEntity = PostDraftManager.getInstance().getPostDraft();
        // The user id is stamped onto the draft just before upload, not when the draft is created.
        postDraftEntity.ck_id = AccountManager.getInstance().getUserCKID();
        LatLng latLng = LocationMonitor.getInstance().getLatLng();
        // The device position is added only when LocationMonitor has one. Otherwise upload_loc
        // keeps whatever the draft already held.
        if (latLng != null) {
            postDraftEntity.upload_loc = CKUtil.latLngToFormatString(latLng.getLatitude(), latLng.getLongitude());
        }
        // From here on, the HUD is driven by onPostUploadProgressChange and closed by the success
        // or failure callback.
        PostDraftManager.getInstance().startPostUpload();
    }

    /**
     * The positive button ends the whole post flow through PostPoiBindingActivity. The other
     * button only closes the dialog and stays on this screen.
     */
    private void showSaveDraftDialog() {
        CKUtil.showAlertDialog(CKUtil.createCommonDialog(R.string.draft_save_success_dialog_text,
                R.string.draft_save_success_dialog_negBtnNameId, R.string.draft_save_success_dialog_posBtnNameId, true, true, this,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        PostPoiBindingActivity.finishPostProcess(PostEditDescActivity.this);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }));
    }

    /**
     * Shows the same confirmation dialog that submitPost shows for a logged-in user, leading to
     * startUpload.
     */
    private void showPostConfirmDialog() {
        CKUtil.showAlertDialog(CKUtil.createCommonDialog(R.string.post_upload_dialog_text, R.string.cancel,
                R.string.post_upload_dialog_posBtnNameId, true, true, this, null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        startUpload();
                    }
                }));
    }

    /**
     * Opening the overlay clears the missing-location reminder and highlight set by submitPost.
     */
    private void showLocationSearch() {
        locationReminderView.setVisibility(View.INVISIBLE);
        locationContainerView.setBackground(null);
        locationSearchView.setVisibility(View.VISIBLE);
        locationSearchView.setGuessRegions(PostDraftManager.getInstance().getGuessRegions());
        // Preselects the city and area of an existing binding, or nothing when there is none.
        if (PostDraftManager.getInstance().getPostDraft().hasPostLocation()) {
            locationSearchView.setSelectedCityAndArea(
                    PostDraftManager.getInstance().getPostDraft().bind_loc.citycode,
                    PostDraftManager.getInstance().getPostDraft().bind_loc.areacode, true);
        } else {
            locationSearchView.setSelectedCityAndArea(null, null, true);
        }
    }

    /**
     * Passes the current topics so the search screen starts from them. The new list comes back
     * through onActivityResult.
     */
    private void openTopicSearch() {
        PostSearchTopicActivity.startActivity(PostEditDescActivity.this,
                PostDraftManager.getInstance().getPostDraft().topics, topicSearchRequestCode);
    }

    @Override
    public void onLocationSearchTitleLeftClicked() {
        locationSearchView.setVisibility(View.GONE);
    }

    /**
     * Clearing both city and area removes the binding entirely. Otherwise the existing binding is
     * reused, or a new one is created, and its city and area codes are set from the selection,
     * with null for a missing part.
     */
    @Override
    public void onLocationSearchTitleRightClicked(CityEntity city, AreaEntity area) {
        BindLocEntity bindLocEntity = PostDraftManager.getInstance().getPostDraft().bind_loc;
        if (city == null && area == null) {
            bindLocEntity = null;
        } else {
            bindLocEntity = (bindLocEntity == null) ? new BindLocEntity() : bindLocEntity;
            bindLocEntity.setBrief_poi(null, "'");
            bindLocEntity.setCitycode(city == null ? null : city.citycode);
            bindLocEntity.areacode = area == null ? null : area.areacode;
        }
        // Written back because the local variable may now be a new entity or null, and reassigning
        // it alone would not change the draft.
        PostDraftManager.getInstance().getPostDraft().bind_loc = bindLocEntity;
        locationSearchView.setVisibility(View.GONE);
        updateLocationView();
        updateDoneButtonVisibility();
    }

    @Override
    public void onBriefPoiItemClicked(BriefPoiEntity briefPoiEntity) {
        BindLocEntity bindLocEntity = PostDraftManager.getInstance().getPostDraft().bind_loc;
        bindLocEntity = bindLocEntity == null ? new BindLocEntity() : bindLocEntity;
        String bindStage = "search";
        bindLocEntity.setBrief_poi(briefPoiEntity, bindStage);
        // The POI's codes replace any city or area chosen earlier, so the binding stays consistent
        // with the POI.
        bindLocEntity.citycode = briefPoiEntity.citycode;
        bindLocEntity.areacode = briefPoiEntity.areacode;
        PostDraftManager.getInstance().getPostDraft().bind_loc = bindLocEntity;
        locationSearchView.setVisibility(View.GONE);
        updateLocationView();
        updateDoneButtonVisibility();
    }

    /**
     * When a search finds nothing, the user's query is forwarded to an assistant chat, tagged as
     * coming from the post region search.
     */
    @Override
    public void onLocationSearchEmptyFeedBackClicked(String inputText) {
        ChatManager.getInstance().startAssistantChat(
                PostEditDescActivity.this,
                ChatManager.ChatFrom.POST_POI_SEARCH_REGION,
                getString(R.string.search_city_feedback_to_handler_text, inputText));
    }

    /**
     * Does nothing for an empty title, when no topics are bound, or when the title isn't in the
     * draft's list.
     */
    @Override
    public void onDeleteTopicBtnClicked(String topicTitle) {
        if (TextUtils.isEmpty(topicTitle)) return;
        if (!PostDraftManager.getInstance().getPostDraft().hasBoundTopics()) return;
        if (!PostDraftManager.getInstance().getPostDraft().topics.remove(topicTitle)) return;
        // 被移除的话题放到最近话题列表的最前面
        PostDraftManager.recentTopics.remove(topicTitle);
        // Removing before inserting keeps the title listed once. For example, recent [a, b, c]
        // with b deleted becomes [b, a, c].
        PostDraftManager.recentTopics.add(0, topicTitle);
        updateTopicsView();
    }

    @Override
    public void onPostUploadSuccess(CKHTTPJsonResponse response) {
        hudView.setVisibility(View.GONE);
        hudView.setLoading(false);
        PostEntity postEntity = JSON.toJavaObject(response.data.getJSONObject("post"), PostEntity.class);
        PostPoiBindingActivity.finishPostProcess(PostEditDescActivity.this);
        Activity currActivity = CKMapApplication.getActiveActivity();
        if (currActivity != null) {
            PostsForSingleOneActivity.startActivity(currActivity, postEntity, true);
        }
        // The draft is reset only after navigation, so the shared draft is not cleared while this
        // screen is still using it.
        PostDraftManager.getInstance().reset();
    }

    @Override
    public void onPostUploadFailure(Exception e) {
        CKUtil.showAlertDialog(
                CKUtil.createCommonDialog("",
                        NetworkMonitor.getInstance().isNetworkOK() ? e.getMessage() : "网络异常，请检查网络设置或稍后重试",
                        getResources().getString(R.string.i_know), "", true, false, this, null, null),
                false);
        hudView.setVisibility(View.GONE);
        hudView.setLoading(false);
    }

    @Override
    public void onPostUploadProgressChange(int uploadPercent) {
        // Called repeatedly during upload, e.g. 40 shows as 40% in the HUD text.
        hudView.setText("正在发布..." + uploadPercent + "%");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without data, such as a cancelled search, leaves the topics untouched.
        if (data == null) return;
        if (requestCode == topicSearchRequestCode && resultCode == PostSearchTopicActivity.resultCode) {
            List topicBriefEntities = (List) data.getSerializableExtra(PostSearchTopicActivity.selectedTopicsKey);
            // The returned list replaces the draft's topics outright rather than being merged with
            // them.
            PostDraftManager.getInstance().getPostDraft().topics = topicBriefEntities;
            updateTopicsView();
        }
    }

    @Override
    public final void onInternalDestroy() {
        super.onInternalDestroy();
        PostDraftManager.getInstance().setPostUploadCallBack(null);
        hideKeyboard(inputEditText);
    }

    @Override
    public void onBackPressed() {
        if (hudView.getVisibility() == View.VISIBLE) return;
        if (locationSearchView.getVisibility() == View.VISIBLE) {
            boolean result = locationSearchView.onBackPressed();
            if (result) return;
            locationSearchView.setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
    }
}
