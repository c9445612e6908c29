/*
 * Stands in for io.rong.imkit.widget.adapter.ConversationListAdapter of the Rong IM kit 2.x, which
 * can't be had (not served by Maven Central, native): the rows of the conversation list: portrait,
 * title, the latest message (with the sender's name in groups), its time, and the unread count: a
 * number for REMIND_WITH_COUNTING, a dot for REMIND_ONLY. Rows are read through getCount/getItem,
 * so a subclass may keep its own list.
 */
package io.rong.imkit.widget.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.rong.imkit.model.UIConversation;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.LocationMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class ConversationListAdapter extends BaseAdapter<UIConversation> {

    public ConversationListAdapter(Context context) {
        super(context);
    }

    public static class ViewHolder {
        public AsyncImageView iconView;
        public TextView titleView;
        public TextView contentView;
        public TextView timeView;
        public TextView unreadCountView;
        public View unreadDotView;
    }

    public void addCollection(UIConversation... conversations) {
        list.addAll(Arrays.asList(conversations));
    }

    public void add(UIConversation conversation, int index) {
        list.add(index, conversation);
    }

    public void remove(int index) {
        list.remove(index);
    }

    public void removeAll() {
        list.clear();
    }

    protected View newView(Context context, int position, ViewGroup group) {
        float density = context.getResources().getDisplayMetrics().density;
        ViewHolder holder = new ViewHolder();
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (12 * density);
        row.setPadding(pad, pad, pad, pad);
        holder.iconView = new AsyncImageView(context);
        row.addView(holder.iconView, new LinearLayout.LayoutParams((int) (46 * density), (int) (46 * density)));
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(pad, 0, pad, 0);
        holder.titleView = new TextView(context);
        holder.titleView.setTextColor(Color.BLACK);
        holder.titleView.setTextSize(16);
        column.addView(holder.titleView);
        holder.contentView = new TextView(context);
        holder.contentView.setTextColor(Color.GRAY);
        holder.contentView.setSingleLine(true);
        column.addView(holder.contentView);
        row.addView(column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout side = new LinearLayout(context);
        side.setOrientation(LinearLayout.VERTICAL);
        side.setGravity(Gravity.END);
        holder.timeView = new TextView(context);
        holder.timeView.setTextColor(Color.GRAY);
        side.addView(holder.timeView);
        holder.unreadCountView = new TextView(context);
        holder.unreadCountView.setTextColor(Color.WHITE);
        holder.unreadCountView.setGravity(Gravity.CENTER);
        GradientDrawable badge = new GradientDrawable();
        badge.setColor(Color.RED);
        badge.setCornerRadius(10 * density);
        holder.unreadCountView.setBackground(badge);
        side.addView(holder.unreadCountView, new LinearLayout.LayoutParams((int) (20 * density), (int) (20 * density)));
        holder.unreadDotView = new View(context);
        GradientDrawable dot = new GradientDrawable();
        dot.setColor(Color.RED);
        dot.setCornerRadius(4 * density);
        holder.unreadDotView.setBackground(dot);
        side.addView(holder.unreadDotView, new LinearLayout.LayoutParams((int) (8 * density), (int) (8 * density)));
        row.addView(side);
        row.setTag(holder);
        return row;
    }

    protected void bindView(View v, int position, UIConversation data) {
        ViewHolder holder = (ViewHolder) v.getTag();
        if (holder == null || data == null) return;
        holder.iconView.setAvatar(data.getIconUrl() == null ? null : data.getIconUrl().toString(), 0);
        holder.titleView.setText(data.getUIConversationTitle());
        String summary = summaryOf(data.getMessageContent());
        if (data.getDraft() != null && !data.getDraft().isEmpty()) {
            summary = "[草稿] " + data.getDraft();
        } else if (data.getConversationType() == Conversation.ConversationType.GROUP && data.getConversationSenderId() != null) {
            String name = data.getConversationSenderName() != null ? data.getConversationSenderName() : data.getConversationSenderId();
            summary = name + ": " + summary;
        }
        holder.contentView.setText(summary);
        holder.timeView.setText(data.getUIConversationTime() == 0 ? "" : DateFormat.format("HH:mm", data.getUIConversationTime()));
        int unread = data.getUnReadMessageCount();
        boolean counting = data.getUnReadType() == UIConversation.UnreadRemindType.REMIND_WITH_COUNTING;
        boolean dotOnly = data.getUnReadType() == UIConversation.UnreadRemindType.REMIND_ONLY;
        holder.unreadCountView.setText(unread > 99 ? "99+" : String.valueOf(unread));
        holder.unreadCountView.setVisibility(unread > 0 && counting ? View.VISIBLE : View.GONE);
        holder.unreadDotView.setVisibility(unread > 0 && dotOnly ? View.VISIBLE : View.GONE);
    }

    /** The latest message summed up in a line. */
    public static String summaryOf(MessageContent content) {
        if (content instanceof TextMessage) return ((TextMessage) content).getContent();
        if (content instanceof RichContentMessage) return "[图文] " + ((RichContentMessage) content).getTitle();
        if (content instanceof LocationMessage) return "[位置] " + ((LocationMessage) content).getPoi();
        if (content instanceof ImageMessage) return "[图片]";
        if (content instanceof VoiceMessage) return "[语音]";
        return "";
    }
}
