/*
 * Extends the conversation screen with start-up behaviour driven by the fragment URI and the
 * launching intent. It focuses the input and shows the soft keyboard for customer-service
 * conversations. It preloads an extraDraftText parameter into the input through the draft store,
 * and pins a send panel that sends a place carried in the intent as a rich content message.
 * onDestroy blanks that draft again, and the nested adapter crops rich content images.
 */
package io.rong.imkit.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garmetro.map.R;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.manager.ChatManager;
import com.garmetro.map.view.RCPoiSendView;

import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.adapter.MessageListAdapter;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.RichContentMessage;

import java.util.List;
import java.util.Locale;

public class CKConversationFragment extends ConversationFragment {

    /**
     * Cast from the fragment's root view in onViewCreated, so that layout must be a
     * RelativeLayout. The place panel is added to and removed from it.
     */
    private RelativeLayout rootView;

    private EditText inputEditText;

    /**
     * Non-null only while the place panel is on screen; both panel callbacks remove it and reset
     * this to null.
     */
    private RCPoiSendView rcPoiSendView;

    /**
     * super runs first so the input view exists before rc_edit_text is looked up; the draft and
     * place steps then rely on inputEditText and rootView being set.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.rootView = (RelativeLayout) view;
        this.inputEditText = view.findViewById(R.id.rc_edit_text);
        this.inputEditText.requestFocus();

        if (isCustomService()) {
            showSoftKeyboard();
        }

        setExtraDraftText();
        setPoi();
    }

    private void showSoftKeyboard() {
        if (getActivity() == null) {
            return;
        }

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * Does nothing without a last path segment or a non-empty extraDraftText parameter. The
     * read-back callback runs later, fills the input and puts the cursor at the end of the text.
     */
    private void setExtraDraftText() {
        if (this.inputEditText == null) {
            return;
        }

        if (getUri().getLastPathSegment() == null) {
            return;
        }

        final String extraDraftText = getUri().getQueryParameter("extraDraftText");
        if (TextUtils.isEmpty(extraDraftText)) {
            return;
        }

        // save text as draft, then load the draft into the input
        Conversation.ConversationType conversationType = Conversation.ConversationType.valueOf(getUri().getLastPathSegment().toUpperCase(Locale.US));
        String targetId = getUri().getQueryParameter("targetId");
        // The type comes from uppercasing the last path segment, so "private" maps to PRIVATE;
        // valueOf throws IllegalArgumentException when no constant matches.
        RongIMClient.getInstance().saveTextMessageDraft(conversationType, targetId, extraDraftText, null);

        RongIMClient.getInstance().getTextMessageDraft(conversationType, targetId, new RongIMClient.ResultCallback<String>() {
            @Override
            public void onSuccess(String draft) {
                inputEditText.setText(draft);
                inputEditText.setSelection(inputEditText.length());
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
            }
        });
    }

    /**
     * Reads the activity intent's data URI, not getUri(). Its last path segment is the type text
     * and its targetId parameter the target, both handed to the chat manager. Returns false
     * without an activity or data URI.
     */
    private boolean isCustomService() {
        if (getActivity() == null) {
            return false;
        }

        Uri uri = getActivity().getIntent().getData();
        if (uri == null) {
            return false;
        }

        List<String> paths = uri.getPathSegments();
        String type = paths.get(paths.size() - 1);

        return ChatManager.getInstance().isCustomServiceConversation(type, uri.getQueryParameter("targetId"));
    }

