/*
 * Refunds money from the card through the server. The constructor requires a 16-character card
 * number and asks the base CardRequestTask for a card, a network and the unsent check. preProcess
 * rejects a refund larger than the current balance. fetchResult sends the T005 request with the
 * next counter, current balance and amount in hex, validates the reply and applies it through
 * cardManager.cancelCharge. postProcess then starts a SessionKeyUpdateTask on the thread pool.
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
 * 환불
 */
public final class OnlineRefundTask extends CardRequestTask {
    private String cardNumber;
    private int amount;

    public OnlineRefundTask(String cardNumber, int amount, CallbackEvent callback) {
        super(CallbackEvent.MESSAGE_TYPE.ONLINE_REFUND, callback);
        this.cardNumber = StringUtils.requireLength(cardNumber, 16);
        this.amount = amount;
        withCardRequired(true);
        withNetworkRequired(true);
        withUnsentCheck(true);
    }

    @Override
    public final void preProcess(CardManager cardManager) throws CardServiceException {
        // For example, a balance of 1000 and a refund of 1500 give -500, which throws
        // BELOW_AMOUNT; a refund equal to the balance leaves 0 and is allowed.
        if ((cardManager.getBalance() - this.amount) < 0) {
            throw new CardServiceException(CardServiceError.BELOW_AMOUNT);
        }
    }

    @Override
    public final String fetchResult(CardManager cardManager, CardClient client) throws Exception {
        // The counter is sent one higher than the stored value, alongside the current balance and
        // the amount, each as hex.
        String response = client.send_T005(this.cardNumber, ByteUtil.intToHexString(cardManager.getCounter() + 1), ByteUtil.intToHexString(cardManager.getBalance()), ByteUtil.intToHexString(this.amount));
        TCOResponse responsePayload = new TCOResponse(response);
        if (!responsePayload.isValid()) {
            throw new CardServiceException(CardServiceError.UNEXCPETION.setErrorMessage("Invalid response received"));
        }
        if (responsePayload.getResponseCode() != TCOResponseCode.C0000) {
            throw new CardServiceException(CardServiceError.FAIL.setErrorMessage(responsePayload.getResponseCode().getInfo()));
        }
        // Each payload range is one character later than in the charge reply read by
        // OnlineChargeTask: [3,11), [11,19), [45,53), [19,21), [21,37) and [37,45), passed in that
        // order.
        if (!cardManager.cancelCharge(responsePayload.getPayload().substring(3, 11), responsePayload.getPayload().substring(11, 19), responsePayload.getPayload().substring(45, 53), responsePayload.getPayload().substring(19, 21), responsePayload.getPayload().substring(21, 37), responsePayload.getPayload().substring(37, 45))) {
            throw new CardServiceException(CardServiceError.FAIL.setErrorMessage("Fail while charging card"));
        }
        // The returned value is the balance after cancelCharge has been applied, as hex.
        return ByteUtil.intToHexString(cardManager.getBalance());
    }

    @Override
    public final void postProcess() {
        // Uses the context held by the base class; the session key update is started without
        // waiting for it to finish.
        new SessionKeyUpdateTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
