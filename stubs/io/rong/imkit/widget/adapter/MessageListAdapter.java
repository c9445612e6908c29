/*
 * Stands in for io.rong.imkit.widget.adapter.MessageListAdapter of the Rong IM kit 2.x, which
 * can't be had (not served by Maven Central, native): the rows of a conversation. A row has the
 * sender's portrait (left for received, right for sent), the sender's name (in groups) and the
 * content: text, a card (title, text, image rc_img), a location (place and map thumbnail), an
 * image or a voice note. A tap on a portrait goes to RongIM's ConversationClickListener.
 */
package io.rong.imkit.widget.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetro.map.R;

import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.ImageMessage;
import io.rong.message.LocationMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MessageListAdapter extends BaseAdapter<UIMessage> {

    public MessageListAdapter(Context context) {
        super(context);
    }

    public static class ViewHolder {
        public AsyncImageView leftIconView;
        public AsyncImageView rightIconView;
        public TextView nameView;
        public LinearLayout contentView;
        public TextView textView;
        public ImageView imageView;
        public LinearLayout layout;
    }

    protected View newView(Context context, int position, ViewGroup group) {
        ViewHolder holder = new ViewHolder();
        int avatar = (int) (40 * context.getResources().getDisplayMetrics().density);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(avatar / 4, avatar / 4, avatar / 4, avatar / 4);
        holder.layout = row;
        holder.leftIconView = new AsyncImageView(context);
        row.addView(holder.leftIconView, new LinearLayout.LayoutParams(avatar, avatar));
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        holder.nameView = new TextView(context);
        column.addView(holder.nameView);
        holder.contentView = new LinearLayout(context);
        holder.contentView.setOrientation(LinearLayout.VERTICAL);
        holder.contentView.setBackgroundColor(Color.WHITE);
        holder.imageView = new ImageView(context);
        holder.imageView.setId(R.id.rc_img);
        holder.contentView.addView(holder.imageView, new LinearLayout.LayoutParams(avatar * 4, avatar * 5 / 2));
        holder.textView = new TextView(context);
        holder.textView.setTextColor(Color.BLACK);
        holder.contentView.addView(holder.textView);
        column.addView(holder.contentView);
        row.addView(column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        holder.rightIconView = new AsyncImageView(context);
        row.addView(holder.rightIconView, new LinearLayout.LayoutParams(avatar, avatar));
        row.setTag(holder);
        return row;
    }

    protected void bindView(View v, int position, final UIMessage data) {
        ViewHolder holder = (ViewHolder) v.getTag();
        if (holder == null || data == null) return;
        final boolean sent = data.getMessageDirection() == Message.MessageDirection.SEND;
        final UserInfo sender = senderInfo(data);
        AsyncImageView portrait = sent ? holder.rightIconView : holder.leftIconView;
        holder.leftIconView.setVisibility(sent ? View.INVISIBLE : View.VISIBLE);
        holder.rightIconView.setVisibility(sent ? View.VISIBLE : View.INVISIBLE);
        portrait.setAvatar(sender == null || sender.getPortraitUri() == null ? null : sender.getPortraitUri().toString(), 0);
        portrait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RongIM.ConversationClickListener listener = RongIM.getConversationClickListener();
                if (listener != null) {
                    listener.onUserPortraitClick(view.getContext(), data.getConversationType(),
                            sender != null ? sender : new UserInfo(data.getSenderUserId(), data.getSenderUserId(), null), data.getTargetId());
                }
            }
        });
        holder.nameView.setVisibility(data.getConversationType() == Conversation.ConversationType.GROUP && !sent ? View.VISIBLE : View.GONE);
        holder.nameView.setText(sender == null ? data.getSenderUserId() : sender.getName());
        holder.contentView.setGravity(sent ? Gravity.END : Gravity.START);
        bindContent(holder, data.getContent());
    }

    private static UserInfo senderInfo(UIMessage data) {
        UserInfo info = RongUserInfoManager.getInstance().getUserInfo(data.getSenderUserId());
        if (info == null && data.getContent() != null) info = data.getContent().getUserInfo();
        return info;
    }

    private static void bindContent(ViewHolder holder, MessageContent content) {
        holder.imageView.setVisibility(View.GONE);
        holder.imageView.setImageDrawable(null);
        String text;
        if (content instanceof TextMessage) {
            text = ((TextMessage) content).getContent();
        } else if (content instanceof RichContentMessage) {
            RichContentMessage rich = (RichContentMessage) content;
            text = rich.getTitle() + "\n" + rich.getContent();
            showImage(holder, rich.getImgUrl());
        } else if (content instanceof LocationMessage) {
            LocationMessage location = (LocationMessage) content;
            text = location.getPoi();
            showImage(holder, location.getImgUri() == null ? null : location.getImgUri().toString());
        } else if (content instanceof ImageMessage) {
            ImageMessage image = (ImageMessage) content;
            text = "";
            showImage(holder, image.getThumUri() != null ? image.getThumUri().toString()
                    : image.getLocalUri() == null ? null : image.getLocalUri().toString());
        } else if (content instanceof VoiceMessage) {
            text = "[语音] " + ((VoiceMessage) content).getDuration() + "\"";
        } else {
            text = "[暂不支持的消息]";
        }
        holder.textView.setText(text);
        holder.textView.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private static void showImage(ViewHolder holder, String url) {
        holder.imageView.setVisibility(View.VISIBLE);
        if (!AsyncImageView.showLocal(holder.imageView, url)) {
            holder.imageView.setBackgroundColor(Color.LTGRAY);
        }
    }
}
