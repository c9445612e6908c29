/*
 * Renders the centered notice shown in a conversation when a red packet is opened, and the
 * matching summary text. Both bindView and getContentSummary compare the current user's ID with
 * the message's opener and sender IDs. Text appears only when the current user opened the packet
 * or sent it. Separate strings cover opening one's own packet, opening someone else's, and another
 * user opening one's own, and each case also varies on whether IsGetDone is "1". newView stores a
 * ViewHolder as the view's tag, which bindView reads back, so bindView needs a view that newView
 * produced. Only bindView colors the red-packet word.
 */
package com.velnetor.rylib.rp.extend;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnetor.rylib.R;
import com.velnetor.rylib.common.util.LogUtil;
import com.velnetor.rylib.common.util.j;
import com.velnetor.rylib.common.util.q;

import io.rong.imkit.RongContext;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;

/**
 * Registers this provider for JrmfRedPacketOpenedMessage content, drawn centered, with no portrait
 * and with no sender-name prefix on the summary.
 */
@ProviderTag(
        messageContent = JrmfRedPacketOpenedMessage.class,
        showPortrait = false,
        centerInHorizontal = true,
        showSummaryWithName = false
)
public class JrmfRedPacketOpenMessageProvider extends IContainerItemProvider.MessageProvider<JrmfRedPacketOpenedMessage> {