    /**
     * Runs only when the activity intent has a key_msg_poi extra; the place title labels the
     * panel. Close just removes the panel, while send removes it and then sends the place captured
     * here.
     */
    private void setPoi() {
        if (getActivity() == null) {
            return;
        }

        final FeatureEntity intent = (FeatureEntity) getActivity().getIntent().getSerializableExtra("key_msg_poi");
        if (intent == null) {
            return;
        }

        this.rcPoiSendView = new RCPoiSendView(getContext());
        rcPoiSendView.setPoiName(intent.properties.title);
        rcPoiSendView.setEventListener(new RCPoiSendView.PoiSendListener() {

            @Override
            public void onCloseClicked() {
                rootView.removeView(rcPoiSendView);
                rcPoiSendView = null;
            }

            @Override
            public void onSendClicked() {
                rootView.removeView(rcPoiSendView);
                sendPoiMessage(intent);
                rcPoiSendView = null;
            }
        });

        rootView.addView(rcPoiSendView);
        // The panel is added before its params are read, so existing params only get their width
        // forced, and otherwise new full-width, wrap-height params are made. Either way the panel
        // sits above rc_extension.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rcPoiSendView.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        }

        layoutParams.addRule(RelativeLayout.ABOVE, R.id.rc_extension);
        rcPoiSendView.setLayoutParams(layoutParams);
    }

    private void sendPoiMessage(FeatureEntity intent) {
        String title = intent.properties.title;
        String description = intent.getPoiTypesEntity().name + " " + intent.getCityName() + "\n点击查看位置";
        String imageUrl = intent.properties.image;
        if (TextUtils.isEmpty(imageUrl)) {
            imageUrl = "http://static.mapapp.example/image/misc/msg_poi.png";
        }

        RichContentMessage richContentMessage = RichContentMessage.obtain(title, description, imageUrl);
        Uri.Builder locationUrl = new Uri.Builder();
        locationUrl.scheme("ckmsg");

        if (intent.isCustomLocation()) {
            locationUrl.authority("latlng");
            locationUrl.appendQueryParameter("id", intent.properties.id);
            locationUrl.appendQueryParameter("lat", String.valueOf(intent.getLatLng().getLatitude()));
            locationUrl.appendQueryParameter("lng", String.valueOf(intent.getLatLng().getLongitude()));
            locationUrl.appendQueryParameter("city", intent.getCityCode());
        } else {
            locationUrl.authority("poi");
            locationUrl.appendQueryParameter("id", intent.properties.id);
            locationUrl.appendQueryParameter("area", intent.getAreaCode());
        }

        richContentMessage.setUrl(locationUrl.toString());
        // Sent to this fragment's target in the opened conversation type, read from the URI's last
        // path segment. Without that segment it is sent as a PRIVATE conversation message.
        Conversation.ConversationType conversationType = Conversation.ConversationType.PRIVATE;
        if (getUri().getLastPathSegment() != null) {
            conversationType = Conversation.ConversationType.valueOf(getUri().getLastPathSegment().toUpperCase(Locale.US));
        }
        Message message = Message.obtain(getTargetId(), conversationType, richContentMessage);
        // No push content, push data or callback is given, so the send result is not observed
        // here.
        RongIM.getInstance().sendMessage(message, null, null, (IRongCallback.ISendMessageCallback) null);
    }

    /**
     * When the screen opened with extraDraftText, the draft saved at start-up is overwritten with
     * an empty string, so the preloaded text does not stay as the conversation's draft.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        final String extraDraftText = getUri().getQueryParameter("extraDraftText");
        if (!TextUtils.isEmpty(extraDraftText)) {
            if (getUri().getLastPathSegment() == null) {
                return;
            }

            RongIMClient.getInstance().saveTextMessageDraft(Conversation.ConversationType.valueOf(getUri().getLastPathSegment().toUpperCase(Locale.US)), getUri().getQueryParameter("targetId"), "", null);
        }
    }

    @Override
    public MessageListAdapter onResolveAdapter(Context context) {
        return new CKMessageListAdapter(context);
    }

    public static class CKMessageListAdapter extends MessageListAdapter {

        CKMessageListAdapter(Context context) {
            super(context);
        }

        @Override
        public View newView(Context context, int position, ViewGroup group) {
            return super.newView(context, position, group);
        }

        /**
         * After the default binding, a rich content message's rc_img ImageView is set to
         * CENTER_CROP so its image fills the frame; other messages keep the default scale type.
         */
        @Override
        public void bindView(View v, int position, UIMessage data) {
            super.bindView(v, position, data);

            if (data.getContent() instanceof RichContentMessage) {
                View imageView = v.findViewById(R.id.rc_img);
                if (imageView instanceof ImageView) {
                    ((ImageView) imageView).setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            }
        }
    }
}
