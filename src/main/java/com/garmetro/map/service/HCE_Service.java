/*
 * Handles host card emulation callbacks for a transit card and turns them into user feedback,
 * balance updates and reports. The code expects processStart, then any number of
 * processTransportationCard calls, then processFinish. The two shared timestamps measure time
 * since start and let processFinish detect a session in which no transaction arrived. Transaction
 * handling is posted to the main looper because it shows HUDs and updates TCOManager. Every report
 * also carries the app state that getAppStatus returns.
 */
package com.garmetro.map.service;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.nfc.TCOCard;
import com.garmetro.map.entity.nfc.TCOTransaction;
import com.garmetro.map.manager.tco.TCOManager;
import com.garmetro.map.network.ReportApi;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.nfc.NfcUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import kr.telvimex.tcohce.Model.TCOHCEMessage;
import kr.telvimex.tcohce.Model.TCOHostApduService;

public class HCE_Service extends TCOHostApduService {

    private static final String TAG = "HCE_Service";
    /**
     * 0 means processStart has not run in the current session.
     */
    private long startTime = 0;
    /**
     * 0 means no card transaction has arrived in the current session. processFinish resets both
     * fields.
     */
    private long lastTransportTime = 0;
    private Handler _handler = null;

    private Handler getHandler() {
        if (_handler == null) {
            _handler = new Handler(getMainLooper());
        }
        return _handler;
    }

    /**
     * Returns a two-element array of state and activity name. The state is "service", "fore",
     * "back" or "unknown", and the name is filled only for "fore".
     */
    private static String[] getAppStatus() {
        // get application status
        try {
            boolean isBack = CKMapApplication.getInstance().isInBackground();
            Activity actAc = CKMapApplication.getActiveActivity();
            Activity actCur = CKMapApplication.getCurrentActivity();
            if (actAc == null && actCur == null) {
                // 整个app 不在foreground
                return new String[]{"service", ""};

            } else {
                // "fore" requires both activities to be non-null and the app not to be in the
                // background. Any other mix, such as only one activity set or isBack true, gives
                // "back".
                if (actAc != null && actCur != null && !isBack) {
                    // app在前台
                    return new String[]{"fore", actCur.getClass().getSimpleName()};

                } else {
                    // isBack
                    return new String[]{"back", ""};
                }
            }
        } catch (Exception e) {
            // Any exception still yields a two-element result, so callers can index both slots.
            return new String[]{"unknown", ""};
        }
    }

    @Override
    public void processStart() {
        startTime = Calendar.getInstance().getTimeInMillis();
    }

