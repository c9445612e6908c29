/*
 * Shows the settings screen for one chat group, identified by intent extras, with a switch for
 * message notifications, a switch for location sharing and a button to leave the group. The
 * notification switch reads and writes the RongIM notification status of the GROUP conversation.
 * The share-location switch is seeded from settings cached in ChatManager, each change is sent
 * through ChatManager, and after every reply the switch is reloaded from that cache. Leaving needs
 * a confirmation dialog, shows a progress overlay and, on an OK reply, returns result code 1 and
 * finishes. Asynchronous callbacks in the switch code check isDestroyed before touching views, and
 * destruction cancels pending requests and detaches the listeners.
 */
package com.garmetro.map.activity.chat;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import androidx.appcompat.widget.SwitchCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.content.DialogInterface;

import com.garmetro.map.R;
import com.garmetro.map.activity.BaseStatelessActivity;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.chat.GroupSettingEntity;
import com.garmetro.map.entity.chat.RcAccountEntity;
import com.garmetro.map.manager.ChatManager;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.BaseRequest;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.view.TextAwesome;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import okhttp3.Request;

public class GroupSettingActivity extends BaseStatelessActivity {

    /**
     * Intent extra keys under which callers put the group title and group id; both are read in
     * onInternalCreate, and the id is read from the intent again when quitting.
     */
    public static final String GROUP_TITLE_KEY = "group_title";
    public static final String GROUP_ID_KEY = "group_id";

    private static final String TAG = GroupSettingActivity.class.getSimpleName();

    private String groupTitle;
    String groupId;

    RelativeLayout quitGroupProgress;

    private TextView titleView;
    SwitchCompat notificationSwitch;
    private SwitchCompat shareLocationSwitch;
    private TextAwesome backButton;
    private TextView quitGroupButton;

