/*
 * Gates each card operation on the build's server environment and then hands the work off. Most
 * operations first call compareServerKind against ServerConfig.ENVIRONMENT and throw
 * UnsupportedServiceException when the kind does not fit. The check runs before any task is
 * created, so a rejected call starts nothing. Accepted calls do one of three things: submit a
 * network task that receives the caller's CallbackEvent, open a web activity that gets the
 * callback through a static field, or read and write the CardManager singleton directly. All
 * members are static.
 */
package kr.telvimex.tcohce.Service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;

import kr.telvimex.hcecard.CardStructure.CardManager;
import kr.telvimex.hcecard.CardStructure.Common.CardStructureException;
import kr.telvimex.hcecard.Const.ServerConfig;
import kr.telvimex.hcecard.network.kib.balance.CancelChargeTask;
import kr.telvimex.hcecard.network.kib.balance.ChargeBalanceTask;
import kr.telvimex.hcecard.network.session.BalanceFastTask;
import kr.telvimex.hcecard.network.session.BalanceNetworkTask;
import kr.telvimex.hcecard.network.session.CardDisableNetworkTask;
import kr.telvimex.hcecard.network.session.CardReactiveNetworkTask;
import kr.telvimex.hcecard.network.session.StateSaveTask;
import kr.telvimex.hcecard.network.session.OnlineChargeTask;
import kr.telvimex.hcecard.network.session.OnlineRefundTask;
import kr.telvimex.hcecard.network.session.PersoTask;
import kr.telvimex.hcecard.network.session.CardConfigSaveTask;
import kr.telvimex.hcecard.network.web.WebCardDisable;
import kr.telvimex.hcecard.network.web.KftcCheckCardTask;
import kr.telvimex.hcecard.network.kib.account.CooconAccountRequest;
import kr.telvimex.hcecard.network.kib.account.KibAccountTask;
import kr.telvimex.hcecard.network.kib.account.FirebaseTokenUpdateTask;
import kr.telvimex.hcecard.network.account.PersoNetworkTask;
import kr.telvimex.hcecard.network.account.CardStatusSaveTask;

import kr.telvimex.hcecard.network.account.AccountRequestTask;
import kr.telvimex.hcecard.util.FileStorage;
import kr.telvimex.hcecard.util.codec.PushCodec;
import kr.telvimex.tcohce.Activity.WEBCardStatusUpdateActivity;
import kr.telvimex.tcohce.Activity.WEBUpdateActivity;
import kr.telvimex.tcohce.Model.CallbackEvent;
import kr.telvimex.tcohce.Model.TCOAppCardLog;
import kr.telvimex.tcohce.Model.UnsupportedServiceException;
import kr.telvimex.tcohce.Util.AppLogger;
import kr.telvimex.tcohce.Util.ByteUtil;

public class CardService {

    public static Class mainClass;

    public static Toast mToast;

    public static void startCardService(Context context) {
        startCardService(context, null);
    }

    public static void startCardService(Context context, Class runnerActivity) {

    }

