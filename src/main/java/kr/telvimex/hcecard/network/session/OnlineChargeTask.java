/*
 * Charges money onto the card through the server. The constructor requires a 16-character card
 * number and asks the base CardRequestTask for a card, a network and the unsent check. preProcess
 * rejects a charge that would push the balance past 500000. fetchResult sends the T004 request
 * with the next counter, current balance and amount in hex, validates the reply and applies it
 * through cardManager.charge. postProcess then starts a SessionKeyUpdateTask on the thread pool.
 */
package kr.telvimex.hcecard.network.session;

import android.os.AsyncTask;

import kr.telvimex.hcecard.CardStructure.CardManager;
import kr.telvimex.hcecard.Const.TCOResponseCode;
import kr.telvimex.hcecard.Exception.CardServiceException;
import kr.telvimex.hcecard.comm.CardClient;
import kr.telvimex.hcecard.request.CardRequestTask;
import kr.telvimex.hcecard.request.TCOResponse;
import kr.telvimex.hcecard.util.StringUtils;
import kr.telvimex.tcohce.Model.CallbackEvent;
import kr.telvimex.tcohce.Model.CardServiceError;
import kr.telvimex.tcohce.Util.ByteUtil;

/**
 * 충전
 */
public final class OnlineChargeTask extends CardRequestTask {
    private String cardNumber;
    private int amount;

    public OnlineChargeTask(String cardNumber, int amount, CallbackEvent callback) {
        super(CallbackEvent.MESSAGE_TYPE.ONLINE_CHARGE, callback);
        this.cardNumber = StringUtils.requireLength(cardNumber, 16);
        this.amount = amount;
        withCardRequired(true);
        withNetworkRequired(true);
        withUnsentCheck(true);
    }

    @Override
    public final void preProcess(CardManager cardManager) throws CardServiceException {
        // For example, a balance of 480000 plus a charge of 30000 gives 510000, which is over the
        // limit and throws OVER_AMOUNT; a total of exactly 500000 is allowed.
        if ((cardManager.getBalance() + this.amount) > 500000) {
            throw new CardServiceException(CardServiceError.OVER_AMOUNT);
        }
    }

    @Override
    public final String fetchResult(CardManager cardManager, CardClient client) throws Exception {
        // The counter is sent one higher than the stored value, alongside the current balance and
        // the amount, each as hex.
        String response = client.send_T004(this.cardNumber, ByteUtil.intToHexString(cardManager.getCounter() + 1), ByteUtil.intToHexString(cardManager.getBalance()), ByteUtil.intToHexString(this.amount));
        TCOResponse responsePayload = new TCOResponse(response);
        if (!responsePayload.isValid()) {
            throw new CardServiceException(CardServiceError.UNEXCPETION.setErrorMessage("Invalid response received"));
        }
        if (responsePayload.getResponseCode() != TCOResponseCode.C0000) {
            throw new CardServiceException(CardServiceError.FAIL.setErrorMessage(responsePayload.getResponseCode().getInfo()));
        }
        // The payload is cut at character ranges [2,10), [10,18), [44,52), [18,20), [20,36) and
        // [36,44), passed in that order. The third argument therefore comes from the end of the
        // layout, not from between its neighbours.
        if (!cardManager.charge(responsePayload.getPayload().substring(2, 10), responsePayload.getPayload().substring(10, 18), responsePayload.getPayload().substring(44, 52), responsePayload.getPayload().substring(18, 20), responsePayload.getPayload().substring(20, 36), responsePayload.getPayload().substring(36, 44))) {
            throw new CardServiceException(CardServiceError.FAIL.setErrorMessage("Fail while charging card"));
        }
        // The returned value is the balance after charge has been applied, as hex.
        return ByteUtil.intToHexString(cardManager.getBalance());
    }

    @Override
    public final void postProcess() {
        // Uses the context held by the base class; the session key update is started without
        // waiting for it to finish.
        new SessionKeyUpdateTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
