/*
 * Edits an already published post's description, post-level location and topics, then sends the
 * edits to the server. The post arrives through the intent. It is kept as originalPost, and a
 * clone, editedPost, receives every change from the text watcher, the location search callbacks
 * and the topic picker result. Each change refreshes the matching views and the submit button's
 * overlay. handleSubmit checks the text, location and login, then uses hasChanges to choose
 * between an upload confirmation and simply finishing. onBackPressed uses the same comparison to
 * ask before discarding edits.
 */
package com.garmetro.map.activity.post;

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
import com.garmetro.map.adapter.PostBoundTopicAdapter;
import com.garmetro.map.adapter.PostReEditAssetsAdapter;
import com.garmetro.map.entity.AreaEntity;
import com.garmetro.map.entity.BriefPoiEntity;
import com.garmetro.map.entity.CityEntity;
import com.garmetro.map.entity.posts.BindLocEntity;
import com.garmetro.map.entity.posts.PostEntity;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.manager.ChatManager;
import com.garmetro.map.manager.account.AccountManager;
import com.garmetro.map.manager.account.BaseLoginHandler;
import com.garmetro.map.manager.config.PostDraftManager;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.NetworkMonitor;
import com.garmetro.map.network.api.PostApi;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.utils.ObjectCloner;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.LocationSearchView;
import com.garmetro.map.view.TextAwesome;
import com.garmetro.map.view.post.PostHudView;
import com.jaychang.srv.SimpleRecyclerView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

