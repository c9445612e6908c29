/*
 * Stands in for io.rong.imkit.fragment.ConversationFragment of the Rong IM kit 2.x, which can't be
 * had (not served by Maven Central, native, tied to the RongCloud service): one conversation
 * screen, opened by the URI rong://<package>/conversation/<type>?targetId=..&title=.. (its own
 * setUri, or the host activity's intent data). Its root is a RelativeLayout: the message list over
 * the input (RongExtension, rc_extension). It shows the stored history, adds messages sent and
 * received, clears the unread count while open, keeps the input's draft, and hands message and
 * portrait clicks to RongIM's ConversationClickListener.
 */
package io.rong.imkit.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.garmetro.map.R;

import io.rong.imkit.RongExtension;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.adapter.MessageListAdapter;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.List;
import java.util.Locale;

public class ConversationFragment extends Fragment implements RongIMClient.MessageObserver {

    private Uri uri;
    private ListView listView;
    private RongExtension extension;
    private MessageListAdapter adapter;

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        if (uri == null && getActivity() != null) {
            uri = getActivity().getIntent().getData();
        }
        return uri;
    }

    public String getTargetId() {
        return getUri() == null ? null : getUri().getQueryParameter("targetId");
    }

    public Conversation.ConversationType getConversationType() {
        Uri u = getUri();
        if (u == null || u.getLastPathSegment() == null) return null;
        return Conversation.ConversationType.valueOf(u.getLastPathSegment().toUpperCase(Locale.US));
    }

    public MessageListAdapter onResolveAdapter(Context context) {
        return new MessageListAdapter(context);
    }

    public MessageListAdapter getMessageAdapter() {
        return adapter;
    }

    public RongExtension getRongExtension() {
        return extension;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        RelativeLayout root = new RelativeLayout(context);
        extension = new RongExtension(context);
        RelativeLayout.LayoutParams extensionParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        extensionParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        root.addView(extension, extensionParams);
        listView = new ListView(context);
        listView.setId(View.generateViewId());
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        listParams.addRule(RelativeLayout.ABOVE, R.id.rc_extension);
        root.addView(listView, listParams);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Conversation.ConversationType type = getConversationType();
        final String targetId = getTargetId();
        adapter = onResolveAdapter(getContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                RongIM.ConversationClickListener listener = RongIM.getConversationClickListener();
                UIMessage item = adapter.getItem(position);
                if (listener != null && item != null) {
                    listener.onMessageClick(v.getContext(), v, item.getMessage());
                }
            }
        });
        extension.setConversation(this, type, targetId);
        if (type == null || targetId == null) return;

        RongIMClient.getInstance().getTextMessageDraft(type, targetId, new RongIMClient.ResultCallback<String>() {
            @Override
            public void onSuccess(String draft) {
                if (!TextUtils.isEmpty(draft) && extension.getInputEditText().length() == 0) {
                    extension.getInputEditText().setText(draft);
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
            }
        });
        RongIMClient.getInstance().getHistoryMessages(type, targetId, -1, 100, new RongIMClient.ResultCallback<List<Message>>() {
            @Override
            public void onSuccess(List<Message> messages) {
                for (int i = messages.size() - 1; i >= 0; i--) {
                    adapter.add(UIMessage.obtain(messages.get(i)));
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
            }
        });
        RongIM.getInstance().clearMessagesUnreadStatus(type, targetId, null);
        RongIMClient.getInstance().addMessageObserver(this);
    }

    @Override
    public void onMessage(Message message, boolean received) {
        if (adapter == null || message.getConversationType() != getConversationType() || !message.getTargetId().equals(getTargetId())) {
            return;
        }
        adapter.add(UIMessage.obtain(message));
        adapter.notifyDataSetChanged();
        if (received && isResumed()) {
            RongIM.getInstance().clearMessagesUnreadStatus(message.getConversationType(), message.getTargetId(), null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getConversationType() != null && getTargetId() != null) {
            RongIM.getInstance().clearMessagesUnreadStatus(getConversationType(), getTargetId(), null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (extension == null || !extension.onActivityPluginResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (extension == null || !extension.onRequestPermissionResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /** What is left in the input is kept as the conversation's draft. */
    @Override
    public void onDestroyView() {
        RongIMClient.getInstance().removeMessageObserver(this);
        if (extension != null && getConversationType() != null && getTargetId() != null) {
            RongIMClient.getInstance().saveTextMessageDraft(getConversationType(), getTargetId(), extension.getInputEditText().getText().toString(), null);
        }
        super.onDestroyView();
    }
}
