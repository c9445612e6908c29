/*
 * Bridges the app and the RongIM chat SDK through one lazily built instance that registers itself
 * as the SDK's listener for received and sent messages, clicks, user info and unread counts. It
 * connects either as the device or as the logged-in user. The server token for each identity is
 * cached in rcAccountEntities, failed token requests are retried on a main-thread Handler, and a
 * change of identity logs out and reconnects once the disconnect is reported. Outgoing messages
 * get a JSON extra describing the device and map state, and taps on ckmsg links open map, route,
 * post or mini program screens. Messages from the customer-service account drive an in-app
 * notification whose dismissal is remembered in SharedPreferences, and group chat state (cluster
 * config, joined groups, bulletin versions) is kept alongside it.
 */
package com.garmetro.map.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.activity.BaseActivity;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.activity.CKWebActivity;
import com.garmetro.map.activity.chat.ChatLocationActivity;
import com.garmetro.map.activity.main.MainActivity;
import com.garmetro.map.activity.post.PostsForSingleOneActivity;
import com.garmetro.map.activity.routes.RoutesActivity;
import com.garmetro.map.cache.PoiManager;
import com.garmetro.map.entity.CityEntity;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.MainMapStatus;
import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.entity.chat.ChatClusterEntity;
import com.garmetro.map.entity.chat.ChatClustersConfig;
import com.garmetro.map.entity.chat.ChatCustomServiceEntity;
import com.garmetro.map.entity.chat.ChatGroupBulletinEntity;
import com.garmetro.map.entity.chat.ChatGroupEntity;
import com.garmetro.map.entity.chat.GroupSettingEntity;
import com.garmetro.map.entity.chat.RcAccountEntity;
import com.garmetro.map.manager.account.AccountManager;
import com.garmetro.map.network.BaseRequest;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.ChatRequest;
import com.garmetro.map.network.ReportApi;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.utils.KeyboardUtil;
import com.garmetro.map.utils.LocationMonitor;
import com.garmetro.map.utils.nfc.NfcUtil;
import com.garmetro.map.view.CkWebMoreOptionView;
import com.garmetro.map.view.LaunchMPTransitView;
import com.mapbox.mapboxsdk.geometry.LatLng;

import io.rong.imkit.CKExtensionModule;
import io.rong.imkit.DefaultExtensionModule;
import io.rong.imkit.IExtensionModule;
import io.rong.imkit.RongContext;
import io.rong.imkit.RongExtensionManager;
import io.rong.imkit.RongIM;
import io.rong.imkit.manager.IUnReadMessageObserver;
import io.rong.imkit.mention.IMentionedInputListener;
import io.rong.imkit.mention.RongMentionManager;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.ImageMessage;
import io.rong.message.LocationMessage;
import io.rong.message.MediaMessageContent;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;
import io.rong.push.RongPushClient;
import io.rong.push.pushconfig.PushConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import okhttp3.Request;

/**
 * One object serves every SDK callback interface listed here, so the single instance from
 * getInstance is what the constructor and applyConnectedUser hand to RongIM. All per-account state
 * lives in its fields, not in the SDK listeners.
 */
