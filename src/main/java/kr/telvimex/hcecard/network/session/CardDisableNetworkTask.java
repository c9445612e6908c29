/*
 * Deletes the stored card and reports the outcome under the CARDDISABLE message type.
 * doInBackground does no work and returns null. onPostExecute checks that a card instance exists
 * and that the network is available, then calls CardManager.deleteCard. It delivers success, FAIL
 * when deleteCard returns false, or UNEXCPETION with the message when it throws.
 */
package kr.telvimex.hcecard.network.session;

import android.content.Context;
import android.os.AsyncTask;

import kr.telvimex.hcecard.CardStructure.CardManager;
import kr.telvimex.hcecard.util.ErrorReporter;
import kr.telvimex.tcohce.Model.CallbackEvent;
import kr.telvimex.tcohce.Model.CardServiceError;
import kr.telvimex.tcohce.Util.NetworkUtil;

/**
 * 카드 비활성화 요청
 */
public final class CardDisableNetworkTask extends AsyncTask {

    /**
     * Read when the task object is created, so the NO_CARD check reflects the card state at that
     * moment rather than when the task runs.
     */
    private CardManager card = CardManager.getInstance();
    private Context context;
    private CallbackEvent callback;

    public CardDisableNetworkTask(Context context, CallbackEvent callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        String result = getEmptyResult();

        return result;
    }

    @Override
    protected final void onPostExecute(Object result) {
        // The result from doInBackground is ignored; every check and the deletion itself run here
        // on the main thread.
        if (card == null) {
            notifyError(CardServiceError.NO_CARD);
        } else {
            if (!NetworkUtil.isNetworkAvailable(this.context)) {
                notifyError(CardServiceError.NO_INTERNET);
            } else {
                try {
                    boolean success = CardManager.deleteCard();

                    if (success)
                        callback.callbackMethod(CallbackEvent.MESSAGE_TYPE.CARDDISABLE, true, null, null);
                    else
                        notifyError(CardServiceError.FAIL);
                } catch (Exception e) {
                    ErrorReporter.report(e, "CardDisableNetworkThread");
                    notifyError(CardServiceError.UNEXCPETION.setErrorMessage(e.getMessage()));
                }
            }
        }
    }

    private void notifyError(CardServiceError error) {
        callback.callbackMethod(CallbackEvent.MESSAGE_TYPE.CARDDISABLE, false, null, error);
    }

    private void notifySuccess(byte[] data) {
        callback.callbackMethod(CallbackEvent.MESSAGE_TYPE.CARDDISABLE, true, null, null);
    }

    private static String getEmptyResult() {
        return null;
    }
}
