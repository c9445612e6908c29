/*
 * Message list adapter that patches sender names for group messages and can prefix the name with a
 * distance label. bindView lets the base class fill the row first. When neither group nor user
 * info is cached, it takes the sender from the message content, writes the name and avatar, and
 * pushes that info to RongUserInfoManager once per id. Finally, when shouldShowLocationLabel is
 * set, it prepends a domestic or overseas distance from the device to the location stored in the
 * message extra.
 */
package io.rong.imkit.widget.adapter;

import android.content.Context;
import android.location.Location;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.manager.ChatManager;
import com.garmetro.map.manager.LocationToCityManager;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.LocationMonitor;
import com.mapbox.mapboxsdk.geometry.LatLng;

import io.rong.imkit.R;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.GroupUserInfo;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

import java.util.HashSet;
import java.util.Set;

public class CKMessageListAdapter extends MessageListAdapter {
    private static final String TAG = "CKMessageListAdapter";

    /**
     * Off by default; while false, setUserNameAtTextView leaves names unchanged.
     */
    private boolean shouldShowLocationLabel;
    /**
     * Ids this adapter has already pushed to RongUserInfoManager, so each is written at most once.
     */
    private Set<String> refreshingUserIdCache = new HashSet<>();

    public CKMessageListAdapter(Context context) {
        super(context);
    }

    public boolean isShouldShowLocationLabel() {
        return shouldShowLocationLabel;
    }

    public void setShouldShowLocationLabel(boolean shouldShowLocationLabel) {
        this.shouldShowLocationLabel = shouldShowLocationLabel;
    }

    @Override
    protected void bindView(View v, int position, UIMessage data) {
        // The base binding runs first so the holder exists and the name view holds the base text
        // that is later patched or prefixed.
        super.bindView(v, position, data);

        ViewHolder holder = (ViewHolder) v.getTag();
        if (holder != null) {
            if (data.getConversationType() == Conversation.ConversationType.GROUP) {
                GroupUserInfo groupInfo = RongUserInfoManager.getInstance().getGroupUserInfo(data.getTargetId(),
                        data.getSenderUserId());
                if (groupInfo == null) {
                    UserInfo userInfo = RongUserInfoManager.getInstance().getUserInfo(data.getSenderUserId());
                    if (userInfo == null) {
                        // 本地读取失败时，从 message 的 MessageContent 中读取
                        MessageContent content = data.getMessage().getContent();
                        if (content != null) {
                            userInfo = content.getUserInfo();
                        }

                        if (userInfo == null) {
                            // Placeholder nickname meaning the name could not be read.
                            holder.nameView.setText("昵称读取失败");
                        } else {
                            holder.nameView.setText(userInfo.getName());
                            if (userInfo.getPortraitUri() != null) {
                                holder.leftIconView.setAvatar(userInfo.getPortraitUri().toString(), 0);
                            }

                            if (!refreshingUserIdCache.contains(userInfo.getUserId())) {
                                refreshingUserIdCache.add(userInfo.getUserId());
                                RongUserInfoManager.getInstance().setUserInfo(userInfo);
                            }
                        }
                    }
                }
            }

            setUserNameAtTextView(holder.nameView, data);
        }
    }

    private void setUserNameAtTextView(TextView textView, UIMessage uiMessage) {
        if (textView == null || uiMessage == null) return;

        String currentUserId = RongIM.getInstance().getCurrentUserId();
        // Messages the current user sent keep their plain name.
        if (currentUserId != null && currentUserId.equals(uiMessage.getSenderUserId())) {
            // 自己发送的消息不显示位置标签
        } else {
            String msgLoc = ChatManager.getMessageContentExtra(uiMessage.getContent());
            Location current = LocationMonitor.getInstance().getCurrentLocation();
            // The label needs a group message, a non-empty extra, a known device location and the
            // flag set.
            if (uiMessage.getConversationType().equals(Conversation.ConversationType.GROUP) &&
                    !TextUtils.isEmpty(msgLoc) &&
                    current != null && shouldShowLocationLabel) {
                String distance = getDistance(current, msgLoc);
                if (!TextUtils.isEmpty(distance)) {
                    CharSequence originText = textView.getText();
                    // Example: distance "国内 850m" and original name text X give "国内 850m  X", and
                    // CKUtil.getSpecialString styles the first distance.length() characters.
                    String desText = distance + "  " + originText;

                    CharSequence spannableString = CKUtil.getSpecialString(desText, 0,
                            distance.length(), ContextCompat.getColor(textView.getContext(), R.color.rc_message_user_name), 10);
                    textView.setText(spannableString);
                }
            }
        }
    }

    private String getDistance(@Nullable Location current, String msgLoc) {
        try {
            // The extra is JSON whose msgLoc string holds the coordinates, and an optional
            // msgInChina flag picks the label.
            JSONObject obj = JSON.parseObject(msgLoc, JSONObject.class);
            LatLng location = CKUtil.formatStringToLatLng(obj.getString("msgLoc"));
            if (location != null) {
                boolean isInChina = false;
                if (obj.containsKey("msgInChina")) {
                    isInChina = obj.getBooleanValue("msgInChina");
                } else {
                    // 消息未携带是否在国内时，按消息坐标判断
                    isInChina = LocationToCityManager.getInstance().isInChina(location);
                }

                String label = isInChina ? "国内 " : "国外 ";
                int distInMeter = CKUtil.getDistanceInMeter(current.getLatitude(), current.getLongitude(), location.getLatitude(), location.getLongitude());
                // Under 1000 m the distance is shown in metres, otherwise in whole kilometres by
                // integer division: 850 gives "850m" and 2750 gives "2km".
                return distInMeter < 1000 ? label + distInMeter + "m" : label + distInMeter / 1000 + "km";
            }
        } catch (Exception e) {
            // Any parse failure, including a null parse result, is logged and falls through to the
            // empty string, which the caller treats as no label.
            CKUtil.logExceptionStacktrace(TAG, e);
        }

        // Also returned when the coordinates don't parse, so the caller leaves the name as it is.
        return "";
    }

}