    @Override
    protected void onInternalCreate(Bundle savedInstanceState) {

        // The extras are read before the layout is set so the title and every later RongIM or
        // ChatManager call use the same group id; a missing title extra leaves the title view
        // empty.
        Intent intent = getIntent();
        groupTitle = intent.getStringExtra(GROUP_TITLE_KEY);
        groupId = intent.getStringExtra(GROUP_ID_KEY);

        setContentView(R.layout.activity_group_setting);

        titleView = (TextView) findViewById(R.id.textTitle);
        titleView.setText(groupTitle);

        notificationSwitch = (SwitchCompat) findViewById(R.id.switchNotification);
        shareLocationSwitch = (SwitchCompat) findViewById(R.id.switchShareLocation);
        // Runs before the share-location listener is attached further down, so seeding the switch
        // from the cache does not send a setting change to the server.
        updateShareLocation();

        backButton = (TextAwesome) findViewById(R.id.awesomeTitleBack);
        quitGroupButton = (TextView) findViewById(R.id.textButtonQuitGroup);
        quitGroupProgress = (RelativeLayout) findViewById(R.id.rl_quit_group_progressbar);

        // Asks RongIM for the group's current notification status; the switch is set only when the
        // answer arrives, and an error leaves the switch in its layout state.
        RongIM.getInstance().getConversationNotificationStatus(io.rong.imlib.model.Conversation.ConversationType.GROUP, groupId,
                new RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus>() {

                    @Override
                    public void onSuccess(final Conversation.ConversationNotificationStatus conversationNotificationStatus) {
                        // The reply can come back after the activity is destroyed, so the switch
                        // is only touched while the activity is alive.
                        if (!isDestroyed()) {
                            // Only NOTIFY counts as on; DO_NOT_DISTURB or any other status turns
                            // the switch off.
                            boolean isOpenSound = conversationNotificationStatus == Conversation.ConversationNotificationStatus.NOTIFY;
                            notificationSwitch.setChecked(isOpenSound);
                        }
                    }

                    @Override
                    public void onError(final RongIMClient.ErrorCode errorCode) {
                    }
                });

        // If the status reply arrives after this listener is attached and changes the switch, the
        // listener fires and writes that same status back through setNotificationEnabled.
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                setNotificationEnabled(b);
            }
        });

        shareLocationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Each toggle sends the new value for this group through ChatManager, passing the
                // activity as the first argument; until a reply arrives the switch shows the
                // user's choice.
                ChatManager.getInstance().setGroupSettingByGroupId(GroupSettingActivity.this, groupId, b, new ResultCallback<CKHTTPJsonResponse>() {

                    @Override
                    public void onError(Request request, Exception e) {
                        // On a network failure the error is shown and the switch is reloaded from
                        // the cached setting, so it ends up showing whatever the cache holds
                        // rather than the tap.
                        if (!isDestroyed()) {
                            showErrorInfoHud(e);
                            updateShareLocation();
                        }
                    }

                    @Override
                    public void onResponse(CKHTTPJsonResponse response) {
                        if (!isDestroyed()) {
                            // A reply that fails isRespOK shows the server's msg as a toast; in
                            // both cases the switch is then reloaded from the cache.
                            if (!response.isRespOK()) {
                                Toast.makeText(CKMapApplication.getContext(), response.msg, Toast.LENGTH_SHORT).show();
                            }
                            updateShareLocation();
                        }
                    }
                });
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        quitGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQuitGroupDialog();
            }
        });
    }

    /**
     * Repeats the view lookup and state loading done in onInternalCreate; it needs the layout
     * already set and groupId already read, otherwise the lookups or requests work on null.
     */
    private void initViews() {
        titleView = (TextView) findViewById(R.id.textTitle);
        titleView.setText(groupTitle);

        notificationSwitch = (SwitchCompat) findViewById(R.id.switchNotification);
        shareLocationSwitch = (SwitchCompat) findViewById(R.id.switchShareLocation);
        updateShareLocation();

        backButton = (TextAwesome) findViewById(R.id.awesomeTitleBack);
        quitGroupButton = (TextView) findViewById(R.id.textButtonQuitGroup);
        quitGroupProgress = (RelativeLayout) findViewById(R.id.rl_quit_group_progressbar);

        RongIM.getInstance().getConversationNotificationStatus(io.rong.imlib.model.Conversation.ConversationType.GROUP, groupId,
                new RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus>() {

                    @Override
                    public void onSuccess(final Conversation.ConversationNotificationStatus conversationNotificationStatus) {
                        if (!isDestroyed()) {
                            boolean isOpenSound = conversationNotificationStatus == Conversation.ConversationNotificationStatus.NOTIFY;
                            notificationSwitch.setChecked(isOpenSound);
                        }
                    }

                    @Override
                    public void onError(final RongIMClient.ErrorCode errorCode) {
                    }
                });
    }

    /**
     * Attaches the same four listeners as onInternalCreate; the view fields must already be found,
     * since a null field here throws NullPointerException.
     */
    private void bindListeners() {
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                setNotificationEnabled(b);
            }
        });

        shareLocationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ChatManager.getInstance().setGroupSettingByGroupId(GroupSettingActivity.this, groupId, b, new ResultCallback<CKHTTPJsonResponse>() {

                    @Override
                    public void onError(Request request, Exception e) {
                        if (!isDestroyed()) {
                            showErrorInfoHud(e);
                            updateShareLocation();
                        }
                    }

                    @Override
                    public void onResponse(CKHTTPJsonResponse response) {
                        if (!isDestroyed()) {
                            if (!response.isRespOK()) {
                                Toast.makeText(CKMapApplication.getContext(), response.msg, Toast.LENGTH_SHORT).show();
                            }
                            updateShareLocation();
                        }
                    }
                });
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        quitGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQuitGroupDialog();
            }
        });
    }

    /**
     * Sets the share-location switch from ChatManager's cached account entity: with no account, or
     * no entry for groupId, the switch is checked; with an entry whose shareLocation is false it
     * is unchecked.
     */
    final void updateShareLocation() {
        RcAccountEntity accountEntity = ChatManager.getInstance().getRcAccountEntity();
        GroupSettingEntity groupSettingEntity = accountEntity == null ? null : accountEntity.getGroupSettingByGroupId(groupId);
        if (groupSettingEntity != null) {
            boolean shareLocation = groupSettingEntity.shareLocation;
            shareLocationSwitch.setChecked(shareLocation);
        } else {
            // A group with no cached setting is shown as sharing its location.
            shareLocationSwitch.setChecked(true);
        }
    }

    /**
     * Clears all four listeners so no switch change or click reaches the activity after
     * destruction; the view fields must have been set in onInternalCreate.
     */
    private void unbindListeners() {
        notificationSwitch.setOnCheckedChangeListener(null);
        shareLocationSwitch.setOnCheckedChangeListener(null);
        backButton.setOnClickListener(null);
        quitGroupButton.setOnClickListener(null);
    }

    /**
     * Maps the switch to RongIM: true becomes NOTIFY, false becomes DO_NOT_DISTURB. Both outcomes
     * are ignored, so the switch is not changed here whatever the result.
     */
    private void setNotificationEnabled(boolean enabled) {
        RongIM.getInstance().setConversationNotificationStatus(io.rong.imlib.model.Conversation.ConversationType.GROUP, groupId,
                enabled?
                Conversation.ConversationNotificationStatus.NOTIFY
                : Conversation.ConversationNotificationStatus.DO_NOT_DISTURB,
                new RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus>() {

                    @Override
                    public void onSuccess(final Conversation.ConversationNotificationStatus conversationNotificationStatus) {
                    }

                    @Override
                    public void onError(final RongIMClient.ErrorCode errorCode) {
                    }
                });
    }

    private void showQuitGroupDialog() {
        // A bold, centered TextView is the whole dialog body; its text asks the user to confirm
        // leaving the group and deleting the chat history.
        TextView view = new TextView(this);
        view.setText("确定退出群聊并删除聊天记录?");
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        view.setGravity(Gravity.CENTER);
        // setPadding takes pixels, so the body gets 10 px at the sides and 40 px above and below,
        // while the text size above is 18 dp.
        view.setPadding(10, 40, 10, 40);

        AlertDialog alertDialog = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setView(view)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The overlay is shown before the request and hidden in both callbacks, so
                        // it does not stay visible after any reply.
                        quitGroupProgress.setVisibility(View.VISIBLE);
                        // The group id is read again from the intent extra, the same value stored
                        // in groupId at creation.
                        ChatManager.getInstance().quitGroup(getIntent().getStringExtra(GROUP_ID_KEY), new ResultCallback<CKHTTPJsonResponse>() {
                            @Override
                            public void onError(Request request, Exception e) {
                                // A network failure only hides the overlay; no message is shown
                                // and the screen stays open.
                                quitGroupProgress.setVisibility(View.GONE);
                            }

                            @Override
                            public void onResponse(CKHTTPJsonResponse response) {
                                quitGroupProgress.setVisibility(View.GONE);
                                // A refused quit shows the server's msg and keeps the screen open,
                                // with no result set.
                                if (!response.isRespOK()) {
                                    Toast.makeText(CKMapApplication.getContext(), response.msg, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // Result code 1 tells the caller the group was left. Only a
                                // response that passes isRespOK sets it.
                                setResult(1);
                                finish();
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        CKUtil.showAlertDialog(alertDialog);
    }

    @Override
    protected final void onInternalDestroy() {
        // Requests tied to this activity are cancelled first, then the listeners are removed, so
        // neither replies nor clicks act on an activity that is going away.
        BaseRequest.cancelRequests(this);
        unbindListeners();
    }
}
