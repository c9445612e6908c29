/*
 * Stands in for io.rong.imkit.fragment.ConversationListFragment of the Rong IM kit 2.x, which
 * can't be had (not served by Maven Central, native, tied to the RongCloud service): the list of
 * the current user's conversations of the types named in its URI
 * (rong://<package>/conversationlist?private=false&group=false...), newest first, with their unread
 * counts. It reloads when messages come and go or unread counts change, shows an empty layout
 * (rc_conversation_list_empty_layout) when there is none, and opens a conversation when tapped.
 */
package io.rong.imkit.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.garmetro.map.R;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.manager.IUnReadMessageObserver;
import io.rong.imkit.model.ConversationKey;
import io.rong.imkit.model.UIConversation;
import io.rong.imkit.widget.adapter.ConversationListAdapter;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.List;

public class ConversationListFragment extends Fragment implements RongIMClient.MessageObserver, IUnReadMessageObserver {

    private Uri uri;
    private ConversationListAdapter adapter;
    private ListView listView;

    public void setUri(Uri uri) {
        this.uri = uri;
        if (adapter != null) loadConversations();
    }

    public Uri getUri() {
        return uri;
    }

    public ConversationListAdapter onResolveAdapter(Context context) {
        return new ConversationListAdapter(context);
    }

    /** The types named in the URI's query; every type when there is no URI. */
    public Conversation.ConversationType[] getConversationTypes() {
        List<Conversation.ConversationType> types = new ArrayList<>();
        for (Conversation.ConversationType type : Conversation.ConversationType.values()) {
            if (type == Conversation.ConversationType.NONE) continue;
            if (uri == null || uri.getQueryParameter(type.getName()) != null) types.add(type);
        }
        return types.toArray(new Conversation.ConversationType[0]);
    }

    public void getConversationList(Conversation.ConversationType[] types, final IHistoryDataResultCallback<List<Conversation>> callback) {
        RongIMClient.getInstance().getConversationList(new RongIMClient.ResultCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> conversations) {
                callback.onResult(conversations);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                callback.onError();
            }
        }, types);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        RelativeLayout root = new RelativeLayout(context);
        listView = new ListView(context);
        root.addView(listView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout empty = new LinearLayout(context);
        empty.setId(R.id.rc_conversation_list_empty_layout);
        empty.setGravity(Gravity.CENTER);
        TextView emptyText = new TextView(context);
        emptyText.setText("暂无会话");
        empty.addView(emptyText);
        root.addView(empty, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listView.setEmptyView(empty);
        adapter = onResolveAdapter(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UIConversation conversation = adapter.getItem(position);
                if (conversation != null) {
                    RongIM.getInstance().startConversation(view.getContext(), conversation.getConversationType(),
                            conversation.getConversationTargetId(), conversation.getUIConversationTitle());
                }
            }
        });
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RongIMClient.getInstance().addMessageObserver(this);
        RongIM.getInstance().addUnReadMessageCountChangedObserver(this, getConversationTypes());
    }

    @Override
    public void onResume() {
        super.onResume();
        loadConversations();
    }

    @Override
    public void onDestroyView() {
        RongIMClient.getInstance().removeMessageObserver(this);
        RongIM.getInstance().removeUnReadMessageCountChangedObserver(this);
        super.onDestroyView();
    }

    @Override
    public void onMessage(Message message, boolean received) {
        loadConversations();
    }

    @Override
    public void onCountChanged(int count) {
        if (adapter != null) loadConversations();
    }

    private void loadConversations() {
        getConversationList(getConversationTypes(), new IHistoryDataResultCallback<List<Conversation>>() {
            @Override
            public void onResult(List<Conversation> conversations) {
                if (adapter == null) return;
                List<UIConversation> rows = new ArrayList<>();
                for (Conversation conversation : conversations) {
                    if (RongContext.getInstance() != null) {
                        RongContext.getInstance().setConversationNotifyStatusToCache(
                                ConversationKey.obtain(conversation.getTargetId(), conversation.getConversationType()), conversation.getNotificationStatus());
                    }
                    rows.add(UIConversation.obtain(conversation));
                }
                adapter.clear();
                adapter.addCollection(rows);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError() {
            }
        });
    }
}