    @Override
    public void processTransportationCard(final TCOHCEMessage.APDU_Type apduType, final int balance, final int amount, final String error,
                                          final int rideKind, final boolean transferred) {
        // This is set on the calling thread before posting, so processFinish sees a non-zero value
        // even if the runnable has not run yet.
        lastTransportTime = Calendar.getInstance().getTimeInMillis();
        if (_handler == null) {
            _handler = new Handler(getMainLooper());
        }
        _handler.post(new Runnable() {
            @Override
            public void run() {
                // The app state is read when the runnable runs on the main thread, not when the
                // callback arrives.
                String[] appStatus = getAppStatus();
                switch (apduType) {
                    case Error:
                        NfcUtil.showResultHud(HCE_Service.this, "刷卡失败，发生未知错误");
                        HashMap<String, String> params = new HashMap<>();
                        // A null error is reported as an empty string.
                        params.put("error", error == null ? "" : error);
                        if (TCOManager.getCard() != null) {
                            params.put("card_number", TCOManager.getCard().getNumber());
                            params.put("card_balance", String.valueOf(TCOManager.getCard().getBalance()));
                        }
                        params.put("app_status", appStatus[0]);
                        if (!TextUtils.isEmpty(appStatus[1])) {
                            params.put("activity", appStatus[1]);
                        }
                        // ts_from_start is the transaction time minus the session start. For
                        // example, start 1000 and transaction 1350 give "350".
                        params.put("ts_from_start", String.valueOf(lastTransportTime - startTime));
                        ReportApi.reportMessage("nfc error", "Error in process", params);
                        break;
                    case Pay_Finished:
                    // A retried payment is treated exactly like a first-time one.
                    case Pay_Retry_Finished:
                        TCOManager.setCardBalance(balance);
                        CKUtil.vibrate();
                        // do report.
                        TCOTransaction transaction = new TCOTransaction();
                        transaction.setType("nfc");
                        transaction.setAmount(amount);
                        transaction.setBalance(balance);
                        transaction.setRide_kind(rideKind);
                        transaction.setIs_transfer(transferred);
                        // If building the JSON fails, the transaction is still recorded, just
                        // without extra.
                        try {
                            JSONObject extra = new JSONObject();
                            extra.put("app_status", appStatus[0]);
                            if (!TextUtils.isEmpty(appStatus[1])) {
                                extra.put("activity", appStatus[1]);
                            }
                            extra.put("ts_from_start", String.valueOf(lastTransportTime - startTime));
                            transaction.setExtra(extra.toJSONString());
                        } catch (Exception ex) {
                            // a failed extra is ignored
                        }

                        // The transaction is recorded before the success result is shown.
                        TCOManager.onTransactionHappen(transaction);
                        NfcUtil.showNFCPaySuccessResult(
                                transaction.ride_kind,
                                transaction.is_transfer,
                                transaction.ts,
                                transaction.amount,
                                true
                        );
                        break;
                    // Every other APDU type is reported with its raw balance and amount for
                    // diagnosis.
                    default:
                        HashMap<String, String> unexpected = new HashMap<>();
                        unexpected.put("type", String.valueOf(apduType));
                        unexpected.put("error", error == null ? "" : error);
                        unexpected.put("bal", String.valueOf(balance));
                        unexpected.put("amt", String.valueOf(amount));
                        if (TCOManager.getCard() != null) {
                            unexpected.put("card_number", TCOManager.getCard().getNumber());
                            unexpected.put("card_balance", String.valueOf(TCOManager.getCard().getBalance()));
                        }
                        unexpected.put("app_status", appStatus[0]);
                        if (!TextUtils.isEmpty(appStatus[1])) {
                            unexpected.put("activity", appStatus[1]);
                        }
                        unexpected.put("ts_from_start", String.valueOf(lastTransportTime - startTime));
                        ReportApi.reportMessage("nfc kind", "Unexpected APDU Type", unexpected);
                        break;
                }
            }
        });
    }

    @Override
    public void processFinish() {
        // A session that ends with no transaction is reported as abnormal, along with card details
        // or a no_card marker.
        if (lastTransportTime == 0) {
            HashMap<String, String> message = new HashMap<>();
            TCOCard card = TCOManager.getCard();
            if (card != null) {
                message.put("card_number", card.getNumber());
                message.put("balance", String.valueOf(card.getBalance()));
            } else {
                message.put("no_card", "y");
            }
            // "n" means processFinish ran without a preceding processStart, so no timing fields
            // are added.
            message.put("did_start", startTime == 0 ? "n" : "y");
            if (startTime != 0) {
                long tsNow = Calendar.getInstance().getTimeInMillis();
                message.put("ts_from_start", String.valueOf(tsNow - startTime));
                message.put("start_ts", String.valueOf(startTime));
            }
            String[] appStatus = getAppStatus();
            message.put("app_status", appStatus[0]);
            if (!TextUtils.isEmpty(appStatus[1])) {
                message.put("activity", appStatus[1]);
            }
            ReportApi.reportMessage("nfc process error", "Process ends abnormally.", message);
        }
        // Both timestamps are cleared so the next tap starts a fresh session.
        startTime = 0;
        lastTransportTime = 0;
    }

}
