/*
 * Holds process-wide static state for the current card and the data around it. That state is the
 * card itself, kept as JSON in SharedPreferences, and the persisted ckid of a card still waiting
 * to be disabled on the server. It also covers locally stored transactions not yet uploaded and a
 * cached redeem code status fetched per account. The single instance exists only to receive
 * foreground events from EventPublisher and login changes from AccountManager. Init must run
 * first, because it is the only place prefs is assigned. Card changes publish NfcCardInfoChanged,
 * redeem changes publish RedeemCodeStatusChanged, and reportTransactions moves stored rows from
 * reported_ts 0 to a server timestamp.
 */
package com.garmetro.map.manager.tco;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.nfc.RedeemCodeStatusEntity;
import com.garmetro.map.entity.nfc.TCOCard;
import com.garmetro.map.entity.nfc.TCOTransaction;
import com.garmetro.map.entity.nfc.TCOTransactionDao;
import com.garmetro.map.manager.AccountListener;
import com.garmetro.map.manager.TcoSessionHolder;
import com.garmetro.map.manager.account.AccountManager;
import com.garmetro.map.manager.account.BaseLoginHandler;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.CardApi;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.utils.nfc.NfcUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import okhttp3.Request;

import org.greenrobot.greendao.query.QueryBuilder;

public final class TCOManager implements AccountListener, EventObserver {

    private static final String TAG = "TCOManager";
    private static final String PREFS_NAME = "TCOManager";
    private static final String KEY_CARD = "card";
    /**
     * Holds the ckid of a card that was cleared locally but whose server-side disable has not yet
     * succeeded; CardRecoveryTask refuses to run while it is set.
     */
    private static final String KEY_PENDING_DISABLE = "pendingDisableTask";
    /**
     * Key used in pendingRedeemTasks when nobody is logged in, so logged-out status queries also
     * share a single in-flight task.
     */
    private static final String NOT_LOGGED_IN_USER_KEY = "_not_loged_in_user_";
    private static SharedPreferences prefs;
    private static TCOCard card;
    private static RedeemCodeStatusEntity redeemCodeStatus;
    /**
     * Ids of transactions currently inside an upload request; reportTransactions excludes them so
     * overlapping reports do not send the same row twice.
     */
    private static HashSet<String> reportingTransactionIds = new HashSet<>();
    private static TCOManager INSTANCE;
    /**
     * In-flight redeem status queries, keyed by account ckid or NOT_LOGGED_IN_USER_KEY; an entry
     * stays from task start until its listeners have been told the result.
     */
    private static HashMap<String, CardStatusQueryTask> pendingRedeemTasks = new HashMap<>();

    /**
     * Only the first call does anything. prefs must be assigned before setCard, because setCard
     * with a stored card saves it again and publishes NfcCardInfoChanged. Init then uploads up to
     * 30 pending transactions and, on devices with an NFC reader, starts a redeem status fetch.
     */
    public static void Init() {
        if (INSTANCE == null) {
            INSTANCE = new TCOManager();
            EventPublisher.addObserver(INSTANCE, "ApplicationEntersForeground");
            AccountManager.getInstance().addEventListener(INSTANCE);

            prefs = getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            setCard(loadCardFromPrefs());
            reportTransactions(null, 30, null);
            if (NfcUtil.hasNFCReader()) {
                getRedeemCodeStatus(false, null);
            }
        }
    }

    private static Context getAppContext() {
        return CKMapApplication.getContext();
    }

    @Override
    public final void onObserverEvent(String eventName, Object obj) {
        // Each return to the foreground uploads up to 10 pending transactions.
        if (eventName.equals("ApplicationEntersForeground")) {
            reportTransactions(null, 10, null);
        }
    }

    /**
     * Publishes the event first, then mirrors the in-memory card into prefs, deleting the key when
     * the card is null.
     */
    private static void notifyCardChanged() {
        EventPublisher.publishEvent("NfcCardInfoChanged", null);

        if (card == null) {
            prefs.edit().remove(KEY_CARD).apply();
        } else {
            saveCardToPrefs();
        }
    }