public class ChatManager implements Handler.Callback, EventObserver, RongIM.ConversationClickListener, RongIM.OnSendMessageListener, RongIM.UserInfoProvider,
        IUnReadMessageObserver, IMentionedInputListener, RongIMClient.OnReceiveMessageListener {

    /**
     * A RichContentMessage whose URL uses this scheme is routed by host in onMessageClick. A URL
     * with any other scheme makes onMessageClick return false, leaving the tap to the SDK.
     */
    public static final String chatMsgScheme = "ckmsg";
    /**
     * Intent extra key under which a FeatureEntity travels to MainActivity or to the conversation
     * screen opened by openUriWithEntity.
     */
    public static final String msgPoiKey = "key_msg_poi";
    /**
     * Besides naming a click target, this value also marks a route endpoint whose "<tag>_type"
     * must be fetched from PoiManager instead of built from a latlng.
     */
    public static final String poiHost = "poi";
    public static final String latLngHost = "latlng";
    private static final String productHost = "product";
    private static final String routeHost = "route";
    private static final String openPostHost = "open_post";
    /**
     * The current account's rcId is appended to this prefix to form the key that holds the UId of
     * the assistant message the user dismissed.
     */
    private static final String dismissedMsgKeyPrefix = "key_dismissed_msg_4.4.0";
    /**
     * The Handler message code used for token retries. requestChatToken removes all pending
     * messages with this code, so at most one retry is queued at a time.
     */
    private static final int tokenRetryWhat = 2;
    /**
     * A failed token request is retried after this many milliseconds, i.e. 10 seconds.
     */
    private static final int retryDelayMs = 10000;
    private static final String prefsName = "ChatManager";
    private static final String logTag = "ChatManager";
    private static ChatManager instance;
    /**
     * While true, incoming assistant messages are still recorded in latestUnreadMessage but
     * publish no event and cause no vibration.
     */
    private boolean suppressCSMsgNotification = false;
    /**
     * Holds the dismissed-message UId for each account and the last read bulletin version for each
     * group.
     */
    private SharedPreferences prefs;
    /**
     * Bound to the main looper with this object as callback, so delayed token retries run in
     * handleMessage on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), this);

    ////////////////////////////////////////////////////////////////////////////////
    // Identity and session management

    public enum Identity {
        // This is the default value,
        // indicating that there is no identity for IM.
        NONE,

        // Connect with device installation id.
        DEVICE,

        // Connect with user's ckid.
        USER
    }

    /**
     * Chat accounts keyed by device installation id or by user ckid, matching the two connecting
     * identities. Filled from the "rc_chats" object of a token response.
     */
    private HashMap<String, RcAccountEntity> rcAccountEntities = new HashMap<>(2);
    /**
     * Selects which key of rcAccountEntities counts as the current account. NONE maps to no
     * account at all.
     */
    private Identity identity = Identity.NONE;
    /**
     * The last customer-service message that passed handleIncomingAssistantMessage's filters. It
     * is cleared by dismissNotification and read by getLatestUnreadMsg.
     */
    private Message latestUnreadMessage;

    ////////////////////////////////////////////////////////////////////////////////
    // Base Operations

    // Singleton

    private ChatManager() {

        // Push settings are applied before RongIM.init so the SDK starts with them.
        PushConfig pushConfig = new PushConfig.Builder()
                .enableHWPush(true)
                .enableMiPush("YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY")
                .build();
        RongPushClient.setPushConfig(pushConfig);

        // The SDK and its listeners are set up only when running in the app's main process. Other
        // processes of the app skip this but still get the observer and prefs below.
        if (CKMapApplication.getContext().getApplicationInfo().packageName.equals(CKUtil.getCurProcessName(CKMapApplication.getContext()))) {
            RongIM.init(CKMapApplication.getContext(), "YOUR_RONGCLOUD_APP_KEY");
            RongIM.setOnReceiveMessageListener(this);
            RongIM.setUserInfoProvider(this, true);
            RongIM.setConversationClickListener(this);

            // Runs after RongIM.init, since only then is the SDK's default extension module
            // registered and available to swap out.
            replaceExtensionModule();
            RongMentionManager.getInstance().setMentionedInputListener(this);
            RongIM.getInstance().setSendMessageListener(this);
            RongIM.getInstance().enableNewComingMessageIcon(true);
            RongIM.getInstance().enableUnreadMessageIcon(true);
            // Read receipts are enabled for private (one-to-one) conversations only.
            Conversation.ConversationType[] arrayOfConversationType = {Conversation.ConversationType.PRIVATE};
            RongIM.getInstance().setReadReceiptConversationTypeList(arrayOfConversationType);
        }

        // A later app config change runs replaceExtensionModule again through onObserverEvent.
        EventPublisher.addObserver(this, "AppConfigChanged");
        prefs = CKMapApplication.getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Builds the singleton, and with it the SDK setup, ahead of the first real use.
     */
    public static void Init() {
        getInstance();
    }

    /**
     * Double-checked locking: the lock is taken only while the instance is still null, and the
     * second check stops two threads from both constructing it.
     */
    public static ChatManager getInstance() {
        if (instance == null) {
            synchronized (ChatManager.class) {
                if (instance == null) {
                    instance = new ChatManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void onObserverEvent(String key, Object data) {
        if ("AppConfigChanged".equals(key)) {
            replaceExtensionModule();
        }
    }

    // HandlerCallback

    @Override
    public boolean handleMessage(android.os.Message msg) {
        // Only token retries are dispatched here. Returning true for every message keeps the
        // Handler's own handleMessage from running.
        switch (msg.what) {
            case tokenRetryWhat: {
                if (msg.obj instanceof TokenRequest) {
                    TokenRequest tokenRequest = (TokenRequest) msg.obj;
                    // Repeats the failed request with the same arguments. If it fails again,
                    // requestChatToken queues the next retry.
                    requestChatToken(tokenRequest.userId, tokenRequest.isDevice, tokenRequest.forceRefresh);
                    // Drops the reference before the Message is recycled.
                    msg.obj = null;
                }
                break;
            }
        }
        return true;
    }

    /**
     * Carries the three requestChatToken arguments through Message.obj until the delayed retry
     * fires.
     */
    static final class TokenRequest {
        String userId;
        boolean isDevice;
        boolean forceRefresh;

        private TokenRequest(String userId, boolean isDevice, boolean forceRefresh) {
            this.userId = userId;
            this.isDevice = isDevice;
            this.forceRefresh = forceRefresh;
        }
    }

    // CS Notification

    public void setSuppressCSMsgNotification(boolean suppress) {
        // Acts only on a real change. Turning suppression on hides the notification and clears
        // latestUnreadMessage. Turning it off replays the message recorded while suppressed; when
        // none arrived, the message is null and nothing is shown.
        if (suppressCSMsgNotification != suppress) {
            suppressCSMsgNotification = suppress;
            if (suppress) {
                dismissNotification(false);
            } else {
                handleIncomingAssistantMessage(latestUnreadMessage);
            }
        }
    }

    // User Info
    // Callbacks from RongIM

    // Interface: UserInfoProvider
    @Override
    public UserInfo getUserInfo(String userId) {
        // Only the customer-service account of the current chat account gets a name and portrait
        // from here. Every other user id gets null.
        RcAccountEntity rcAccount = getRcAccountEntity();
        if (rcAccount != null && rcAccount.customService != null && userId.equals(rcAccount.customService.csId)) {
            return new UserInfo(userId , rcAccount.customService.csName, Uri.parse(rcAccount.customService.csPortrait));
        }
        return null;
    }

    // Click Callbacks
    // Callbacks from RongIM

    // Interface: ConversationClickListener
    @Override
    public boolean onUserPortraitClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo, String targetId) {
        // Every registered listener is told about the tap. Their boolean results are ignored, and
        // the tap always counts as handled.
        if (userPortraitClickListeners != null) {
            for (UserPortraitClickListener listener : userPortraitClickListeners) {
                listener.onUserPortraitClick(context, conversationType, userInfo, targetId);
            }
        }
        return true;
    }
    @Override
    public boolean onUserPortraitLongClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo, String s) {
        return false;
    }
    @Override
    public boolean onMessageClick(Context context, View view, Message message) {
        // Location messages open ChatLocationActivity, with NEW_TASK because the context may not
        // be an Activity. RichContentMessages with a ckmsg URL are routed by host. Every other
        // message returns false.
        if (message == null) return false;
        MessageContent msgContent = message.getContent();
        if (msgContent instanceof LocationMessage) {
            Intent intent = new Intent(context, ChatLocationActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("location_message", msgContent);
            context.startActivity(intent);
            return true;
        } else if (msgContent instanceof RichContentMessage) {
            Uri uri = Uri.parse(((RichContentMessage) msgContent).getUrl());
            String scheme = uri.getScheme();
            String host = uri.getHost();
            // A missing scheme, a foreign scheme or a missing host all return false here, before
            // the keyboard is touched.
            if (TextUtils.isEmpty(scheme)) return false;
            if (!scheme.equals(chatMsgScheme)) return false;
            if (TextUtils.isEmpty(host)) return false;

            // Hides the keyboard before the next screen or loading state appears.
            KeyboardUtil.hideImmForced();

            // The optional "ck_msg_id" in the message's extra JSON is reported as a click. An
            // extra that fails to parse is only logged, ckMsgId stays null and nothing is
            // reported.
            String ckMsgId = null;
            try {
                JSONObject jsonObject = JSONObject.parseObject(((RichContentMessage) msgContent).getExtra());
                if (jsonObject != null) {
                    ckMsgId = jsonObject.getString("ck_msg_id");
                }
            } catch (Exception e) {
                CKUtil.logExceptionStacktrace(logTag, e);
            }

            switch (host) {
                case ChatManager.poiHost: {
                    if (!TextUtils.isEmpty(ckMsgId)) {
                        ReportApi.reportCSClickMsg(ckMsgId, true);
                    }
                    return openPoiUri(context, uri);
                }
                case ChatManager.latLngHost: {
                    if (!TextUtils.isEmpty(ckMsgId)) {
                        ReportApi.reportCSClickMsg(ckMsgId, true);
                    }
                    return openLatLngUri(context, uri);
                }
                case ChatManager.productHost: {
                    if (!TextUtils.isEmpty(ckMsgId)) {
                        ReportApi.reportCSClickMsg(ckMsgId, true);
                    }
                    return openMiniProgramUri(uri);
                }
                case ChatManager.routeHost: {
                    if (!TextUtils.isEmpty(ckMsgId)) {
                        ReportApi.reportCSClickMsg(ckMsgId, true);
                    }
                    return handleRouteUri(context, uri);
                }
                case ChatManager.openPostHost: {
                    if (!TextUtils.isEmpty(ckMsgId)) {
                        ReportApi.reportCSClickMsg(ckMsgId, true);
                    }
                    return openPostUri(uri);
                }
                // An unknown host is reported with false and gets a toast asking the user to
                // update the app. It still returns true, so the SDK does nothing more with the
                // tap.
                default: {
                    if (!TextUtils.isEmpty(ckMsgId)) {
                        ReportApi.reportCSClickMsg(ckMsgId, false);
                    }

                    CKUtil.showCenterShortToast(context, "暂不支持的消息类型，请更新您的应用");
                    return true;
                }
            }
        }
        return false;
    }
    @Override
    public boolean onMessageLongClick(Context context, View view, Message message) {
        return false;
    }
    @Override
    public boolean onMessageLinkClick(Context context, String url, Message message) {
        // Links inside messages open in the app's web screen with refresh and customer-service
        // options, and the tap is consumed by returning true.
        List<CkWebMoreOptionView.Type> types = new ArrayList<>(2);
        types.add(CkWebMoreOptionView.Type.Refresh);
        types.add(CkWebMoreOptionView.Type.CustomService);
        CKWebActivity.startGeneralActivity(context, url, true, types, null);
        return true;
    }

    private static void openUriWithEntity(Context context, Uri uri, FeatureEntity entity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (entity != null) {
            intent.putExtra(msgPoiKey, entity);
        }
        context.startActivity(intent);
    }

    /**
     * Resolves two route endpoints, tagged "a" and "b", from query parameters such as a_type,
     * a_id, a_area or a_city and a_latlng, then opens RoutesActivity. Each endpoint ends in
     * exactly one onError or onResponse, and only the call that brings the count to two decides
     * the outcome. Returns true even when parameters are missing, because errors are reported
     * through the listener and HUD.
     */
    private boolean handleRouteUri(final Context context, final Uri uri) {
        // Slot 0 holds endpoint "a" and slot 1 holds endpoint "b", matching the order of types.
        // The single-element arrays let the anonymous callbacks change shared state.
        final FeatureEntity[] entities = new FeatureEntity[2];

        // Passed through to RoutesActivity unchanged. It may be null.
        final String prefIdKey = "pref_id";
        final String prefId = uri.getQueryParameter(prefIdKey);
        final String[] types = new String[]{"a", "b"};
        if (loadingListener != null) {
            loadingListener.startLoading();
        }
        // Number of route endpoints resolved so far, successfully or not.
        final int[] completed = {0};

        for (int i = 0; i < types.length; i++) {
            final String tag = types[i];
            ResultCallback<FeatureEntity> resultCallback = new ResultCallback<FeatureEntity>(tag) {
                @Override
                public void onError(Request request, Exception e) {
                    // Example: if "a" fails and "b" fails too, the second onError sees the count
                    // reach 2 and reports that endpoint's exception. If "b" succeeds after "a"
                    // failed, the decision is made in onResponse instead.
                    completed[0]++;
                    CKUtil.logExceptionStacktrace("ResultCallback", e);
                    if (completed[0] == types.length) {
                        // stop loading
                        if (loadingListener != null) {
                            loadingListener.onError(e);
                        }

                        showErrorInfoHud(e);
                    }
                }

                @Override
                public void onResponse(FeatureEntity featureEntity) {
                    completed[0]++;
                    // Puts the entity in the slot of this callback's tag, so endpoints may finish
                    // in any order.
                    for (int i = 0; i < types.length; i++) {
                        if (types[i].equals(tag)) {
                            entities[i] = featureEntity;
                            break;
                        }
                    }
                    if (completed[0] == types.length) {
                        // Both slots must be filled. An earlier failure leaves its slot null,
                        // which is reported here with a bare Exception.
                        if (entities[0] != null && entities[1] != null) {
                            if (loadingListener != null) {
                                loadingListener.onSuccess();
                            }
                            // The optional "mode" parameter is passed straight to RoutesActivity.
                            String mode = uri.getQueryParameter("mode");
                            RoutesActivity.startActivity(context, mode, entities[0], entities[1], prefId, true);
                        } else {
                            Exception error = new Exception();
                            if (loadingListener != null) {
                                loadingListener.onError(error);
                            }
                            showErrorInfoHud(error);
                        }
                    }
                }
            };

            // Every missing or invalid parameter fails only this endpoint, through its callback,
            // and the loop moves on. The other endpoint still resolves and is counted.
            String typeKey = tag + "_type";
            String type = uri.getQueryParameter(typeKey);
            if (TextUtils.isEmpty(type)) {
                resultCallback.onError(null, new Exception("query parameter type is empty"));
                continue;
            }

            String idKey = tag + "_id";
            String id = uri.getQueryParameter(idKey);
            if (TextUtils.isEmpty(id)) {
                resultCallback.onError(null, new Exception("query parameter id is empty"));
                continue;
            }

            // A "poi" endpoint is looked up by id and area through PoiManager, and its callback
            // may fire later. Any other type is resolved at once from its city and latlng.
            if (type.equals(poiHost)) {
                String areaKey = tag + "_area";
                String area = uri.getQueryParameter(areaKey);
                if (TextUtils.isEmpty(area)) {
                    resultCallback.onError(null, new Exception("query parameter area is empty"));
                    continue;
                }
                PoiManager.getInstance().getFeatureEntity(id, area, resultCallback);
            } else {
                String cityCodeKey = tag + "_city";
                String cityCode = uri.getQueryParameter(cityCodeKey);
                if (TextUtils.isEmpty(cityCode)) {
                    resultCallback.onError(null, new Exception("query parameter city is empty "));
                    continue;
                }
                // The city code must be known to AreasManager. An unknown code fails the endpoint.
                CityEntity cityEntity = AreasManager.getCityEntity(cityCode);
                if (cityEntity == null) {
                    resultCallback.onError(null, new Exception("cityEntity is null"));
                    continue;
                }
                String locationKey = tag + "_latlng";
                String latLngString = uri.getQueryParameter(locationKey);
                if (TextUtils.isEmpty(latLngString)) {
                    resultCallback.onError(null, new Exception("query parameter latlng is empty "));
                    continue;
                }
                // The latlng text is parsed by CKUtil.formatStringToLatLng. An unparsable value
                // gives null and fails the endpoint.
                LatLng rawLocationInCache = CKUtil.formatStringToLatLng(latLngString);
                if (rawLocationInCache == null) {
                    resultCallback.onError(null, new Exception("latLng is null"));
                    continue;
                }
                // An entity already cached under this id is reused. Otherwise a custom-location
                // entity is built at the given point, given this id, and cached, so a later URI
                // with the same id finds it.
                FeatureEntity entity = PoiManager.getInstance().getCachePoiFeatures(id);
                if (entity == null) {
                    entity = FeatureEntity.CustomLocationPoiEntity((float) rawLocationInCache.getLatitude(), (float) rawLocationInCache.getLongitude(), cityEntity.citycode);
                    entity.properties.id = id;
                    PoiManager.getInstance().cacheFeatureEntity(entity);
                }
                // This callback runs synchronously inside the loop. For example, two latlng
                // endpoints finish and open the route before handleRouteUri returns.
                resultCallback.onResponse(entity);
            }
        }
        return true;
    }

    /**
     * Needs both "area" and "id". Without them it returns false before any loading starts. With
     * them it returns true at once and opens the map when PoiManager answers.
     */
    private boolean openPoiUri(Context context, Uri uri) {
        String area = uri.getQueryParameter("area");
        if (TextUtils.isEmpty(area)) return false;

        String id = uri.getQueryParameter("id");
        if (TextUtils.isEmpty(id)) return false;

        // start loading
        if (loadingListener != null) {
            loadingListener.startLoading();
        }

        PoiManager.getInstance().getFeatureEntity(id, area, new ResultCallback<FeatureEntity>() {
            @Override
            public void onError(Request request, Exception e) {
                // alert error
                if (loadingListener != null) {
                    loadingListener.onError(e);
                }
                CKUtil.logExceptionStacktrace("ResultCallback", e);
            }

            @Override
            public void onResponse(FeatureEntity response) {
                // stop loading
                if (loadingListener != null) {
                    loadingListener.onSuccess();
                }
                openMainMapWithEntity(context, response);
            }
        });
        return true;
    }

    /**
     * CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity to the front and delivers
     * the intent to it, instead of stacking a new one. The map tab is selected and the feature
     * travels under msgPoiKey.
     */
    private static void openMainMapWithEntity(Context context, FeatureEntity entity) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("key_intent_target", MainActivity.INTENT_TARGET.MAP);
        intent.putExtra(msgPoiKey, entity);
        context.startActivity(intent);
    }

    private static void fetchFeatureFromUri(String prefix, Uri uri, ResultCallback<FeatureEntity> resultCallback) {
        String typeKey = prefix + "_type";
        String type = uri.getQueryParameter(typeKey);
        if (TextUtils.isEmpty(type)) {
            resultCallback.onError(null, new Exception("query parameter type is empty"));
            return;
        }

        String idKey = prefix + "_id";
        String id = uri.getQueryParameter(idKey);
        if (TextUtils.isEmpty(id)) {
            resultCallback.onError(null, new Exception("query parameter id is empty"));
            return;
        }

        if (type.equals(poiHost)) {
            String areaKey = prefix + "_area";
            String area = uri.getQueryParameter(areaKey);
            if (TextUtils.isEmpty(area)) {
                resultCallback.onError(null, new Exception("query parameter area is empty"));
                return;
            }
            PoiManager.getInstance().getFeatureEntity(id, area, resultCallback);
        } else {
            String cityCodeKey = prefix + "_city";
            String cityCode = uri.getQueryParameter(cityCodeKey);
            if (TextUtils.isEmpty(cityCode)) {
                resultCallback.onError(null, new Exception("query parameter city is empty "));
                return;
            }
            CityEntity cityEntity = AreasManager.getCityEntity(cityCode);
            if (cityEntity == null) {
                resultCallback.onError(null, new Exception("cityEntity is null"));
                return;
            }
            String locationKey = prefix + "_latlng";
            String latLngString = uri.getQueryParameter(locationKey);
            if (TextUtils.isEmpty(latLngString)) {
                resultCallback.onError(null, new Exception("query parameter latlng is empty "));
                return;
            }
            LatLng rawLocationInCache = CKUtil.formatStringToLatLng(latLngString);
            if (rawLocationInCache == null) {
                resultCallback.onError(null, new Exception("latLng is null"));
                return;
            }
            FeatureEntity entity = PoiManager.getInstance().getCachePoiFeatures(id);
            if (entity == null) {
                entity = FeatureEntity.CustomLocationPoiEntity((float) rawLocationInCache.getLatitude(), (float) rawLocationInCache.getLongitude(), cityEntity.citycode);
                entity.properties.id = id;
                PoiManager.getInstance().cacheFeatureEntity(entity);
            }
            resultCallback.onResponse(entity);
        }
    }

    /**
     * Requires lat, lng, city and id. Lat and lng must be numeric text, since Float.valueOf parses
     * them. Like the custom endpoints of a route, the point is reused from the cache by id or
     * built and cached, then shown on the main map.
     */
    private boolean openLatLngUri(Context context, Uri uri) {
        String lat = uri.getQueryParameter("lat");
        if (TextUtils.isEmpty(lat)) return false;
        float latFloat = Float.valueOf(lat);

        String lng = uri.getQueryParameter("lng");
        if (TextUtils.isEmpty(lng)) return false;
        float lngFloat = Float.valueOf(lng);

        String city = uri.getQueryParameter("city");
        if (TextUtils.isEmpty(city)) return false;

        String id = uri.getQueryParameter("id");
        if (TextUtils.isEmpty(id)) return false;

        FeatureEntity entity = PoiManager.getInstance().getCachePoiFeatures(id);
        if (entity == null) {
            entity = FeatureEntity.CustomLocationPoiEntity(latFloat, lngFloat, city);
            entity.properties.id = TextUtils.isEmpty(id) ? entity.properties.id : id;
            PoiManager.getInstance().cacheFeatureEntity(entity);
        }
        openMainMapWithEntity(context, entity);
        return true;
    }

    /**
     * Launches a mini program for a product. "mp_id" falls back to the app-config id when absent,
     * while "path" and "product_id" are required. The path arrives URL-encoded and is decoded
     * before being formatted for the chat-message launch source.
     */
    private static boolean openMiniProgramUri(Uri uri) {
        String mpId = uri.getQueryParameter("mp_id");
        if (TextUtils.isEmpty(mpId)) {
            mpId = AppConfig.getWx_mp_id();
        }
        String path = uri.getQueryParameter("path");
        if (TextUtils.isEmpty(path)) return false;

        String productId = uri.getQueryParameter("product_id");
        if (TextUtils.isEmpty(productId)) return false;

        String miniPath = Uri.decode(path);
        LaunchMPTransitView.launchMiniProgram(mpId, WeChatManager.formatMiniProgramPath(miniPath, WeChatManager.LaunchMPFrom.CHAT_MSG), productId, WeChatManager.LaunchMPFrom.CHAT_MSG, false, null);
        return true;
    }

    /**
     * Requires "post_id", otherwise returns false. The post screen opens only when the current
     * activity is a BaseActivity, but the tap counts as handled in either case.
     */
    private static boolean openPostUri(Uri uri) {
        String postId = uri.getQueryParameter("post_id");
        if (TextUtils.isEmpty(postId)) {
            return false;
        }

        Activity currentActivity = CKMapApplication.getCurrentActivity();
        if (currentActivity instanceof BaseActivity) {
            PostsForSingleOneActivity.startActivity((BaseActivity) currentActivity, postId, false, true);
        }
        return true;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Message Transform

    // Interface OnSendMessageListener
    @Override
    public Message onSend(Message message) {
        if (message != null) {
            MessageContent messageContent = message.getContent();
            String extra = buildMessageExtra(message);
            if (messageContent != null && extra != null) {
                setMessageExtra(messageContent, extra);
            }
        }
        return message;
    }
    @Override
    public boolean onSent(Message message, RongIM.SentMessageErrorCode sentMessageErrorCode) {
        return false;
    }
    @Override
    public boolean onReceived(Message message, int left) {
        // left is the number of messages the SDK still has to deliver in the current batch. Only
        // the last one is checked, so a burst of offline messages can notify at most once.
        if (left > 0) return false;
        return handleIncomingAssistantMessage(message);
    }

    /**
     * Notifies about a customer-service message only if all of these hold: the current account has
     * a customer service, the conversation is private, the sender is the customer service, and the
     * content's extra JSON has "show_notif" true, e.g. {"show_notif":true}. Returns true only when
     * the event was published and the device vibrated.
     */
    private boolean handleIncomingAssistantMessage(Message message) {
        if (message == null) return false;
        RcAccountEntity account = getRcAccountEntity();
        if (account == null || account.customService == null) return false;
        ChatCustomServiceEntity cs = account.customService;
        if (message.getConversationType() != Conversation.ConversationType.PRIVATE) return false;
        if (!cs.csId.equals(message.getSenderUserId())) return false;

        MessageContent content = message.getContent();
        if (content == null) return false;

        String messageExtra = ChatManager.getMessageContentExtra(content);
        if (TextUtils.isEmpty(messageExtra)) return false;

        JSONObject extra;
        try {
            extra = JSON.parseObject(messageExtra, JSONObject.class);
        } catch (Exception e) {
            CKUtil.logExceptionStacktrace(logTag, e);
            return false;
        }
        if (extra == null || !extra.getBooleanValue("show_notif")) return false;

        // The stored UId blocks only the exact message the user dismissed. Seeing it again hides
        // the notification. Any other qualifying message erases the stored UId, so it will not
        // block later messages.
        String dismissedId = loadDismissedMessageId();
        if (dismissedId != null) {
            if (message.getUId().equals(dismissedId)) {
                dismissNotification(false);
                return false;
            } else {
                clearDismissedMessage();
            }
        }
        // Recorded before the suppression check so that setSuppressCSMsgNotification(false) can
        // replay it later.
        latestUnreadMessage = message;
        if (suppressCSMsgNotification) return false;

        EventPublisher.publishEvent("received_new_assistant_msg", null);
        Vibrator vibrator = (Vibrator) CKMapApplication.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            // VibrationEffect exists from API 26 on. Older devices use the plain duration call.
            // Both vibrate for 300 ms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(300);
            }
        }
        return true;
    }

    /**
     * Dispatches on the concrete content type because each SDK class has its own setExtra. The
     * general MediaMessageContent branch comes after the specific ones, and content of any other
     * type is left unchanged.
     */
    private static void setMessageExtra(MessageContent messageContent, String extra) {
        if (messageContent == null || extra == null) return;
        if (messageContent instanceof TextMessage) {
            ((TextMessage) messageContent).setExtra(extra);
        } else if (messageContent instanceof VoiceMessage) {
            ((VoiceMessage) messageContent).setExtra(extra);
        } else if (messageContent instanceof ImageMessage) {
            ((ImageMessage) messageContent).setExtra(extra);
        } else if (messageContent instanceof LocationMessage) {
            ((LocationMessage) messageContent).setExtra(extra);
        } else if (messageContent instanceof RichContentMessage) {
            ((RichContentMessage) messageContent).setExtra(extra);
        } else if (messageContent instanceof MediaMessageContent) {
            ((MediaMessageContent) messageContent).setExtra(extra);
        }
    }

    /**
     * Reads the extra with the same type dispatch as setMessageExtra. Returns null for null
     * content, for types not listed, or when no extra is set.
     */
    public static String getMessageContentExtra(MessageContent messageContent) {
        if (messageContent == null) return null;
        String extra = null;
        if (messageContent instanceof TextMessage) {
            extra = ((TextMessage) messageContent).getExtra();
        } else if (messageContent instanceof VoiceMessage) {
            extra = ((VoiceMessage) messageContent).getExtra();
        } else if (messageContent instanceof ImageMessage) {
            extra = ((ImageMessage) messageContent).getExtra();
        } else if (messageContent instanceof LocationMessage) {
            extra = ((LocationMessage) messageContent).getExtra();
        } else if (messageContent instanceof RichContentMessage) {
            extra = ((RichContentMessage) messageContent).getExtra();;
        } else if (messageContent instanceof MediaMessageContent) {
            extra = ((MediaMessageContent) messageContent).getExtra();
        }
        return extra;
    }

    // Interface: IMentionedInputListener
    @Override
    public boolean onMentionedInput(Conversation.ConversationType conversationType, String s) {
        return true;
    }

    // Message Extra
    private String buildMessageExtra(Message message) {
        try {
            HashMap<String, Object> extraMap = new HashMap<>(8);
            HashMap<String, String> jsonMap = new HashMap<>(8);
            jsonMap.put("_c", MainMapStatusManager.getMapModeCityCode());
            jsonMap.put("_v", CKUtil.getAppVersionNumber());
            jsonMap.put("_s", "and " + DeviceInfo.getOsVersion());
            // Comes from the newest registered provider that answers. With none, "_from" is "_".
            String chatFrom = resolveChatFrom(message);
            jsonMap.put("_from", chatFrom == null ? "_" : chatFrom);
            // The extra "_b" text is added only for chats started from a brand.
            if (ChatFrom.BRAND.getName().equals(chatFrom)) {
                String extraText = resolveChatFromExtraText(message);
                jsonMap.put("_b", extraText == null ? "_" : extraText);
            }
            Location location = LocationMonitor.getInstance().getCurrentLocation();
            if (location == null) {
                jsonMap.put("_loc", "_");
            } else {
                jsonMap.put("_loc", CKUtil.latLngToFormatString(location.getLatitude(), location.getLongitude()));
                // Location.getTime is in milliseconds and is sent in whole seconds, e.g. 12345678
                // ms gives "12345".
                jsonMap.put("_loc_t", String.valueOf(location.getTime() / 1000));
            }
            jsonMap.put("_logins", String.valueOf(DeviceInfo.getLoginTimes()));

            // The main map's centre and zoom when known, otherwise "_" for both.
            MainMapStatus.MapLocation mapLocation = MainMapStatusManager.getMapModeStatus().getMapLocation();
            if (mapLocation != null) {
                jsonMap.put("_m_loc", CKUtil.latLngToFormatString(mapLocation.getLat(), mapLocation.getLng()));
                jsonMap.put("_zoom", String.valueOf(mapLocation.getZoom()));
            } else {
                jsonMap.put("_m_loc", "_");
                jsonMap.put("_zoom", "_");
            }

            TelephonyManager telephonyManager = (TelephonyManager) CKMapApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            // Both carrier fields are left out entirely when no TelephonyManager is available.
            if (telephonyManager != null) {
                jsonMap.put("_carrier", telephonyManager.getNetworkOperatorName() != null ? telephonyManager.getNetworkOperatorName() : "_");
                jsonMap.put("_carrier_c", telephonyManager.getNetworkCountryIso() != null ? telephonyManager.getNetworkCountryIso() : "_");
            }

            // Each NFC check is sent as "y" or "n".
            jsonMap.put("_nfc_enable", NfcUtil.isNFCReaderEnabled() ? "y" : "n");
            jsonMap.put("_nfc_dft_pay", NfcUtil.isDefaultPaymentApp() ? "y" : "n");
            jsonMap.put("_nfc_aid", NfcUtil.isAIDsRegistered() ? "y" : "n");

            extraMap.put("_hidden", jsonMap);

            String messageExtra = ChatManager.getMessageContentExtra(message.getContent());
            if (!TextUtils.isEmpty(messageExtra)) {
                // An existing extra that is not JSON throws here and lands in the catch, so the
                // whole build fails rather than dropping only the merge.
                JSONObject messageExtraJson = JSON.parseObject(messageExtra, JSONObject.class);
                extraMap.putAll(messageExtraJson);
            }

            return JSON.toJSONString(extraMap);
        } catch (Exception e) {
            HashMap<String, String> params = new HashMap<>();
            params.put("e", e.getClass().getSimpleName());
            params.put("e_msg", e.getMessage());
            ReportApi.reportMessage("chat_msg_extra_error", "Exception while generating chat msg extra info", params);
        }
        return "";
    }

    private HashMap<String, String> buildExtraMap(Message message) {
        HashMap<String, String> extraMap = new HashMap<>(8);
        extraMap.put("_c", MainMapStatusManager.getMapModeCityCode());
        extraMap.put("_v", CKUtil.getAppVersionNumber());
        extraMap.put("_s", "and " + DeviceInfo.getOsVersion());
        String chatFrom = resolveChatFrom(message);
        extraMap.put("_from", chatFrom == null ? "_" : chatFrom);
        if (ChatFrom.BRAND.getName().equals(chatFrom)) {
            String extraText = resolveChatFromExtraText(message);
            extraMap.put("_b", extraText == null ? "_" : extraText);
        }
        Location location = LocationMonitor.getInstance().getCurrentLocation();
        if (location == null) {
            extraMap.put("_loc", "_");
        } else {
            extraMap.put("_loc", CKUtil.latLngToFormatString(location.getLatitude(), location.getLongitude()));
            extraMap.put("_loc_t", String.valueOf(location.getTime() / 1000));
        }
        extraMap.put("_logins", String.valueOf(DeviceInfo.getLoginTimes()));

        MainMapStatus.MapLocation mapLocation = MainMapStatusManager.getMapModeStatus().getMapLocation();
        if (mapLocation != null) {
            extraMap.put("_m_loc", CKUtil.latLngToFormatString(mapLocation.getLat(), mapLocation.getLng()));
            extraMap.put("_zoom", String.valueOf(mapLocation.getZoom()));
        } else {
            extraMap.put("_m_loc", "_");
            extraMap.put("_zoom", "_");
        }

        TelephonyManager telephonyManager = (TelephonyManager) CKMapApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            extraMap.put("_carrier", telephonyManager.getNetworkOperatorName() != null ? telephonyManager.getNetworkOperatorName() : "_");
            extraMap.put("_carrier_c", telephonyManager.getNetworkCountryIso() != null ? telephonyManager.getNetworkCountryIso() : "_");
        }

        extraMap.put("_nfc_enable", NfcUtil.isNFCReaderEnabled() ? "y" : "n");
        extraMap.put("_nfc_dft_pay", NfcUtil.isDefaultPaymentApp() ? "y" : "n");
        extraMap.put("_nfc_aid", NfcUtil.isAIDsRegistered() ? "y" : "n");
        return extraMap;
    }

    /**
     * Walks the providers from the most recently added one back to the first, and the first
     * non-null answer wins. Example: with [A, B] added in that order, B is asked first; if B gives
     * null and A gives "brand", the result is "brand".
     */
    private String resolveChatFrom(Message message) {
        for (int i = chatFromProviders.size() - 1; i >= 0; i--) {
            ChatFromProvider provider = chatFromProviders.get(i);
            String rlt = provider.getChatFrom(message);
            if (rlt != null) return rlt;
        }
        return null;
    }

    /**
     * Uses the same newest-first walk, but independently, so the extra text may come from a
     * different provider than the chat source.
     */
    private String resolveChatFromExtraText(Message message) {
        for (int i = chatFromProviders.size() - 1; i >= 0; i--) {
            ChatFromProvider provider = chatFromProviders.get(i);
            String rlt = provider.getChatFromExtraText(message);
            if (rlt != null) return rlt;
        }
        return null;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // RongIM Related

    // Initialization

    private void initRongIM() {
        if (CKMapApplication.getContext().getApplicationInfo().packageName.equals(CKUtil.getCurProcessName(CKMapApplication.getContext()))) {
            RongIM.init(CKMapApplication.getContext(), "YOUR_RONGCLOUD_APP_KEY");
            RongIM.setOnReceiveMessageListener(this);
            RongIM.setUserInfoProvider(this, true);
            RongIM.setConversationClickListener(this);

            replaceExtensionModule();
            RongMentionManager.getInstance().setMentionedInputListener(this);
            RongIM.getInstance().setSendMessageListener(this);
            RongIM.getInstance().enableNewComingMessageIcon(true);
            RongIM.getInstance().enableUnreadMessageIcon(true);

            setReadReceiptTypes();
        }
    }

    private static void setReadReceiptTypes() {
        Conversation.ConversationType[] arrayOfConversationType = {Conversation.ConversationType.PRIVATE};
        RongIM.getInstance().setReadReceiptConversationTypeList(arrayOfConversationType);
    }

    /**
     * Looks up the account for the current identity. With NONE the key is null and the lookup
     * yields null. With USER while logged out, it depends on what getUserCKID returns.
     */
    public RcAccountEntity getRcAccountEntity() {
        String currentIdentity = null;
        if (identity == Identity.DEVICE) {
            currentIdentity = CKUtil.getDeviceInstallationId();
        } else if (identity == Identity.USER) {
            currentIdentity = AccountManager.getInstance().getUserCKID();
        }
        return rcAccountEntities.get(currentIdentity);
    }

    // Utility

    public boolean startAssistantChat(Context fromContext, ChatFrom from) {
        return startAssistantChat(fromContext, from, null, null);
    }

    public boolean startAssistantChat(Context fromContext, ChatFrom from, String extraDraftText) {
        return startAssistantChat(fromContext, from, null, extraDraftText);
    }

    public boolean startAssistantChat(Context fromContext, ChatFrom from, FeatureEntity feature) {
        return startAssistantChat(fromContext, from, null, null, feature);
    }

    public boolean startAssistantChat(Context fromContext, ChatFrom from, String extraFromText, String extraDraftText) {
        return startAssistantChat(fromContext, from, extraFromText, extraDraftText, null);
    }

    /**
     * Returns false when the current account has no customer service id, so callers can fall back.
     * Otherwise it opens the private conversation with the customer service, adds the optional
     * draft and source texts as query parameters, and asks for any in-app notification to close.
     */
    public boolean startAssistantChat(Context fromContext, ChatFrom from, String extraFromText, String extraDraftText, FeatureEntity feature) {
        RcAccountEntity rcAccountEntity = getRcAccountEntity();
        if (rcAccountEntity == null || rcAccountEntity.customService == null || TextUtils.isEmpty(rcAccountEntity.customService.csId)) {
            return false;
        } else {
            Conversation.ConversationType type = Conversation.ConversationType.PRIVATE;
            String customerServiceId = rcAccountEntity.customService.csId;
            String customerServiceTitle = rcAccountEntity.customService.csName;
            Uri.Builder builder = buildConversationUri(fromContext, type, customerServiceId, customerServiceTitle, from);
            if (!TextUtils.isEmpty(extraDraftText)) {
                builder = builder.appendQueryParameter("extraDraftText", extraDraftText);
            }
            if (!TextUtils.isEmpty(extraFromText)) {
                builder = builder.appendQueryParameter("extraFromText", extraFromText);
            }
            Uri uri = builder.build();
            openUriWithEntity(fromContext, uri, feature);
            EventPublisher.publishEvent("DismissInAppNoti", null);
            return true;
        }
    }

    private static Uri.Builder buildConversationUri(Context fromContext, Conversation.ConversationType type, String customerServiceId, String customerServiceTitle, ChatFrom from) {
        return Uri.parse("rong://" + fromContext.getApplicationInfo().packageName)
                .buildUpon()
                .appendPath("conversation")
                .appendPath(type.getName().toLowerCase())
                .appendQueryParameter("ck_from", from.getName())
                .appendQueryParameter("targetId", customerServiceId)
                .appendQueryParameter("title", customerServiceTitle);
    }

    // Swaps the default RongIM extension module for the app's own one.
    private static void replaceExtensionModule() {
        // The swap happens only when a DefaultExtensionModule is registered. Once it has been
        // replaced, a later call finds none and changes nothing.
        IExtensionModule defaultModule = null;
        List<IExtensionModule> list = RongExtensionManager.getInstance().getExtensionModules();
        for (IExtensionModule module : list) {
            if (module instanceof DefaultExtensionModule) {
                defaultModule = module;
                break;
            }
        }
        if (defaultModule != null) {
            RongExtensionManager.getInstance().unregisterExtensionModule(defaultModule);
            RongExtensionManager.getInstance().registerExtensionModule(new CKExtensionModule());
        }
    }

    /**
     * True only for a private conversation whose target is the customer service of the current
     * account. The conversation type is compared by its SDK name string.
     */
    public boolean isCustomServiceConversation(final String conversationType, final String targetId) {
        if (!Conversation.ConversationType.PRIVATE.getName().equals(conversationType)) {
            return false;
        }

        String currentIdentity = null;
        if (identity == Identity.DEVICE) {
            currentIdentity = CKUtil.getDeviceInstallationId();
        } else if (identity == Identity.USER) {
            currentIdentity = AccountManager.getInstance().getUserCKID();
        }
        RcAccountEntity rcAccountEntity = rcAccountEntities.get(currentIdentity);
        if (rcAccountEntity != null && rcAccountEntity.customService != null) {
            String csId = rcAccountEntity.customService.csId;
            return targetId.equals(csId);
        }

        return false;
    }

    /**
     * Stores the account entries by their keys; entries that are null
     * or report themselves invalid are removed.
     *
     * @param entry Pass in a sub jsonObject that contains account entries.
     */
    public void updateRcAccountEntityByJSONObject(final JSONObject entry) {
        // Keys are identity ids, as in rcAccountEntities. Keys missing from entry keep their
        // current accounts, so this merges rather than replaces.
        if (entry == null) return;
        for (String key : entry.keySet()) {
            RcAccountEntity entity = entry.getObject(key, RcAccountEntity.class);
            if (entity == null || !entity.isValid()) {
                rcAccountEntities.remove(key);
                continue;
            }
            rcAccountEntities.put(key, entity);
        }
    }

    // Connect and Reconnect

    /**
     * Connect and reconnect App with given rongcloud app identity.
     * This method will try to disconnect first and automatically
     * reconnect with provided rongcloud app identity.
     */
    public void connectByDeviceId() {
        // Does nothing if the device identity is already in use. Otherwise it records the new
        // identity first, so that the reconnect and any token lookup use the device installation
        // id.
        if (identity == Identity.DEVICE) return;
        identity = Identity.DEVICE;
        logoutAndReconnect();
    }

    /**
     * The user-identity counterpart of connectByDeviceId, keyed by the user's ckid.
     */
    public void connectByCkId() {
        if (identity == Identity.USER) return;
        identity = Identity.USER;
        logoutAndReconnect();
    }

    /**
     * Set while a logout has started but the SDK has not yet reported a disconnect.
     * onEventMainThread then connects and clears it.
     */
    private boolean reconnectPending;

    /**
     * Clears every notification of the old identity, re-registers for connection events, and logs
     * out. If the SDK is still connected it waits for the disconnect event; otherwise it connects
     * right away.
     */
    private void logoutAndReconnect() {
        dismissNotification(false);
        RongPushClient.clearAllNotifications(CKMapApplication.getContext());
        RongPushClient.clearAllPushNotifications(CKMapApplication.getContext());
        RongPushClient.clearAllPushServiceNotifications(CKMapApplication.getContext());
        // Unregistering before registering keeps a single registration of this object, however
        // many times identities are switched.
        if (RongContext.getInstance() != null) {
            RongContext.getInstance().getEventBus().unregister(this);
            RongContext.getInstance().getEventBus().register(this);
        }

        String currentUserId = RongIM.getInstance().getCurrentUserId();
        // A null user id means nothing was connected, so there is nothing to log out and the
        // connect happens at once.
        if (currentUserId != null) {
            RongIM.getInstance().logout();

            RongIMClient.ConnectionStatusListener.ConnectionStatus connectionStatus = RongIM.getInstance().getCurrentConnectionStatus();

            // Any status other than these two means the logout has not finished yet.
            if (!connectionStatus.equals(RongIMClient.ConnectionStatusListener.ConnectionStatus.DISCONNECTED) &&
                    !connectionStatus.equals(RongIMClient.ConnectionStatusListener.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT)) {
                // Reconnect once the disconnect event arrives.
                reconnectPending = true;
                return;
            }
        }

        connectWithCurrentIdentity();
    }

    /**
     * Does nothing without an id, as with NONE. Without a cached account it asks the server for a
     * token, and the response calls back here. With one it sets the current user and connects with
     * the cached token.
     */
    private void connectWithCurrentIdentity() {
        String currentId = null;
        if (identity == Identity.DEVICE) {
            currentId = CKUtil.getDeviceInstallationId();
        } else if (identity == Identity.USER) {
            currentId = AccountManager.getInstance().getUserCKID();
        }
        if (currentId == null) {
            return;
        }

        final RcAccountEntity rcAccountEntity = rcAccountEntities.get(currentId);
        boolean isDevice = identity == Identity.DEVICE;
        final String id = currentId;
        if (rcAccountEntity == null) {
            requestChatToken(id, isDevice, false);
        } else {
            RongIM.getInstance().setCurrentUserInfo(new UserInfo(rcAccountEntity.rcId, rcAccountEntity.rcName, Uri.parse(rcAccountEntity.rcPortrait)));
            connectRongIM(rcAccountEntity.rcToken, isDevice, id);
        }
    }

    /**
     * Connects only in the main process, matching where the SDK was initialised. A rejected token
     * triggers a forced token refresh for the same identity.
     */
    private void connectRongIM(final String token, final boolean isDevice, final String id) {
        if (CKMapApplication.getContext().getApplicationInfo().packageName.equals(CKUtil.getCurProcessName(CKMapApplication.getContext()))) {
            RongIM.connect(token, new RongIMClient.ConnectCallback() {
                @Override
                public void onTokenIncorrect() {
                    requestChatToken(id, isDevice, true);
                }

                @Override
                public void onSuccess(String userId) {
                    applyConnectedUser(isDevice, userId);
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    // Connection errors are not handled.
                }
            });
        }
    }

    /**
     * The account is looked up by the identity that was used to connect, not by the current
     * identity field. This refreshes the SDK's cached names and portraits for the user and the
     * customer service, then starts counting unread messages.
     */
    private void applyConnectedUser(boolean isDevice, String userId) {
        String key = !isDevice ? AccountManager.getInstance().getUserCKID() : CKUtil.getDeviceInstallationId();
        RcAccountEntity rcAccount = rcAccountEntities.get(key);
        if (rcAccount != null && rcAccount.customService != null) {
            UserInfo currentUserInfo = new UserInfo(userId, rcAccount.rcName, Uri.parse(rcAccount.rcPortrait));
            RongIM.getInstance().setCurrentUserInfo(currentUserInfo);
            RongIM.getInstance().refreshUserInfoCache(currentUserInfo);
            UserInfo customService = new UserInfo(rcAccount.customService.csId, rcAccount.customService.csName, Uri.parse(rcAccount.customService.csPortrait));
            RongIM.getInstance().refreshUserInfoCache(customService);
        }
        RongIM.getInstance().setMessageAttachedUserInfo(true);

        // Removing first keeps a single observer registration across reconnects.
        RongIM.getInstance().removeUnReadMessageCountChangedObserver(this);
        RongIM.getInstance().addUnReadMessageCountChangedObserver(this,
                Conversation.ConversationType.GROUP, Conversation.ConversationType.PRIVATE);
        refreshUnreadCount();
    }

    /**
     * Clears the remembered message and tells the in-app notification to close. byUser says
     * whether the user closed it.
     */
    private void dismissNotification(boolean byUser) {
        latestUnreadMessage = null;
        EventPublisher.publishEvent("DismissInAppNoti", byUser);
    }

    @Override
    public void onCountChanged(int count) {
        refreshUnreadCount();
    }

    /**
     * Without a customer service the count becomes 0 and the notification closes. Otherwise the
     * SDK is asked for the customer-service unread count: above 0 the newest message is checked
     * for a notification, at 0 the notification closes, and ChatUnreadCountChanged fires in both
     * cases.
     */
    private void refreshUnreadCount() {
        RcAccountEntity rcAccountEntity = getRcAccountEntity();
        if (rcAccountEntity == null || rcAccountEntity.customService == null) {
            assistantUnreadCount = 0;
            EventPublisher.publishEvent("ChatUnreadCountChanged", null);
            dismissNotification(false);
            return;
        }

        String customerServiceId = rcAccountEntity.customService.csId;
        RongIM.getInstance().getUnreadCount(Conversation.ConversationType.PRIVATE, customerServiceId, new RongIMClient.ResultCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                if (integer == null) return;
                // Stored before branching so listeners of ChatUnreadCountChanged read the new
                // value.
                assistantUnreadCount = integer;
                if (assistantUnreadCount > 0) {
                    fetchLatestHistoryMessage();
                } else {
                    dismissNotification(false);
                }
                EventPublisher.publishEvent("ChatUnreadCountChanged", null);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                // The unread count stays unchanged on error.
            }
        });
    }

    /**
     * Pending retries are cancelled first, so one retry chain runs at a time. The identity at call
     * time is captured, and a response that arrives after an identity change still updates the
     * account cache but does not connect.
     */
    private void requestChatToken(String userId, boolean isDevice, boolean forceRefresh) {
        handler.removeMessages(tokenRetryWhat);
        Identity currentIdentity = identity;
        ChatRequest.getChatToken(userId, isDevice, forceRefresh, new ResultCallback<CKHTTPJsonResponse>() {
            @Override
            public void onError(Request request, Exception e) {
                CKUtil.logExceptionStacktrace("ResultCallback", e);
                // Example: a network failure queues a retry 10 seconds later, which handleMessage
                // turns into the same request.
                android.os.Message msg = android.os.Message.obtain(handler, tokenRetryWhat);
                msg.obj = new TokenRequest(userId, isDevice, forceRefresh);
                handler.sendMessageDelayed(msg, retryDelayMs);
            }

            @Override
            public void onResponse(CKHTTPJsonResponse response) {
                if (response.isRespOK()) {
                    // Accounts for every identity in "rc_chats" are stored.
                    // connectWithCurrentIdentity then finds the new token, unless the server left
                    // the account out or marked it invalid.
                    updateRcAccountEntityByJSONObject(response.data.getJSONObject("rc_chats"));
                    if (!identity.equals(currentIdentity)) return;
                    connectWithCurrentIdentity();
                } else if ("008010".equals(response.code)) {
                    // An incorrect chat app key is not retried.
                } else {
                    // Any other failure code is retried after the same delay.
                    android.os.Message msg = android.os.Message.obtain(handler, tokenRetryWhat);
                    msg.obj = new TokenRequest(userId, isDevice, forceRefresh);
                    handler.sendMessageDelayed(msg, retryDelayMs);
                }
            }
        });
    }

    /**
     * Delivered by the RongContext event bus that logoutAndReconnect registers with. It acts only
     * while a reconnect is pending and only once the old session has ended.
     */
    public void onEventMainThread(RongIMClient.ConnectionStatusListener.ConnectionStatus status) {
        if (reconnectPending) {
            if (RongIMClient.ConnectionStatusListener.ConnectionStatus.DISCONNECTED.equals(status)
                    || RongIMClient.ConnectionStatusListener.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT.equals(status)) {
                reconnectPending = false;
                connectWithCurrentIdentity();
            }
        }
    }

    /**
     * The last value set by refreshUnreadCount. It is 0 before the first refresh.
     */
    public int getAssistantUnreadCount() {
        return assistantUnreadCount;
    }

    private int assistantUnreadCount;

    public Message getLatestUnreadMsg() {
        return latestUnreadMessage;
    }

    public boolean isSuppressCSMsgNotification() {
        return suppressCSMsgNotification;
    }

    /**
     * Persists the shown message's UId under the account's key, so the same message does not
     * notify again after a refresh or restart, then closes the notification as a user action.
     */
    public void manuallyDismissMessage() {
        if (latestUnreadMessage != null) {
            String key = getDismissedMsgKey();
            if (!TextUtils.isEmpty(key)) {
                prefs.edit().putString(key, latestUnreadMessage.getUId()).apply();
            }
        }
        dismissNotification(true);
    }

    /**
     * Asks the SDK for one message of the customer-service conversation, starting from -1, and
     * treats the returned one as the latest. A message already remembered is skipped, so it does
     * not vibrate twice. Other messages pass through the same filters as live ones. An empty
     * result or an error closes the notification.
     */
    private void fetchLatestHistoryMessage() {
        RcAccountEntity rcAccountEntity = getRcAccountEntity();

        if (rcAccountEntity == null || rcAccountEntity.customService == null) {
            return;
        }

        String customerServiceId = rcAccountEntity.customService.csId;

        RongIMClient.getInstance().getHistoryMessages(Conversation.ConversationType.PRIVATE, customerServiceId, -1, 1, new RongIMClient.ResultCallback<List<Message>>() {
            @Override
            public void onSuccess(List<Message> messages) {
                if (messages == null || messages.isEmpty()) {
                    dismissNotification(false);
                } else {
                    Message latest = messages.get(0);
                    if (latestUnreadMessage != null && latest != null
                            && latestUnreadMessage.getUId().equals(latest.getUId())) {
                        return;
                    }
                    handleIncomingAssistantMessage(latest);
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                dismissNotification(false);
            }
        });
    }

    /**
     * Example: an account with rcId "u1" gives dismissedMsgKeyPrefix + "u1". Without an account it
     * returns null, and no dismissal is stored or read.
     */
    private static String getDismissedMsgKey() {
        ChatManager manager = ChatManager.getInstance();
        RcAccountEntity entity = manager.getRcAccountEntity();
        if (entity != null) {
            return dismissedMsgKeyPrefix + entity.rcId;
        } else {
            return null;
        }
    }

    private void saveDismissedMessage() {
        if (latestUnreadMessage == null) return;
        String key = getDismissedMsgKey();
        if (TextUtils.isEmpty(key)) return;
        prefs.edit().putString(key, latestUnreadMessage.getUId()).apply();
    }

    /**
     * Returns null when there is no account or nothing was dismissed.
     */
    private String loadDismissedMessageId() {
        String key = getDismissedMsgKey();
        if (TextUtils.isEmpty(key)) return null;
        return prefs.getString(key, null);
    }

    /**
     * Only the current account's record is removed.
     */
    private void clearDismissedMessage() {
        String key = getDismissedMsgKey();
        if (TextUtils.isEmpty(key)) return;
        prefs.edit().remove(key).apply();
    }

    /**
     * Each value's name is sent as "ck_from" in the conversation URI and may appear as "_from" in
     * message extras. BRAND also adds the "_b" text.
     */
    public enum ChatFrom {
        NOTIFICATION("notification"),
        IN_APP_NOTIFICATION("in_app_notif"),
        CS_MAIN("cs_main"),
        CS_OFFLINE_HELP("cs_offline_help"),
        CS_WEB("cs_web"),
        BRAND("brand"),
        SEARCH_POI("search_poi"),
        SEARCH_POI_FOR_MORE("search_poi_for_more"),
        POST_SEARCH_POI("post_search_poi"),
        POST_SEARCH_POI_FOR_MORE("post_search_poi_for_more"),
        POST_POI_SEARCH_REGION("post_poi_search_region"),
        WORLD_CONTENT_SEARCH_REGION("world_content_search_region"),
        WELFARE_ACTIVITY("welfare_activity"),
        ROUTE("route"),
        POI_INFO("poi_info"),
        NFC("nfc"),
        MAIN_VIEW("main_view"),
        TCO_CHARGE_FAILED("tco_charge_failed"),
        W3("w3"),
        GC_MAIN("gc_main"),
        CS_NEAR_SHAKE("cs_near_shake"),
        CS_MAIN_HUD("cs_main_hud");

        ChatFrom(String name) {
            this.name = name;
        }

        private String name;

        public final String getName() {
            return name;
        }
    }

    /**
     * Kept in order of registration. resolveChatFrom asks them from the last one back.
     */
    private List<ChatFromProvider> chatFromProviders = new ArrayList<>();

    /**
     * The same provider may be added more than once. Each removal takes out only its first
     * occurrence.
     */
    public void addChatFromProvider(ChatFromProvider chatFromProvider) {
        chatFromProviders.add(chatFromProvider);
    }

    public void removeChatFromProvider(ChatFromProvider chatFromProvider) {
        chatFromProviders.remove(chatFromProvider);
    }

    /**
     * Returning null means no answer, and the next older provider is asked.
     */
    public interface ChatFromProvider {
        String getChatFrom(Message message);
        String getChatFromExtraText(Message message);
    }

    /**
     * A single listener: the last one set replaces the previous. openPoiUri and handleRouteUri
     * report to it when set.
     */
    private LoadingListener loadingListener;

    public void setLoadingEventListener(LoadingListener loadingListener) {
        this.loadingListener = loadingListener;
    }

    /**
     * Each startLoading from openPoiUri or handleRouteUri is followed by one onSuccess or onError,
     * as long as every callback fires once.
     */
    public interface LoadingListener {
        void startLoading();
        void onSuccess();
        void onError(Exception e);
    }

    /**
     * Created on the first add. Adding a listener already present has no effect, and the order of
     * notification is not defined.
     */
    private HashSet<UserPortraitClickListener> userPortraitClickListeners;

    public void addEventListener(UserPortraitClickListener listener) {
        if (userPortraitClickListeners == null) userPortraitClickListeners = new HashSet<>();
        userPortraitClickListeners.add(listener);
    }

    public void removeEventListener(UserPortraitClickListener listener) {
        if (userPortraitClickListeners == null) return;
        userPortraitClickListeners.remove(listener);
    }

    /**
     * The boolean result is not read by onUserPortraitClick.
     */
    public interface UserPortraitClickListener {
        boolean onUserPortraitClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo, String targetId);
    }

    private final HashMap<String, ArrayList<RongIM.IGroupMemberCallback>> groupMemberCallbacks = new HashMap<>();

    ////////////////////////////////////////////////////////////////////////////////
    // Group Chat

    // Paths of the group endpoints on the app's server, under AppConstants.baseUrl.
    public static final String chatClusterConfigPath = "api/chat_cluster_config";
    public static final String joinGroupPath = "api/chat_group_join";
    public static final String quitGroupPath = "api/chat_group_quit";
    public static final String groupSettingPath = "api/chat_group_setting";
    /**
     * Followed by the group id, it keys the last bulletin version seen for that group.
     */
    private static final String readBulletinKeyPrefix = "key_read_bulletin_";

    /**
     * Starts as an empty config, so getChatClusterConfig never returns null.
     */
    private ChatClustersConfig chatClustersConfig = new ChatClustersConfig();
    /**
     * Replaced as a whole when the config loads, and changed one id at a time by joinGroup and
     * quitGroup.
     */
    private final HashSet<String> joinedGroupIds = new HashSet<>();
    /**
     * The rcId the config was loaded for. It stays null until the first success, so the first
     * getter call always starts a request.
     */
    private String clusterConfigRcId;
    /**
     * Stops a second request while one is in flight. Cleared by both outcomes.
     */
    private boolean clusterConfigLoading;

    /**
     * The cluster config last loaded, empty until the server answers. It is asked for again
     * whenever the chat account differs from the one it was loaded for; "ChatClusterConfigChanged"
     * and "ChatUserGroupChanged" tell of the answer.
     */
    public ChatClustersConfig getChatClusterConfig() {
        // With no account the empty id is used and also requested. Example: after switching from
        // account u1 to u2, the first call returns u1's config and starts loading u2's. After a
        // failure clusterConfigRcId is unchanged, so the next call tries again.
        RcAccountEntity account = getRcAccountEntity();
        String rcId = account == null ? "" : account.rcId;
        if (!clusterConfigLoading && !rcId.equals(clusterConfigRcId)) {
            requestChatClusterConfig(rcId);
        }
        return chatClustersConfig;
    }

    private void requestChatClusterConfig(final String rcId) {
        clusterConfigLoading = true;
        HashMap<String, String> params = new HashMap<>();
        params.put("rc_id", rcId);
        BaseRequest.get(AppConstants.baseUrl + chatClusterConfigPath, params, new ResultCallback<CKHTTPJsonResponse>() {
            @Override
            public void onError(Request request, Exception e) {
                clusterConfigLoading = false;
                CKUtil.logExceptionStacktrace(logTag, e);
            }

            @Override
            public void onResponse(CKHTTPJsonResponse response) {
                clusterConfigLoading = false;
                // A failed answer keeps the old config and old joined groups.
                if (!response.isRespOK() || response.data == null) return;
                chatClustersConfig = JSON.toJavaObject(response.data, ChatClustersConfig.class);
                // Joined groups come from the same answer as the config, so the two stay
                // consistent after each load.
                joinedGroupIds.clear();
                JSONArray joined = response.data.getJSONArray("joined_groups");
                if (joined != null) {
                    for (int i = 0; i < joined.size(); i++) {
                        joinedGroupIds.add(joined.getString(i));
                    }
                }
                // Set only after the config and joined groups are in place, so the next getter
                // sees them as current.
                clusterConfigRcId = rcId;
                EventPublisher.publishEvent("ChatClusterConfigChanged", null);
                EventPublisher.publishEvent("ChatUserGroupChanged", null);
            }
        });
    }

    public boolean isJoinedGroup(String groupId) {
        return joinedGroupIds.contains(groupId);
    }

    /**
     * Only visible groups count, so a cluster whose joined groups are all hidden reads as not
     * joined.
     */
    public boolean isJoinedCluster(ChatClusterEntity cluster) {
        for (ChatGroupEntity group : cluster.getVisibleChatGroups()) {
            if (isJoinedGroup(group.group_id)) return true;
        }
        return false;
    }

    /**
     * Every group request sends the group id and the current account's rcId, which is empty
     * without an account.
     */
    private HashMap<String, String> groupParams(String groupId) {
        HashMap<String, String> params = new HashMap<>();
        RcAccountEntity account = getRcAccountEntity();
        params.put("group_id", groupId);
        params.put("rc_id", account == null ? "" : account.rcId);
        return params;
    }

    /**
     * The count changes and the event fires only when the answer carries "member_count".
     */
    private void updateGroupMemberCount(String groupId, CKHTTPJsonResponse response) {
        if (response.data != null && response.data.containsKey("member_count")) {
            chatClustersConfig.updateGroupMemberCount(groupId, response.data.getIntValue("member_count"));
            EventPublisher.publishEvent("ChatGroupMemberCountChanged", null);
        }
    }

    /**
     * Joins the group on the server, which adds the chat account to the IM group. The callback
     * gets the server's answer; on success the group counts as joined.
     */
    public void joinGroup(final String groupId, final ResultCallback<CKHTTPJsonResponse> callback) {
        // The callback is required and always called. On success the local state and events are
        // updated first, so the callback already sees isJoinedGroup true.
        BaseRequest.post(AppConstants.baseUrl + joinGroupPath, groupParams(groupId), new ResultCallback<CKHTTPJsonResponse>() {
            @Override
            public void onError(Request request, Exception e) {
                callback.onError(request, e);
            }

            @Override
            public void onResponse(CKHTTPJsonResponse response) {
                if (response.isRespOK()) {
                    joinedGroupIds.add(groupId);
                    updateGroupMemberCount(groupId, response);
                    EventPublisher.publishEvent("ChatUserGroupChanged", null);
                }
                callback.onResponse(response);
            }
        });
    }

    /**
     * Leaves the group on the server; on success its conversation leaves the list too.
     */
    public void quitGroup(final String groupId, final ResultCallback<CKHTTPJsonResponse> callback) {
        // On success the group's local conversation is removed without waiting for the SDK's
        // result, then the member count and events are updated before the callback runs.
        BaseRequest.post(AppConstants.baseUrl + quitGroupPath, groupParams(groupId), new ResultCallback<CKHTTPJsonResponse>() {
            @Override
            public void onError(Request request, Exception e) {
                callback.onError(request, e);
            }

            @Override
            public void onResponse(CKHTTPJsonResponse response) {
                if (response.isRespOK()) {
                    joinedGroupIds.remove(groupId);
                    RongIM.getInstance().removeConversation(Conversation.ConversationType.GROUP, groupId, null);
                    updateGroupMemberCount(groupId, response);
                    EventPublisher.publishEvent("ChatUserGroupChanged", null);
                }
                callback.onResponse(response);
            }
        });
    }

    /**
     * Stores the group's share-location setting on the server (the request is tagged with the
     * context, so the screen can cancel it) and, on success, in the chat account.
     */
    public void setGroupSettingByGroupId(Context context, final String groupId, boolean shareLocation, final ResultCallback<CKHTTPJsonResponse> callback) {
        // share_location is sent as "1" or "0". The account's groupSettings map is created on
        // first use, and is changed only when the answer includes a "setting".
        HashMap<String, String> params = groupParams(groupId);
        params.put("share_location", shareLocation ? "1" : "0");
        BaseRequest.post(context, AppConstants.baseUrl + groupSettingPath, params, new ResultCallback<CKHTTPJsonResponse>() {
            @Override
            public void onError(Request request, Exception e) {
                callback.onError(request, e);
            }

            @Override
            public void onResponse(CKHTTPJsonResponse response) {
                RcAccountEntity account = getRcAccountEntity();
                if (response.isRespOK() && account != null && response.data != null) {
                    GroupSettingEntity setting = response.data.getObject("setting", GroupSettingEntity.class);
                    if (setting != null) {
                        if (account.groupSettings == null) account.groupSettings = new HashMap<>();
                        account.groupSettings.put(groupId, setting);
                    }
                }
                callback.onResponse(response);
            }
        });
    }

    /**
     * Opens the group's conversation, the same way as the assistant chat; the group's bulletin
     * counts as read from then on.
     */
    public void startGroupChat(Activity activity, String groupId, String groupName, ChatFrom from) {
        // The version is saved before the chat opens, so hasUnreadBulletin reads false at once. A
        // bulletin without a version is not recorded.
        ChatGroupBulletinEntity bulletin = chatClustersConfig.getGroupBulletin(groupId);
        if (bulletin != null && bulletin.version != null) {
            prefs.edit().putInt(readBulletinKeyPrefix + groupId, bulletin.version).apply();
        }
        Uri uri = buildConversationUri(activity, Conversation.ConversationType.GROUP, groupId, groupName, from).build();
        openUriWithEntity(activity, uri, null);
    }

    /**
     * The conversations the chat home lists: the customer-service one first, then those of the
     * groups joined.
     */
    public List<Conversation> getConversationList(List<Conversation> conversations) {
        // Two passes keep the customer-service conversation first and the joined groups after it,
        // each in input order, and drop everything else. Example: [G1 joined, CS, G2 not joined]
        // gives [CS, G1].
        List<Conversation> result = new ArrayList<>();
        if (conversations == null) return result;
        for (Conversation conversation : conversations) {
            if (isCustomServiceConversation(conversation.getConversationType().getName(), conversation.getTargetId())) {
                result.add(conversation);
            }
        }
        for (Conversation conversation : conversations) {
            if (conversation.getConversationType() == Conversation.ConversationType.GROUP && isJoinedGroup(conversation.getTargetId())) {
                result.add(conversation);
            }
        }
        return result;
    }

    public int getAllGroupUnreadCount() {
        // Asks the SDK synchronously for unread messages across all group conversations, joined or
        // not.
        return RongIMClient.getInstance().getUnreadCount(Conversation.ConversationType.GROUP);
    }

    /**
     * A joined group has an unread bulletin while its bulletin's version is newer than the one
     * seen when its chat was last opened.
     */
    public boolean hasUnreadBulletin(String groupId) {
        // Example: bulletin version 3 with 2 stored gives true. Opening the chat stores 3, which
        // gives false. A group never opened has 0 stored, so any positive version counts as
        // unread.
        if (!isJoinedGroup(groupId)) return false;
        ChatGroupBulletinEntity bulletin = chatClustersConfig.getGroupBulletin(groupId);
        return bulletin != null && bulletin.version != null && bulletin.version > prefs.getInt(readBulletinKeyPrefix + groupId, 0);
    }

    /**
     * Counts joined groups with an unread bulletin, one per group however many versions were
     * missed.
     */
    public int getTotalUnreadBulletinCount() {
        int count = 0;
        for (String groupId : joinedGroupIds) {
            if (hasUnreadBulletin(groupId)) count++;
        }
        return count;
    }

}
