/*
 * Conversation list screen that plugs in its own adapter, filters fetched conversations through
 * ChatManager, and replaces the library's empty-state layout with a custom empty view that carries
 * a start-chatting click listener. onResolveAdapter creates the adapter and keeps it, so setUri
 * can refresh it. The listener is stored in a field, so it reaches the empty view whether
 * setStartChattingOnClickListener or onCreateView runs first.
 */
package io.rong.imkit.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garmetro.map.R;
import com.garmetro.map.manager.ChatManager;
import com.garmetro.map.view.chat.ConversationListEmptyView;

import io.rong.imkit.widget.adapter.CKConversationListAdapter;
import io.rong.imkit.widget.adapter.ConversationListAdapter;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.util.List;

public class CKConversationListFragment extends ConversationListFragment {
    private static final String TAG = "CkConversationListFrag";

    private ConversationListEmptyView emptyView;
    private CKConversationListAdapter adapter;
    private @Nullable
    View.OnClickListener startChattingClickListener;

    @Override
    public ConversationListAdapter onResolveAdapter(Context mContext) {
        adapter = new CKConversationListAdapter(mContext);
        return adapter;
    }

    @Override
    public void setUri(Uri uri) {
        super.setUri(uri);
        // Before onResolveAdapter has run there is no adapter to redraw.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void getConversationList(Conversation.ConversationType[] types, final IHistoryDataResultCallback<List<Conversation>> callback) {
        RongIMClient.getInstance().getConversationList(new RongIMClient.ResultCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> conversations) {
                if (callback != null) {
                    List<Conversation> newConversations = ChatManager.getInstance().getConversationList(conversations);
                    callback.onResult(newConversations);
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
                if (callback != null) {
                    callback.onError();
                }
            }
        }, types);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // If the parent produced no view, there is nothing to decorate.
        if (v == null) {
            return null;
        }

        // The empty layout is stretched to fill its parent and its existing children are removed,
        // so only the custom empty view shows.
        LinearLayout emptyLayout = ((LinearLayout) v.findViewById(R.id.rc_conversation_list_empty_layout));
        emptyLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        emptyLayout.removeAllViews();
        emptyView = new ConversationListEmptyView(getContext());
        // Applies a listener that was set before the view existed.
        if (startChattingClickListener != null) {
            emptyView.setStartChattingOnClickListener(startChattingClickListener);
        }
        emptyLayout.addView(emptyView);

        return v;
    }

    public void setStartChattingOnClickListener(View.OnClickListener onClickListener) {
        // Updates the live empty view if there is one; the field keeps the listener for views
        // created later.
        if (emptyView != null) {
            emptyView.setStartChattingOnClickListener(onClickListener);
        }

        startChattingClickListener = onClickListener;
    }
}
