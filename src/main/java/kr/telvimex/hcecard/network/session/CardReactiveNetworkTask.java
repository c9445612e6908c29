/*
 * Requests reactivation of a card and updates the local card from the reply. requestReactivate
 * checks the network, opens a CardClient, sends the request and extra bytes together and closes
 * the connection. It returns the raw response, or null after reporting a failure itself.
 * onPostExecute accepts response codes 0000 and 0001 and cuts the payload into card id, secret,
 * lock flag and hex counter. It stores a state code and the counter on the CardManager singleton,
 * then delivers card id, secret and state as bytes under the REACTIVE message type.
 */
package kr.telvimex.hcecard.network.session;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.SocketTimeoutException;

import kr.telvimex.hcecard.CardStructure.CardManager;
import kr.telvimex.hcecard.Const.ServerConfig;
import kr.telvimex.hcecard.comm.CardClient;
import kr.telvimex.hcecard.util.ErrorReporter;
import kr.telvimex.tcohce.Model.CallbackEvent;
import kr.telvimex.tcohce.Model.CardServiceError;
import kr.telvimex.tcohce.Util.AppLogger;
import kr.telvimex.tcohce.Util.ByteUtil;
import kr.telvimex.tcohce.Util.NetworkUtil;

/**
 * 카드 재활성화 요청
 */
public final class CardReactiveNetworkTask extends AsyncTask {

    private byte[] request;
    private byte[] extra;
    private Context context;
    private CallbackEvent callback;
    private CardClient connection;

    public CardReactiveNetworkTask(Context context, byte[] request, byte[] extra, CallbackEvent callback) {
        this.context = context;
        this.request = request;
        this.extra = extra;
        this.callback = callback;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        String result = requestReactivate();
        return result;
    }

    private String requestReactivate() {
        String result = null;

        if (!NetworkUtil.isNetworkAvailable(this.context)) {
            notifyError(CardServiceError.NO_INTERNET);
            return result;
        }

        try {
            this.connection = new CardClient(ServerConfig.serverHost, ServerConfig.serverPort, ServerConfig.connectTimeout, ServerConfig.readTimeout);
        } catch (SocketTimeoutException e) {
            AppLogger.warn(e);
            notifyError(CardServiceError.TIMEOUT);
            return result;
        } catch (IOException e) {
            AppLogger.error(e);
            notifyError(CardServiceError.UNEXCPETION.setErrorMessage(e.getMessage()));
            return result;
        }

        // The response is kept even if close then fails; close errors are only logged.
        result = this.connection.send_T050_SecCard(this.request, this.extra);
        try {
            this.connection.close();
        } catch (Exception e) {
            AppLogger.error(e);
        }
        return result;
    }

    @Override
    protected final void onPostExecute(Object result) {
        // Null means requestReactivate has already reported its error, so nothing is sent here.
        if (result != null) {
            try {
                String responseCode = ((String) result).substring(12, 16);
                if (responseCode.equals("0000") || responseCode.equals("0001")) {
                    // The payload spans characters 16 to 348. Only its first 281 characters are
                    // used: a 256-character card id, a 16-character secret, a one-character lock
                    // flag and an eight-digit hex counter.
                    String payload = ((String) result).substring(16, 349);
                    String cardId = payload.substring(0, 256);
                    String secret = payload.substring(256, 272);
                    String lock = payload.substring(272, 273);
                    String counterHex = payload.substring(273, 281);

                    int counter;
                    try {
                        // A counter that is not valid hex falls back to 0 instead of failing the
                        // whole reactivation.
                        counter = Integer.parseInt(counterHex, 16);
                    } catch (Exception e) {
                        counter = 0;
                    }

                    // The response code variable is reused to hold the card state: lock "1" gives
                    // "0000" and any other value gives "0001".
                    responseCode = "1".equals(lock) ? "0000" : "0001";

                    CardManager cardManager = CardManager.getInstance();
                    cardManager.setCardName(responseCode);
                    cardManager.setCounter(counter);

                    // The hex string passed here is 256 + 16 + 4 = 276 characters: card id, then
                    // secret, then state.
                    byte[] data = ByteUtil.HexStringtoBytes(cardId + secret + responseCode);
                    this.callback.callbackMethod(CallbackEvent.MESSAGE_TYPE.REACTIVE, true, data, null);
                } else {
                    notifyError(CardServiceError.FAIL);
                }
            } catch (Exception e) {
                ErrorReporter.report(e, "CardReactiveNetworkThread");
                notifyError(CardServiceError.UNEXCPETION.setErrorMessage(e.getMessage()));
            }
        }
    }

    private void notifyError(CardServiceError error) {
        this.callback.callbackMethod(CallbackEvent.MESSAGE_TYPE.REACTIVE, false, null, error);
    }

    private void notifySuccess(byte[] data) {
        callback.callbackMethod(CallbackEvent.MESSAGE_TYPE.REACTIVE, true, data, null);
    }
}