    public static TCOCard getCard() {
        return card;
    }

    public static void setCard(TCOCard newCard) {
        // This is an identity check, so passing the same object again does nothing; changes made
        // to the current card in place need setCardBalance to be saved and announced.
        if (card != newCard) {
            card = newCard;
            notifyCardChanged();
        }
    }

    public static void setCardBalance(int balance) {
        // With no card, or a balance that has not changed, both the event and the write are
        // skipped.
        if (card != null && card.getBalance() != balance) {
            card.setBalance(balance);
            notifyCardChanged();
        }
    }

    private static TCOCard loadCardFromPrefs() {
        String s = prefs.getString(KEY_CARD, null);
        // A missing or empty entry yields no card. A parse failure is swallowed and also yields
        // null, so a corrupt entry starts the app with no card.
        if (!TextUtils.isEmpty(s)) {
            try {
                return JSON.parseObject(s, TCOCard.class);
            } catch (Exception ex) {
                new StringBuilder("Failed to load card from sp: ").append(ex);
            }
        }
        return null;
    }

    private static void saveCardToPrefs() {
        if (card == null) {
            prefs.edit().remove(KEY_CARD).apply();
        } else {
            final String s = JSON.toJSONString(card);
            prefs.edit().putString(KEY_CARD, s).apply();
        }
    }

    private static void setPendingCardDisableTask(String pendingCardDisableTask) {
        // Null removes the key, so getPendingCardDisableTask then returns null.
        if (pendingCardDisableTask != null) {
            prefs.edit().putString(KEY_PENDING_DISABLE, pendingCardDisableTask).apply();
        } else {
            prefs.edit().remove(KEY_PENDING_DISABLE).apply();
        }
    }

    public static String getPendingCardDisableTask() {
        // Reads prefs directly, so it needs Init to have run.
        return prefs.getString(KEY_PENDING_DISABLE, null);
    }

    public static void clearCard() {
        if (card != null) {
            // The ckid is persisted before the card is dropped, so the disable outlives the
            // in-memory card and is attempted again by the next clearCard call.
            setPendingCardDisableTask(card.getCkid());
            card = null;
            notifyCardChanged();
        }
        // Runs even when no card is held, which retries a disable left over from an earlier call.
        retryPendingCardDisable();
    }