    /**
     * Text is set only when the current user is the opener or the sender. Otherwise the text is
     * left empty.
     */
    public void bindView(View v, int position, JrmfRedPacketOpenedMessage content, UIMessage message) {

        // The text is cleared first because the view may be reused. Without this, an early return,
        // or a message involving neither party, would keep the previous item's text.
        ViewHolder holder = (ViewHolder) v.getTag();
        holder.packet_message.setText("");

        if (content != null) {
            String userId = CurrentUser.getUserId();
            String openPacketId = content.getOpenPacketId();
            String sendPacketId = content.getSendPacketId();
            // If any of the three IDs is empty, the code logs and returns with the text left
            // blank.
            if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(openPacketId) || TextUtils.isEmpty(sendPacketId)) {
                LogUtil.i("JrmfRedPacketOpenedMessage:", "id不能为空!!!");
                return;
            }
            // The opener check comes first. When the current user both sent and opened the packet,
            // the self-packet strings are used.
            if (userId.equals(openPacketId)) {//自己抢到了红包
                String showMessage = "";
                //自己的红包
                if (userId.equals(sendPacketId)) {
                    //抢到自己红包并抢完
                    if ("1".equals(content.getIsGetDone())) {
                        // Only the exact string "1" counts as done; null or any other value
                        // selects the not-done string.
                        showMessage = RongContext.getInstance().getString(R.string.jrmf_get_self_rp_and_done);
                    } else {
                        showMessage = RongContext.getInstance().getString(R.string.jrmf_get_self_rp);
                    }
                } else {//别人的红包
                    // The sender's cached name is preferred. When the q.a check holds on it, the
                    // nickname carried in the message is formatted into the resource string
                    // instead.
                    String userName = CurrentUser.getNameById(sendPacketId);
                    if (q.a(userName)) {
                        userName = content.getSendNickName();
                    }
                    String str = RongContext.getInstance().getString(R.string.jrmf_get_other_rp);
                    showMessage = String.format(str, userName);
                }
                SpannableString spannableString = new SpannableString(showMessage);
                // When j.c() is true the two-character Chinese word is colored, otherwise the
                // ten-character "Red Packet". For example, "Red Packet" found at index 4 gives a
                // span from 4 to 14. The formatted text must contain that literal: indexOf returns
                // -1 otherwise, and setSpan rejects a negative start.
                if (j.c()) {//分别设置中，英文的变色条件
                    int start = showMessage.indexOf("红包");
                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#fa9d3b")), start, start + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//设置颜色
                } else {
                    int start = showMessage.indexOf("Red Packet");
                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#fa9d3b")), start, start + 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//设置颜色
                }
                holder.packet_message.setText(spannableString);
            } else if (userId.equals(sendPacketId)) { //别人抢了自己的红包
                String showMessage;
                // As above, only the exact string "1" selects the "done" wording, and both strings
                // receive the opener's nickname.
                if ("1".equals(content.getIsGetDone())) {
                    String temp = RongContext.getInstance().getString(R.string.jrmf_other_get_self_rp_done);
                    showMessage = String.format(temp, content.getOpenNickName());
                } else {
                    String temp = RongContext.getInstance().getString(R.string.jrmf_other_get_self_rp);
                    showMessage = String.format(temp, content.getOpenNickName());
                }
                SpannableString spannableString = new SpannableString(showMessage);
                if (j.c()) {//分别设置中，英文的变色条件
                    int start = showMessage.indexOf("红包");
                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#fa9d3b")), start, start + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//设置颜色
                } else {
                    int start = showMessage.indexOf("Red Packet");
                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#fa9d3b")), start, start + 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//设置颜色
                }
                holder.packet_message.setText(spannableString);
            }
        }


    }

    /**
     * Builds the same text as bindView without any coloring. It returns null when content is null,
     * when any ID is empty, or when the current user is neither the opener nor the sender.
     */
    public Spannable getContentSummary(JrmfRedPacketOpenedMessage content) {
        SpannableString s = null;
        if (content != null) {
            String userId = CurrentUser.getUserId();
            String openPacketId = content.getOpenPacketId();
            String sendPacketId = content.getSendPacketId();
            if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(openPacketId) || TextUtils.isEmpty(sendPacketId)) {
                LogUtil.i("JrmfRedPacketOpenedMessage:", "id不能为空!!!");
                return null;
            }
            if (userId.equals(openPacketId)) {
                String showMessage = "";
                //自己的红包
                if (userId.equals(sendPacketId)) {
                    //抢到自己红包并抢完
                    if ("1".equals(content.getIsGetDone())) {
                        showMessage = RongContext.getInstance().getString(R.string.jrmf_get_self_rp_and_done);
                    } else {
                        showMessage = RongContext.getInstance().getString(R.string.jrmf_get_self_rp);
                    }
                } else {//别人的红包
                    // The same fallback as in bindView: the cached sender name is used first, then
                    // the nickname carried in the message.
                    String userName = CurrentUser.getNameById(sendPacketId);
                    if (q.a(userName)) {
                        userName = content.getSendNickName();
                    }
                    String str = RongContext.getInstance().getString(R.string.jrmf_get_other_rp);
                    showMessage = String.format(str, userName);
                }
                s = new SpannableString(showMessage);
            } else if (userId.equals(sendPacketId)) { //别人抢了自己的红包
                String showMessage;
                if ("1".equals(content.getIsGetDone())) {
                    String temp = RongContext.getInstance().getString(R.string.jrmf_other_get_self_rp_done);
                    showMessage = String.format(temp, content.getOpenNickName());
                } else {
                    String temp = RongContext.getInstance().getString(R.string.jrmf_other_get_self_rp);
                    showMessage = String.format(temp, content.getOpenNickName());
                }
                s = new SpannableString(showMessage);
            }
        }
        return s;
    }

    /**
     * Clicks on this notice do nothing, and neither do long clicks below.
     */
    public void onItemClick(View view, int position, JrmfRedPacketOpenedMessage content, UIMessage message) {
    }

    @Override
    public void onItemLongClick(View view, int position, JrmfRedPacketOpenedMessage content, UIMessage message) {

    }

    @Override
    public View newView(Context context, ViewGroup group) {
        // The layout is inflated with a null parent, so its root layout parameters are not
        // resolved against group.
        View view = LayoutInflater.from(context).inflate(R.layout._open_packet, null);

        ViewHolder holder = new ViewHolder();
        holder.packet_message = (TextView) view.findViewById(R.id.packet_message);
        // bindView casts this tag back to ViewHolder, so the tag must stay a ViewHolder.
        view.setTag(holder);

        return view;
    }

    /**
     * Caches the single TextView so that bindView avoids a findViewById call on every bind.
     */
    class ViewHolder {
        TextView packet_message;
    }
}
