/*
 * Reports the card's stored balance to a callback without contacting any server. doInBackground
 * reads the balance from the CardManager singleton captured at construction and turns it into a
 * decimal string. onPostExecute parses that string back, packs it with ByteUtil.intToByteArray and
 * delivers it under the BALANCE_FAST message type. When no card instance existed, it delivers
 * NO_CARD instead.
 */
package kr.telvimex.hcecard.network.session;

import android.content.Context;
import android.os.AsyncTask;

import kr.telvimex.hcecard.CardStructure.CardManager;
import kr.telvimex.hcecard.util.ErrorReporter;
import kr.telvimex.tcohce.Model.CallbackEvent;
import kr.telvimex.tcohce.Model.CardServiceError;
import kr.telvimex.tcohce.Util.ByteUtil;

/**
 * 카드 잔액 조회 (서버 요청 없이 저장된 잔액 사용)
 */
public final class BalanceFastTask extends AsyncTask {

    private byte[] data;
    private CallbackEvent callback;
    private final Context context;
    private CardManager card;

    public BalanceFastTask(Context context, byte[] data, CallbackEvent callback) {
        // Only the application context is kept, so the task does not hold on to a short-lived
        // Activity context passed in by the caller.
        this.context = context.getApplicationContext();
        this.data = data;
        this.callback = callback;

        // The singleton is read once, so a card issued or deleted after construction is not seen
        // by this task.
        this.card = CardManager.getInstance();
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        String result = getBalanceText();

        return result;
    }

    private String getBalanceText() {
        String result = null;

        // With no card, null is returned and onPostExecute reports the error on the main thread.
        if (card != null) {
            int balance = card.getBalance();
            result = Integer.toString(balance);
        }
        return result;
    }

    @Override
    protected final void onPostExecute(Object result) {
        if (result != null) {
            try {
                // Reverses the conversion in getBalanceText; for example "12000" becomes 12000
                // before being packed into bytes. Any failure here is reported as UNEXCPETION
                // carrying the exception's message.
                int balance = Integer.parseInt((String) result);
                byte[] data = ByteUtil.intToByteArray(balance);

                notifySuccess(data);
            } catch (Exception e) {
                ErrorReporter.report(e, "BalanceFastNetworkThread");
                notifyError(CardServiceError.UNEXCPETION.setErrorMessage(e.getMessage()));
            }
        } else {
            notifyError(CardServiceError.NO_CARD);
        }
    }

    private void notifyError(CardServiceError error) {
        callback.callbackMethod(CallbackEvent.MESSAGE_TYPE.BALANCE_FAST, false, null, error);
    }

    private void notifySuccess(byte[] data) {
        callback.callbackMethod(CallbackEvent.MESSAGE_TYPE.BALANCE_FAST, true, data, null);
    }
}