    /**
     * Retries every 5000 ms until CardDisableTask reports a null error code; only then is the
     * pending ckid removed. new Handler() uses the Looper of the thread that runs
     * onDisableFinished.
     */
    private static void retryPendingCardDisable() {
        if (getPendingCardDisableTask() == null) {
            return;
        }

        new CardDisableTask().start(new CardDisableTask.CardDisableListener() {
            @Override
            public void onDisableFinished(String errorCode) {
                if (errorCode != null) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            retryPendingCardDisable();
                        }
                    }, 5000);
                } else {
                    setPendingCardDisableTask(null);
                }
            }
        });
    }

    /**
     * Takes the five newest transactions of the current card and sums charges from the newest down
     * to the first row of another type. For example, charge 50, then charge 30, then another type
     * gives 80, so a balance of 80 returns true. If the newest row is not a charge the sum is 0.
     * With no card or no rows the result is false.
     */
    public static boolean neverUsedAfterCharge() {
        if (card == null) {
            return false;
        }

        List<TCOTransaction> list = TcoSessionHolder.getTcoSession().getTCOTransactionDao().queryBuilder().where(TCOTransactionDao.Properties.Ckid.eq(card.getCkid())).orderDesc(TCOTransactionDao.Properties.Ts).limit(5).list();
        if (list != null && list.size() != 0) {
            int sum = 0;
            for (TCOTransaction tx : list) {
                if (!tx.type.equals("charge")) {
                    break;
                }
                sum += tx.amount;
            }

            return sum == card.getBalance();
        }

        return false;
    }

    public static void onTransactionHappen(TCOTransaction tx) {
        // Rows without an id are neither stored nor reported, since the upload bookkeeping tracks
        // rows by id.
        if (TextUtils.isEmpty(tx.getId())) {
            return;
        }

        TcoSessionHolder.getTcoSession().insert(tx);
        reportTransactions(null, 10, null);
    }

    public static void getTransLog(String type, int page, ResultCallback<CKHTTPJsonResponse> cb) {
        // For page 1 of "nfc" records, it first uploads pending nfc rows so the server log includes
        // the latest one. The query then runs once the upload ends, whether or not it succeeded.
        if (page == 1 && "nfc".equals(type)) {
            // A size of 10000 lets one request carry almost every pending nfc row before the log
            // is fetched.
            reportTransactions(type, 10000, new FinishCallback() {
                @Override
                public void onFinish() {
                    CardApi.getTransLog(type, page, cb);
                }
            });
        } else {
            CardApi.getTransLog(type, page, cb);
        }
    }

    private static void reportTransactions(String type, int size, final FinishCallback cb) {
        // Selects rows never reported (reported_ts 0) that are not already in flight, optionally
        // of one type. size caps the batch: 30 at Init, and 10 after a new transaction or a
        // foreground event.
        QueryBuilder<TCOTransaction> qb = TcoSessionHolder.getTcoSession().getTCOTransactionDao().queryBuilder().where(TCOTransactionDao.Properties.Id.notIn(reportingTransactionIds)).where(TCOTransactionDao.Properties.Reported_ts.eq(0));
        if (!TextUtils.isEmpty(type)) {
            qb = qb.where(TCOTransactionDao.Properties.Type.eq(type));
        }
        final List<TCOTransaction> list = qb.limit(size).list();
        // cb is called once on every path: right away when nothing is pending, otherwise after the
        // request fails or answers.
        if (list == null || list.isEmpty()) {
            if (cb != null) cb.onFinish();
        } else {
            JSONArray jsonArray = new JSONArray();
            for (TCOTransaction tx : list) {
                jsonArray.add(tx);
                // Ids are marked before the request goes out, so a report started before this one
                // ends cannot select them.
                reportingTransactionIds.add(tx.getId());
            }
            JSONObject json = new JSONObject();
            json.put("trans", jsonArray);
            CardApi.reportCardLog(json, new ResultCallback<CKHTTPJsonResponse>() {
                @Override
                public void onError(Request req, Exception e) {
                    releaseReportingIds();
                    if (cb != null) cb.onFinish();
                }

                @Override
                public void onResponse(CKHTTPJsonResponse res) {
                    if (res.isRespOK()) {
                        // Only ids the server lists in handled get its ts stored. The others keep
                        // reported_ts 0 and are sent again by a later report once
                        // releaseReportingIds frees them.
                        JSONArray handledIds = res.data.getJSONArray("handled");
                        long reported_ts = res.data.getLong("ts");
                        for (TCOTransaction tx : list) {
                            if (handledIds.contains(tx.getId())) {
                                tx.setReported_ts(reported_ts);
                                tx.update();
                            }
                        }
                    }
                    releaseReportingIds();
                    if (cb != null) cb.onFinish();
                }

                private void releaseReportingIds() {
                    for (TCOTransaction tx : list) {
                        reportingTransactionIds.remove(tx.getId());
                    }
                }
            });
        }
    }

    private static void setRedeemCodeStatus(RedeemCodeStatusEntity status) {
        redeemCodeStatus = status;
        EventPublisher.publishEvent("RedeemCodeStatusChanged", null);
    }

    /**
     * Replaces only the code list and keeps products and desc, creating an empty status when none
     * is cached.
     */
    private static void setRedeemCodes(List<RedeemCodeStatusEntity.RedeemCodeEntity> codes) {
        if (redeemCodeStatus == null) {
            redeemCodeStatus = new RedeemCodeStatusEntity();
        }

        redeemCodeStatus.codes = codes;
        EventPublisher.publishEvent("RedeemCodeStatusChanged", null);
    }

    private static void notifyRedeemCodeStatusChanged() {
        EventPublisher.publishEvent("RedeemCodeStatusChanged", null);
    }

    /**
     * On an OK response carrying a codes array, the cached codes are replaced before the caller's
     * callback runs, so the caller can read the new list with getRedeemCodes. Errors and other
     * responses are forwarded unchanged.
     */
    static void redeemCard(final String code, final int amount, final ResultCallback<CKHTTPJsonResponse> callback) {
        CardApi.redeemCard(code, amount, new ResultCallback<CKHTTPJsonResponse>() {
            @Override
            public void onError(Request request, Exception e) {
                callback.onError(request, e);
            }

            @Override
            public void onResponse(CKHTTPJsonResponse ckHttpJsonResponse) {
                if (ckHttpJsonResponse.isRespOK()) {
                    JSONArray arr = (JSONArray) ckHttpJsonResponse.data.get("codes");
                    if (arr != null) {
                        List<RedeemCodeStatusEntity.RedeemCodeEntity> list = JSONArray.parseArray(arr.toJSONString(), RedeemCodeStatusEntity.RedeemCodeEntity.class);
                        setRedeemCodes(list);
                    }
                }
                callback.onResponse(ckHttpJsonResponse);
            }
        });
    }

    /**
     * Same flow as redeemCard: codes from an OK cardFinishPay response refresh the cache before
     * the response is passed on.
     */
    static void finishPayment(String cid, final ResultCallback<CKHTTPJsonResponse> callback) {
        CardApi.cardFinishPay(cid, new ResultCallback<CKHTTPJsonResponse>() {
            @Override
            public void onError(Request request, Exception e) {
                callback.onError(request, e);
            }

            @Override
            public void onResponse(CKHTTPJsonResponse ckHttpJsonResponse) {
                if (ckHttpJsonResponse.isRespOK()) {
                    JSONArray arr = (JSONArray) ckHttpJsonResponse.data.get("codes");
                    if (arr != null) {
                        List<RedeemCodeStatusEntity.RedeemCodeEntity> list = JSONArray.parseArray(arr.toJSONString(), RedeemCodeStatusEntity.RedeemCodeEntity.class);
                        setRedeemCodes(list);
                    }
                }
                callback.onResponse(ckHttpJsonResponse);
            }
        });
    }

    // asynchronically get redeem status
    public static void getRedeemCodeStatus(boolean isForceRefresh, final CardStatusQueryTask.CardStatusListener callback) {
        // A cached status is answered synchronously on the caller's thread with the current user's
        // ckid; isForceRefresh is the only way past a non-null cache.
        if (redeemCodeStatus != null && !isForceRefresh) {
            if (callback != null) {
                callback.onSuccess(redeemCodeStatus, AccountManager.getInstance().getUserCKID());
            }
            return;
        }

        final AccountManager accountManager = AccountManager.getInstance();
        // Calls for the same account while a query runs join that query instead of starting
        // another, and are answered by its listener loop.
        final String key = accountManager.isLoggedIn() ? accountManager.getUserCKID() : NOT_LOGGED_IN_USER_KEY;
        CardStatusQueryTask task = pendingRedeemTasks.get(key);
        if (task != null) {
            if (callback != null) {
                task.addObserver(callback);
            }
        } else {
            task = new CardStatusQueryTask(accountManager.getUserCKID());
            pendingRedeemTasks.put(key, task);
            task.addObserver(callback);
            final CardStatusQueryTask currentPendingTask = task;
            task.start(new CardStatusQueryTask.CardStatusListener() {
                @Override
                public void onSuccess(RedeemCodeStatusEntity status, String ckid) {
                    // A result for an account that is no longer current still reaches the
                    // listeners but is not cached, so a switch during the query cannot leave
                    // another user's status in place.
                    if (accountManager.isCurrentUserCKID(ckid)) {
                        setRedeemCodeStatus(status);
                    }

                    for (CardStatusQueryTask.CardStatusListener listener : currentPendingTask.listeners) {
                        listener.onSuccess(status, ckid);
                    }

                    // Removing the key lets the next uncached call for this account start a new
                    // query.
                    pendingRedeemTasks.remove(key);
                }

                @Override
                public void onError(String status, String errCode, String msg) {
                    for (CardStatusQueryTask.CardStatusListener listener : currentPendingTask.listeners) {
                        listener.onError(status, errCode, msg);
                    }
                    pendingRedeemTasks.remove(key);
                }
            });
        }
    }

    @Override
    public final void onAccountRefreshInfo() {
        // do nothing
    }

    @Override
    public final void onAccountFailedToRefreshInfo(String errorCode) {
        // do nothing
    }

    @Override
    public final void onAccountLoggedIn(BaseLoginHandler.LoginPurpose loginPurpose) {
        // should reset redeemCodeStatus
        setRedeemCodeStatus(null);
        getRedeemCodeStatus(false, null);
    }

    @Override
    public final void onAccountLoggedOut() {
        // reset redeem status as not logged in
        setRedeemCodeStatus(null);
        // Same reset as on login; the refetch is keyed by NOT_LOGGED_IN_USER_KEY when
        // AccountManager no longer reports a login.
        getRedeemCodeStatus(false, null);
    }

    @Override
    public final void onAccountFailedToLogIn(String errorCode) {
        // do nothing
    }

    public static List<RedeemCodeStatusEntity.RedeemCodeProductEntity> getRedeemCodeProducts() {
        // Returns a new list, empty when nothing is cached, so callers can change it without
        // touching the cache; the entries themselves are shared.
        List<RedeemCodeStatusEntity.RedeemCodeProductEntity> list = new ArrayList<>();
        if (redeemCodeStatus != null && redeemCodeStatus.products != null) {
            list.addAll(redeemCodeStatus.products);
        }

        return list;
    }

    public static List<RedeemCodeStatusEntity.RedeemCodeEntity> getRedeemCodes() {
        List<RedeemCodeStatusEntity.RedeemCodeEntity> list = new ArrayList<>();
        if (redeemCodeStatus != null && redeemCodeStatus.codes != null) {
            list.addAll(redeemCodeStatus.codes);
        }

        return list;
    }

    public static boolean hasGiftRedeemCodes() {
        // True when any cached code reports isGiftCode; false when there is no status or no codes.
        if (hasRedeemCodes()) {
            for (RedeemCodeStatusEntity.RedeemCodeEntity item : redeemCodeStatus.codes) {
                if (item.isGiftCode()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean hasNormalRedeemCode() {
        if (hasRedeemCodes()) {
            for (RedeemCodeStatusEntity.RedeemCodeEntity item : redeemCodeStatus.codes) {
                if (item.isNormalCode()) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasRedeemCodes() {
        // Guards the loops in hasGiftRedeemCodes and hasNormalRedeemCode against a missing status
        // or an empty code list.
        return redeemCodeStatus != null && redeemCodeStatus.codes != null && redeemCodeStatus.codes.size() > 0;
    }

    public static List<List<String>> getRedeemCodeDesc() {
        // Copies only the outer list; the inner lists are the cached ones.
        List<List<String>> list = new ArrayList<>();
        if (redeemCodeStatus != null && redeemCodeStatus.desc != null) {
            list.addAll(redeemCodeStatus.desc);
        }
        return list;
    }

    /**
     * Lets getTransLog wait for an upload; reportTransactions calls onFinish after a success,
     * after a failure and when nothing is pending.
     */
    interface FinishCallback {
        void onFinish();
    }
}