    /**
     * Rejected when the environment is kind 2 or 1, the inverse of the Web methods below, which
     * require one of those kinds. Otherwise a PersoTask is submitted to AsyncTask's shared thread
     * pool, so it may run in parallel with other tasks submitted here, and the method returns
     * before the task finishes.
     */
    public static void requestPerso(Context context, byte[] cid, byte[] device, byte[] pw, CallbackEvent event) {
        if(compareServerKind(2, 1)){
            throw new UnsupportedServiceException();
        }

        new PersoTask(cid, device, pw, event).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // 카드 등록 시작 함수
    public static void requestCardRegister(Context context, byte[] cid, byte[] device, byte[] pw, CallbackEvent event){
        if(compareServerKind(2, 1)){
            throw new UnsupportedServiceException();
        }

        // Same PersoTask submission with the same arguments as requestPerso, so both entry points
        // behave alike.
        new PersoTask(cid, device, pw, event).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // 카드 효력 전환 시작 함수
    public static void requestCardReactive(Context context, byte[] card_num, byte[] exp, CallbackEvent event) {
        if(compareServerKind(2, 1)){
            throw new UnsupportedServiceException();
        }

        new CardReactiveNetworkTask(context, card_num, exp, event).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // 카드 수행상태 저장 시작 함수
    public static void requestCardStatusSave(Context context, String cardNumber, String apv, String did, String ntyId, CallbackEvent event) {
        if(compareServerKind(2, 1)){
            throw new UnsupportedServiceException();
        }

        // Started with start() rather than submitted to an executor like the AsyncTask-based
        // calls; how that schedules the work is up to StateSaveTask.
        new StateSaveTask(cardNumber, apv, did, ntyId, event).start();
    }

    public static void requestState(Context context, byte[] state, byte[] id_token, CallbackEvent event) {
        if(compareServerKind(2, 1)){
            throw new UnsupportedServiceException();
        }

        new CardConfigSaveTask(state, id_token, event).start();
    }

    // 카드 잔액조회 시작 함수
    public static void getBalance(Context context, byte[] sno, CallbackEvent event) {
        if(compareServerKind(2, 1)){
            throw new UnsupportedServiceException();
        }

        new BalanceNetworkTask(context, sno, event).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void getBalanceFast(Context context, byte[] sno, CallbackEvent event) {
        if(compareServerKind(2, 1)){
            throw new UnsupportedServiceException();
        }

        // Same guard and arguments as getBalance; only the task type differs.
        new BalanceFastTask(context, sno, event).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // 온라인 충전 시작 함수, 온라인 환불 시작 함수
    public static void requestOnlineCharge(String DID, int amount, CallbackEvent event) {
        // The guard is negated here, unlike the calls above that reject matching kinds: the charge
        // is accepted only for kinds 5 and 3. With ENVIRONMENT 3, compareServerKind(5, 3) matches
        // on the second value and the charge proceeds; with 2 nothing matches and the call throws.
        if(!compareServerKind(5, 3)){
            throw new UnsupportedServiceException();
        }

        new OnlineChargeTask(DID, amount, event).start();
    }


    /**
     * Same environment rule as requestOnlineCharge; amount goes to OnlineRefundTask unchanged.
     */
    public static void requestOnlineRefund(String DID, int amount, CallbackEvent event) {
        if(!compareServerKind(5 ,3)){
            throw new UnsupportedServiceException();
        }

        new OnlineRefundTask(DID, amount, event).start();
    }



    public static ArrayList<TCOAppCardLog> getHistory(Context context) {
        // Nothing is cached in this class; each call asks a new FileStorage for the transaction
        // logs.
        return new FileStorage().loadTransLogs();
    }


    public static void setCardDisabled(Context ctx, byte[] sno, CallbackEvent event) {
        // Delegates to the two-argument overload, which applies the environment check.
        setCardDisabled(ctx, event);
    }

    // 카드 무효화 시작 함수
    public static void setCardDisabled(Context ctx, CallbackEvent event) {
        if(compareServerKind(2, 1)){
            throw new UnsupportedServiceException();
        }

        // execute() queues the task on AsyncTask's default serial executor instead of the thread
        // pool used elsewhere here. This task therefore waits behind any other AsyncTask started
        // the same way.
        new CardDisableNetworkTask(ctx, event).execute();

    }

    public static void WebCardActivation(Context ctx, byte[] sno, byte[] card_kinds, CallbackEvent event) {
        // Web flows require kind 2 or 1, exactly the kinds the direct network calls above reject.
        if(!compareServerKind(2, 1)){
            throw new UnsupportedServiceException();
        }

        Intent intent = new Intent(ctx.getApplicationContext(), WEBCardStatusUpdateActivity.class);
        // Both byte arrays travel to the activity as hex strings under the "cid" and "id_ep"
        // extras.
        intent.putExtra("cid", ByteUtil.BytesToHexString(sno));
        intent.putExtra("id_ep", ByteUtil.BytesToHexString(card_kinds));
        // Needed because ctx may not be an Activity; starting an activity from a non-Activity
        // context without this flag throws on Android.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A callback object can't be put in the Intent, so it is parked in the activity's static
        // field before startActivity. That field holds one callback, so a second launch overwrites
        // the one stored by the first.
        WEBCardStatusUpdateActivity.lastEvent = event;
        ctx.startActivity(intent);
    }

    public static void WebCardDisable(Context ctx, CallbackEvent event) {
        if(!compareServerKind(2, 1)){
            throw new UnsupportedServiceException();
        }

        new WebCardDisable(event).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void WebBalanceUpdate(Context ctx, String json, CallbackEvent event) {
        if(!compareServerKind(2, 1)){
            throw new UnsupportedServiceException();
        }

        Intent intent = new Intent(ctx.getApplicationContext(), WEBUpdateActivity.class);
        intent.putExtra("data", json);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Same static callback handoff as WebCardActivation; json is passed untouched under the
        // "data" extra.
        WEBUpdateActivity.lastEvent = event;
        ctx.startActivity(intent);
    }

    public static void KFTCCardCheck(Context ctx, byte[] an, CallbackEvent event) {
        // Only environment kind 1 is accepted, here and in the two balance helpers below.
        if(!compareServerKind(1)){
            throw new UnsupportedServiceException();
        }

        new KftcCheckCardTask(ctx, an, event).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static boolean KFTCSetBankMoney(Context ctx, int money) {
        if(!compareServerKind(1)){
            throw new UnsupportedServiceException();
        }

        CardManager cm = CardManager.getInstance();
        // The current counter is read first and handed back unchanged with the new balance; the
        // boolean from forceUpdateBalance is returned as is.
        return cm.forceUpdateBalance(money, cm.getCounter());
    }

    public static int KFTCGetBankMoney(Context ctx) {
        if(!compareServerKind(1)){
            throw new UnsupportedServiceException();
        }
        CardManager cm = CardManager.getInstance();
        return cm.getBalance();
    }


    public static void requestSSCCPerso(Context ctx, String cardkey, String token, String ticket, String cardId, String userHash, String payNumber, CallbackEvent event) {
        // Accepted for environment kinds 0 and 4; the four account-side methods in this group
        // share that rule.
        if(!compareServerKind(0, 4)){
            throw new UnsupportedServiceException();
        }

        new PersoNetworkTask(ctx, cardkey, token, ticket, cardId, userHash, payNumber, event).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void requestSSCCCardStatusSave(Context ctx, String card, String state, String version, String ntyId, String nty_flag, String userHash, CallbackEvent event){
        if(!compareServerKind(0, 4)){
            throw new UnsupportedServiceException();
        }

        new CardStatusSaveTask(ctx, card, state, version, ntyId, nty_flag, userHash, event).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void SSCCFirebaseTokenUpdate(Context ctx, byte[] token, byte[] ci, CallbackEvent event) {
        if(!compareServerKind(0, 4)){
            throw new UnsupportedServiceException();
        }

        // Fully qualified because the simple name FirebaseTokenUpdateTask is already imported from
        // the other package for KIBFirebaseTokenUpdate; the two are different classes.
        new kr.telvimex.hcecard.network.account.FirebaseTokenUpdateTask(ctx, token, ci, event).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void SSCCAccountRequest(Context ctx, String customerNo, String deviceNo, CallbackEvent event) {
        if(!compareServerKind(0, 4)){
            throw new UnsupportedServiceException();
        }

        new AccountRequestTask(ctx, customerNo, deviceNo, event).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void CooconAccountRequest(String josn, CallbackEvent event){
        // Kind 3 only, the same rule as the two KIB methods below; josn is passed on unchanged.
        if(!compareServerKind(3)){
            throw new UnsupportedServiceException();
        }

        new CooconAccountRequest(josn, event).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void KIBAccountRequest(Context ctx, byte[] device, CallbackEvent event) {
        if(!compareServerKind(3)){
            throw new UnsupportedServiceException();
        }

        new KibAccountTask(ctx, device, event).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void KIBFirebaseTokenUpdate(Context ctx, byte[] each, byte[] device, CallbackEvent event) {
        if(!compareServerKind(3)){
            throw new UnsupportedServiceException();
        }

        new FirebaseTokenUpdateTask(ctx, each, device, event).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns true once a task for a known push code has been submitted, not when that task
     * succeeds. Returns false for an unknown code or for any exception while decoding or
     * dispatching.
     */
    public static boolean FirebasePushProcess(Context ctx, String json, CallbackEvent event){
        // Allowed kinds are 0, 3 and 4. This check sits outside the try, so its exception reaches
        // the caller instead of becoming false.
        if(!compareServerKind(0, 3, 4)){
            throw new UnsupportedServiceException();
        }

        try {
            String data = PushCodec.decode(json);
            AppLogger.info("Firebase Push Rev <<< " + data);

            // the first four characters carry the push protocol code
            String code = data.substring(0, 4);
            // Example: decoded data starting "N002" gives code "N002" and starts CancelChargeTask
            // with the whole decoded string. Data shorter than four characters makes substring
            // throw, which the catch below turns into false.
            switch (code) {
                case "N001":
                    new ChargeBalanceTask(ctx, data, event).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;

                case "N002":
                    new CancelChargeTask(ctx, data, event).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;

                default:
                    AppLogger.error("Unknown Firebase Push Protocol " + code);
                    return false;

            }
        } catch (Exception e) {
            AppLogger.error(e, "Fail during process push data");
            return false;
        }
        return true;
    }

    public static boolean isNeedUpdate(Context context) {

        // Without a CardManager instance there is nothing to check, so no update is reported.
        if(CardManager.getInstance() == null){
            return false;
        }

        try {
            // The result of checkConfig is returned; a CardStructureException is logged and
            // reported as no update needed.
            return CardManager.getInstance().checkConfig();
        }
        catch (CardStructureException e) {
            AppLogger.error(e);
            return false;
        }
    }

    public static boolean versionUpdate(Context context) {

        if(CardManager.getInstance() == null){
            return false;
        }

        try {
            // Same null and exception handling as isNeedUpdate, but asks checkCard instead of
            // checkConfig.
            return CardManager.getInstance().checkCard();
        }
        catch (CardStructureException e) {
            AppLogger.error(e);
            return false;
        }
    }

    /**
     * True when ServerConfig.ENVIRONMENT equals any listed kind; an empty argument list yields
     * false. Callers negate it for allow-lists and use it directly for deny-lists. For example,
     * with ENVIRONMENT 1, compareServerKind(2, 1) returns true, so requestPerso throws and
     * WebCardDisable proceeds.
     */
    private static boolean compareServerKind(int ... kinds) {

        for (int kind  : kinds) {
            if( ServerConfig.ENVIRONMENT  == kind)
                return true;
        }

        return false;
    }



}