public class PostReEditActivity extends PostBaseActivity
        implements PostBoundTopicAdapter.TopicEventListener, LocationSearchView.LocationSearchListener {

    /**
     * Character limit for the description. It drives the counter colour, the highlight split, the
     * submit overlay and the submit check, but typing past it is never blocked.
     */
    private static final int MAX_DESC_LENGTH = 1500;
    /**
     * Intent extra key shared by startActivity, which writes the post, and onInternalCreate, which
     * reads it.
     */
    private static String postExtraKey = "key_post";
    /**
     * Request code for PostSearchTopicActivity; onActivityResult accepts topic results only when
     * this code matches.
     */
    private static int topicRequestCode = 2;
    /**
     * Post as received, used as the baseline for hasChanges and as the source of the initial
     * description text.
     */
    private PostEntity originalPost;
    /**
     * Working copy that every edit goes into and whose fields uploadPost sends.
     */
    PostEntity editedPost;

    TextView inputNumView;
    private View descriptionReminder;
    private EditText inputEdit;
    private LocationSearchView locationSearchView;
    private View locationContainer;
    private TextAwesome addLocationIcon;
    private View locationReminder;
    private TextView addLocationText;
    private View locationTopicDivider;
    private View topicsContainer;
    private TextView selectedTopicNumText;
    private View topicListDivider;
    private SimpleRecyclerView topicListView;
    private PostBoundTopicAdapter boundTopicAdapter;

    private TextView backButton;
    private TextView rightButton;
    /**
     * Overlay on the submit button, shown while the input would fail the checks in
     * updateTitleRightState.
     */
    private View titleRightForeground;
    /**
     * Loading overlay shown during upload; while it is visible, onBackPressed ignores back
     * presses.
     */
    PostHudView hudView;

    @Override
    public void onInternalCreate(Bundle savedInstanceState) {
        super.onInternalCreate(savedInstanceState);
        setContentView(R.layout.activity_post_re_edit);
        originalPost = (PostEntity) getIntent().getSerializableExtra(postExtraKey);
        editedPost = (PostEntity) ObjectCloner.clone(originalPost);
        // Finishes before any view setup when no copy exists, so every later method can rely on
        // editedPost being non-null.
        if (editedPost == null) {
            finish();
            return;
        }
        // initView must run before bindListeners, because listeners attach to views found there
        // and restoreDescription fires the watcher, which writes to inputNumView.
        initView();
        bindListeners();
    }

    private void bindListeners() {
        locationSearchView.setEventListener(this);
        backButton.setOnClickListener(clickListener);
        rightButton.setOnClickListener(clickListener);
        locationContainer.setOnClickListener(clickListener);
        topicsContainer.setOnClickListener(clickListener);
        boundTopicAdapter.setEventListener(this);
        // On each edit the watcher re-evaluates the submit overlay, recolours the text, updates
        // the counter and stores the trimmed text into editedPost.desc.
        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            /**
             * 根据输入的字数更新提交按钮、文字颜色和字数显示
             */
            @Override
            public void afterTextChanged(final Editable editable) {
                String text = editable.toString();
                updateTitleRightState();
                highlightText(editable);
                // The counter shows the raw length, whitespace included; for example, 1501
                // characters show "1501" in red beside "/1500".
                if (text.length() > MAX_DESC_LENGTH) {
                    inputNumView.setTextColor(getResources().getColor(R.color.red));
                    inputNumView.setText(String.valueOf(text.length()));
                } else {
                    inputNumView.setTextColor(getResources().getColor(R.color.manatee));
                    inputNumView.setText(String.valueOf(text.length()));
                }
                // Stored trimmed, so with an original of "hi", typing "hi " still counts as
                // unchanged in descChanged.
                editedPost.desc = text.trim();
            }
        });
        inputEdit.setOnClickListener(clickListener);
        // Runs last because setText fires afterTextChanged, which initialises the counter, the
        // highlight and editedPost.desc from the original description.
        restoreDescription();
    }

    private void restoreDescription() {
        String desc = originalPost.desc;
        inputEdit.setText(desc);
        // Puts the cursor at the end of the restored text, or at 0 when there is no description.
        inputEdit.setSelection(TextUtils.isEmpty(desc) ? 0 : desc.length());
    }

    /**
     * Colours the first MAX_DESC_LENGTH characters taupe and any overflow timberwolf; with 1600
     * characters, the spans cover 0–1500 and 1500–1600.
     */
    private void highlightText(Editable editable) {
        String text = editable.toString();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        int length = text.length();
        if (length > MAX_DESC_LENGTH) {
            editable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color
                            .taupe)), 0,
                    MAX_DESC_LENGTH,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            editable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color
                            .timberwolf)),
                    MAX_DESC_LENGTH, length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            editable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color
                            .taupe)), 0, length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * A single listener shared by the back, submit, input, location and topic views, dispatching
     * on view id.
     */
    private SingleClickListener clickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.awesomeTitleBack:
                    onBackPressed();
                    break;
                case R.id.buttonTitleRight:
                    handleSubmit();
                    break;
                case R.id.etInput:
                    // Tapping the input hides the reminder that an empty submit shows.
                    descriptionReminder.setVisibility(View.GONE);
                    setInputFocusable(true);
                    break;
                case R.id.locationContainer:
                    showLocationSearch();
                    break;
                case R.id.topicsContainer:
                    openTopicSearch();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * A location on the post itself or on its assets satisfies the submit check and the title
     * overlay.
     */
    private boolean hasAnyLocation() {
        return editedPost.hasPostLocation() || editedPost.hasAssetsLocation();
    }

    /**
     * With focusable true, the input gets focus and the keyboard. With false, focus and keyboard
     * go away, as before submit checks and dialogs.
     */
    private void setInputFocusable(boolean focusable) {
        if (focusable) {
            inputEdit.setFocusable(true);
            inputEdit.setFocusableInTouchMode(true);
            inputEdit.requestFocus();
            showKeyboard(inputEdit);
        } else {
            inputEdit.setFocusable(false);
            inputEdit.clearFocus();
            hideKeyboard(inputEdit);
        }
    }

    private void handleSubmit() {
        // Drops focus and the keyboard first, so the reminders, toasts and dialogs below are not
        // covered by the keyboard.
        setInputFocusable(false);
        String text = inputEdit.getText().toString().trim();
        // Checked on trimmed text, so whitespace-only input shows the empty reminder and trailing
        // spaces don't count toward the limit.
        if (TextUtils.isEmpty(text)) {
            descriptionReminder.setVisibility(View.VISIBLE);
            return;
        } else if (text.length() > MAX_DESC_LENGTH) {
            CKUtil.showCenterShortToast(this, "字数上限为" + MAX_DESC_LENGTH + "字哦～");
            return;
        }
        setInputFocusable(false);
        // Without any location, the reminder shows and the location row gets a highlighted
        // background; showLocationSearch clears both.
        if (!hasAnyLocation()) {
            locationReminder.setVisibility(View.VISIBLE);
            locationContainer.setBackgroundResource(R.drawable.shape_post_upload_add_location_bg);
            return;
        }
        // When logged out, the dialog offers a WeChat login and this method returns; nothing here
        // resumes the submit afterwards.
        if (!AccountManager.getInstance().isLoggedIn()) {
            CKUtil.showAlertDialog(CKUtil.createCommonDialog(R.string.post_login_reminder_text,
                    R.string.cancel, R.string.wechat_login, true, this, new DialogInterface
                            .OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            AccountManager.getInstance().loginWithWechat(BaseLoginHandler.LoginPurpose.UploadPost,
                                    true);
                        }
                    }));
            return;
        }
        // Confirms an upload only when something differs from the original; with no differences
        // the screen just closes.
        if (hasChanges()) {
            showUploadDialog();
        } else {
            finish();
        }
    }

    private void uploadPost() {
        // The HUD also blocks back presses until one of the callbacks hides it.
        hudView.setVisibility(View.VISIBLE);
        hudView.setLoading(true);
        PostApi.editPost(this, editedPost.post_id, editedPost.desc, editedPost.topics, editedPost
                .bind_loc, new ResultCallback<CKHTTPJsonResponse>() {
            @Override
            public void onError(Request request, Exception e) {
                hudView.setVisibility(View.GONE);
                hudView.setLoading(false);
                // The error text depends on whether NetworkMonitor reports a working network.
                String errorMsg = NetworkMonitor.getInstance().isNetworkOK() ? "操作失败，请稍后重试" :
                        getResources().getString(R.string.no_network_error_msg);
                CKUtil.showCenterShortToast(PostReEditActivity.this, errorMsg);
            }

            @Override
            public void onResponse(CKHTTPJsonResponse response) {
                hudView.setVisibility(View.GONE);
                hudView.setLoading(false);
                // On success, the "post" object in the response data becomes a new PostEntity,
                // published as "PostDataChanged" before the screen closes. On failure, the server
                // message is shown and the screen stays open for another try.
                if (response.isRespOK()) {
                    PostEntity reEditPost = JSON.toJavaObject(response.data.getJSONObject("post"),
                            PostEntity.class);
                    EventPublisher.publishEvent("PostDataChanged", reEditPost);
                    CKUtil.showCenterShortToast(PostReEditActivity.this, getResources().getString
                            (R.string.re_edit_success));
                    finish();
                } else {
                    CKUtil.showCenterShortToast(PostReEditActivity.this, response.msg);
                }
            }
        });
    }

    private void showLocationSearch() {
        // Clears the reminder and highlighted background that a failed submit sets.
        locationReminder.setVisibility(View.INVISIBLE);
        locationContainer.setBackground(null);
        locationSearchView.setVisibility(View.VISIBLE);
        // Preselects the current city and area only when the post has its own location; otherwise
        // it opens with no selection.
        if (editedPost.hasPostLocation()) {
            locationSearchView.setSelectedCityAndArea(editedPost.bind_loc.citycode,
                    editedPost.bind_loc.areacode, true);
        } else {
            locationSearchView.setSelectedCityAndArea(null, null, true);
        }
    }

    private void openTopicSearch() {
        // Passes the current topics; the picker's choice returns through onActivityResult under
        // topicRequestCode.
        PostSearchTopicActivity.startActivity(this, editedPost.topics, topicRequestCode);
    }

    private void initView() {
        initTitleBar();
        hudView = (PostHudView) findViewById(R.id.postHudView);
        locationSearchView = (LocationSearchView) findViewById(R.id.locationSearchView);
        // Starts the search view with no location data and no selection; showLocationSearch sets
        // the selection when the view is opened.
        locationSearchView.setLocationData(null, null, null);
        locationSearchView.setSelectedCityAndArea(null, null, false);
        inputEdit = (EditText) findViewById(R.id.etInput);
        TextView inputMaxNum = (TextView) findViewById(R.id.tvInputMaxNum);
        inputMaxNum.setText("/" + MAX_DESC_LENGTH);
        inputNumView = (TextView) findViewById(R.id.tvInputNum);
        descriptionReminder = findViewById(R.id.tvDescriptionReminder);
        SimpleRecyclerView photoListView = (SimpleRecyclerView) findViewById(R.id.listView);
        PostReEditAssetsAdapter assetsAdapter = new PostReEditAssetsAdapter();
        photoListView.setAdapter(assetsAdapter);
        // Shows the post's assets, with a 3dp header view acting as leading spacing.
        assetsAdapter.replaceData(editedPost.assets);
        assetsAdapter.addHeaderView(new TextView(this));
        ViewGroup headerLayout = assetsAdapter.getHeaderLayout();
        ViewGroup.LayoutParams params = headerLayout.getLayoutParams();
        params.width = CKUtil.dip2px(3.0f);
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        headerLayout.setLayoutParams(params);

        locationContainer = findViewById(R.id.locationContainer);
        locationReminder = findViewById(R.id.tvLocationReminder);
        addLocationIcon = (TextAwesome) findViewById(R.id.taAddLocationIcon);
        addLocationText = (TextView) findViewById(R.id.tvAddLocation);
        // The location row appears only for posts that already have a post-level location.
        // updateLocationView and updateDividers follow this visibility, so posts located only
        // through assets never get a location row here.
        locationContainer.setVisibility(editedPost.hasPostLocation() ? View.VISIBLE : View.GONE);
        locationTopicDivider = findViewById(R.id.lineLocationToTopic);

        topicsContainer = findViewById(R.id.topicsContainer);
        selectedTopicNumText = (TextView) findViewById(R.id.tvSelectedTopicNum);
        topicListDivider = findViewById(R.id.lineTopicToTopicList);
        topicListView = (SimpleRecyclerView) findViewById(R.id.topicListView);
        boundTopicAdapter = new PostBoundTopicAdapter(R.layout.cell_bound_topic);
        topicListView.setAdapter(boundTopicAdapter);

        // Adds 10dp spacers at both ends of the topic list.
        boundTopicAdapter.addHeaderView(new TextView(this));
        ViewGroup.LayoutParams headerParams = boundTopicAdapter.getHeaderLayout()
                .getLayoutParams();
        headerParams.width = CKUtil.dip2px(10f);
        headerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        boundTopicAdapter.getHeaderLayout().setLayoutParams(headerParams);
        boundTopicAdapter.addFooterView(new TextView(this));
        ViewGroup.LayoutParams footerParams = boundTopicAdapter.getFooterLayout()
                .getLayoutParams();
        footerParams.width = CKUtil.dip2px(10f);
        footerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        boundTopicAdapter.getFooterLayout().setLayoutParams(footerParams);
        // Runs after locationContainer's visibility is set, because updateDividers reads it.
        updateTopicsView();
        updateLocationView();
    }

    private void initTitleBar() {
        View titleLayout = findViewById(R.id.relativeTitleLayout);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleLayout
                .getLayoutParams();
        // Pushes the title bar below the status bar by the status bar's height.
        layoutParams.topMargin = CKUtil.getStatusBarHeight(this);
        titleLayout.setLayoutParams(layoutParams);

        backButton = (TextView) findViewById(R.id.awesomeTitleBack);
        rightButton = (TextView) findViewById(R.id.buttonTitleRight);
        titleRightForeground = findViewById(R.id.buttonTitleRightForeground);
        // Runs before inputEdit is found, so the null guard below treats the content as empty and
        // the overlay starts visible.
        updateTitleRightState();
    }

    final void updateTitleRightState() {
        // The guards let this run from the watcher or from initTitleBar, whichever views already
        // exist.
        if (rightButton == null) {
            return;
        }
        String content = "";
        if (inputEdit != null) {
            content = inputEdit.getText().toString();
        }
        // Uses raw, untrimmed text; for example, "abc" with no location keeps the overlay visible
        // until a location is set.
        if (TextUtils.isEmpty(content) || content.length() > MAX_DESC_LENGTH || !hasAnyLocation()) {
            titleRightForeground.setVisibility(View.VISIBLE);
        } else {
            titleRightForeground.setVisibility(View.GONE);
        }
    }

    private void updateLocationView() {
        // Nothing to refresh while the row is hidden.
        if (locationContainer.getVisibility() != View.VISIBLE) {
            return;
        }
        if (editedPost.hasPostLocation()) {
            addLocationIcon.setText(R.string.fa_custom_post_poi);
            addLocationText.getPaint().setFakeBoldText(true);
            String addLocText;
            BindLocEntity bind_loc = editedPost.bind_loc;
            // A city or area choice clears the POI, so the label comes from bind_loc.getTitle(). A
            // POI choice shows the city name and the POI title joined by "·".
            if (bind_loc.brief_poi == null) {
                addLocText = bind_loc.getTitle();
            } else {
                addLocText = AreasManager.getCityName(bind_loc.brief_poi.citycode) + "·" + bind_loc
                        .brief_poi.title;
            }
            addLocationText.setText(addLocText);
        } else {
            addLocationIcon.setText(R.string.fa_custom_post_poi);
            // The label is bold only while a location is set.
            addLocationText.getPaint().setFakeBoldText(false);
            addLocationText.setText("添加帖子位置信息");
        }
    }

    /**
     * The count reads "（n/MAX_TOPIC_COUNT）", e.g. "（2/5）" for two topics when the maximum is 5. The
     * divider below the row shows only when no topics are bound.
     */
    private void updateTopicsView() {
        if (editedPost.hasBoundTopics()) {
            topicListView.setVisibility(View.VISIBLE);
            boundTopicAdapter.replaceData(editedPost.topics);
            topicListDivider.setVisibility(View.GONE);
            selectedTopicNumText.setText("（" + editedPost.topics.size() + "/" + PostDraftManager
                    .MAX_TOPIC_COUNT + "）");
        } else {
            topicListView.setVisibility(View.GONE);
            // Cleared with an empty list so that updateDividers sees empty adapter data and shows
            // the divider.
            boundTopicAdapter.replaceData(new ArrayList<>());
            topicListDivider.setVisibility(View.VISIBLE);
            selectedTopicNumText.setText("(选合适的话题会被更多人喜欢哦～)");
        }
        updateDividers();
    }

    private void updateDividers() {
        // The location–topic divider follows the location row, and the topic divider shows only
        // when the adapter holds no topics.
        locationTopicDivider.setVisibility(locationContainer.getVisibility() == View.VISIBLE ?
                View.VISIBLE : View.GONE);
        topicListDivider.setVisibility(boundTopicAdapter.getData().isEmpty() ? View.VISIBLE :
                View.GONE);
    }

    public static void startActivity(Context context, PostEntity post) {
        Intent intent = new Intent(context, PostReEditActivity.class);
        // PostEntity travels as a Serializable extra, matching getSerializableExtra in
        // onInternalCreate.
        intent.putExtra(postExtraKey, post);
        context.startActivity(intent);
    }

    private void showUploadDialog() {
        CKUtil.showAlertDialog(CKUtil.createCommonDialog(R.string
                .post_re_edit_upload_dialog_text, R.string.cancel, R.string
                .confirm, true, true, this, null, new DialogInterface.OnClickListener
                () {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the confirm button starts the upload.
                uploadPost();
            }
        }));
    }

    private void showCancelDialog() {
        CKUtil.showAlertDialog(CKUtil.createCommonDialog(R.string
                .post_re_edit_cancel_upload_dialog_text, R.string.cancel, R.string
                .confirm, true, true, this, null, new DialogInterface.OnClickListener
                () {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirm closes the screen without uploading, so the edits are discarded.
                finish();
            }
        }));
    }

    @Override
    public void onLocationSearchTitleLeftClicked() {
        // Closes the search without changing the stored location.
        locationSearchView.setVisibility(View.GONE);
    }

    @Override
    public void onLocationSearchTitleRightClicked(CityEntity cityEntity, AreaEntity areaEntity) {
        // A city or area selection reuses or creates bind_loc, drops any POI and stores the codes.
        // For example, choosing only a city stores its citycode with a null areacode. When both
        // are null, the post-level location is removed.
        BindLocEntity bind_loc = editedPost.bind_loc;
        if (cityEntity != null || areaEntity != null) {
            if (bind_loc == null) {
                bind_loc = new BindLocEntity();
            }
            bind_loc.setBrief_poi(null, "'");
            bind_loc.setCitycode(cityEntity != null ? cityEntity.citycode : null);
            bind_loc.areacode = areaEntity != null ? areaEntity.areacode : null;
        } else {
            if (bind_loc != null) {
                bind_loc = null;
            }
        }
        editedPost.bind_loc = bind_loc;
        // Closes the search, then refreshes the label and the submit overlay against the new
        // location.
        locationSearchView.setVisibility(View.GONE);
        updateLocationView();
        updateTitleRightState();
    }

    @Override
    public void onBriefPoiItemClicked(BriefPoiEntity item) {
        // A POI choice replaces any earlier city or area selection, copying the city and area
        // codes from the POI itself.
        BindLocEntity bind_loc = editedPost.bind_loc;
        if (bind_loc == null) {
            bind_loc = new BindLocEntity();
        }
        bind_loc.setBrief_poi(item, "search");
        bind_loc.citycode = item.citycode;
        bind_loc.areacode = item.areacode;
        editedPost.bind_loc = bind_loc;
        locationSearchView.setVisibility(View.GONE);
        updateLocationView();
        updateTitleRightState();
    }

    @Override
    public void onLocationSearchEmptyFeedBackClicked(String cityName) {
        // Opens an assistant chat with a prefilled message naming the city that the search could
        // not find.
        ChatManager.getInstance()
                .startAssistantChat(this, ChatManager.ChatFrom.POST_POI_SEARCH_REGION,
                        getString(R.string.search_city_feedback_to_handler_text, cityName));
    }

    @Override
    public void onDeleteTopicBtnClicked(String topic) {
        // Ignores empty names and topics not currently bound.
        if (TextUtils.isEmpty(topic)) {
            return;
        }
        if (!editedPost.hasBoundTopics()) {
            return;
        }
        boolean success = editedPost.topics.remove(topic);
        if (!success) {
            return;
        }
        // Moves the removed topic to the front of recentTopics, removing any earlier copy first so
        // it appears once. For example, [a, b] becomes [b, a] after deleting b.
        PostDraftManager.recentTopics.remove(topic);
        PostDraftManager.recentTopics.add(0, topic);
        updateTopicsView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returns that carry no data are ignored.
        if (data == null) {
            return;
        }
        if (requestCode == topicRequestCode && resultCode == PostSearchTopicActivity.resultCode) {
            List<String> selectedTopics = (List<String>) data.getSerializableExtra
                    (PostSearchTopicActivity.selectedTopicsKey);
            // The picker's list replaces the bound topics as a whole.
            editedPost.topics = selectedTopics;
            updateTopicsView();
        }
    }

    @Override
    public final void onInternalDestroy() {
        super.onInternalDestroy();
        // Hides the keyboard so it does not stay open after the screen is destroyed.
        hideKeyboard(inputEdit);
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order: ignored during upload; otherwise offered to the
        // search view, which closes if it doesn't consume the press; otherwise a discard
        // confirmation when there are edits; otherwise a normal back.
        if (hudView.getVisibility() == View.VISIBLE) {
            return;
        }
        if (locationSearchView.getVisibility() == View.VISIBLE) {
            if (locationSearchView.onBackPressed()) {
                return;
            }
            locationSearchView.setVisibility(View.GONE);
            return;
        }

        if (hasChanges()) {
            CKUtil.showAlertDialog(CKUtil.createCommonDialog(R.string
                    .post_re_edit_cancel_upload_dialog_text, R.string.cancel, R.string
                    .confirm, true, true, this, null, new DialogInterface.OnClickListener
                    () {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }));
        } else {
            super.onBackPressed();
        }
    }

    private boolean hasChanges() {
        // Short-circuits at the first field found changed.
        return descChanged() || locationChanged() || topicsChanged();
    }

    private boolean descChanged() {
        // Null and empty count as the same; for example, an original of null and an edited "" give
        // false. A single empty side counts as changed, and otherwise the strings are compared
        // with equals.
        if (TextUtils.isEmpty(editedPost.desc) && TextUtils.isEmpty(originalPost.desc)) {
            return false;
        }
        return TextUtils.isEmpty(editedPost.desc) || TextUtils.isEmpty(originalPost.desc) || !editedPost.desc.equals
                (originalPost.desc);

    }

    private boolean locationChanged() {
        // Compares only the post-level bind_loc using its equals; asset locations never count as a
        // change.
        if (editedPost.hasPostLocation() && originalPost.hasPostLocation()) {
            if (!editedPost.bind_loc.equals(originalPost.bind_loc)) {
                return true;
            }
        } else if (editedPost.hasPostLocation() || originalPost.hasPostLocation()) {
            return true;
        }
        return false;
    }

    private boolean topicsChanged() {
        // Lists are compared element by element in order, so [a, b] against [b, a] counts as
        // changed.
        if (!editedPost.hasBoundTopics() && !originalPost.hasBoundTopics()) {
            return false;
        } else if (!editedPost.hasBoundTopics() || !originalPost.hasBoundTopics()) {
            return true;
        }
        if (editedPost.topics.size() != originalPost.topics.size()) {
            return true;
        }
        for (int i = 0; i < editedPost.topics.size(); i++) {
            if (!editedPost.topics.get(i).equals(originalPost.topics.get(i))) {
                return true;
            }
        }
        return false;
    }
}
