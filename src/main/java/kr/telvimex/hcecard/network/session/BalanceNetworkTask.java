/*
 * Asks the server for the card's balance and stores the answer in the local card. On the
 * background thread, start checks in order that a card exists, that the network is up and that any
 * pending protocol send from BackgroundService succeeds. It then opens a CardClient, sends the
 * request bytes and closes the connection; each failed step reports its own error and returns
 * null. onPostExecute reads a fixed-position response code. On success it parses the hex balance,
 * saves it through setBalance and delivers it under the BALANCE message type.
 */
package kr.telvimex.hcecard.network.session;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;

import kr.telvimex.hcecard.CardStructure.CardManager;
import kr.telvimex.hcecard.CardStructure.Common.CardCache;
import kr.telvimex.hcecard.Const.ServerConfig;
import kr.telvimex.hcecard.Service.BackgroundService;
import kr.telvimex.hcecard.comm.CardClient;
import kr.telvimex.hcecard.util.ErrorReporter;
import kr.telvimex.tcohce.Model.CallbackEvent;
import kr.telvimex.tcohce.Model.CardServiceError;
import kr.telvimex.tcohce.Util.AppLogger;
import kr.telvimex.tcohce.Util.ByteUtil;
import kr.telvimex.tcohce.Util.NetworkUtil;

/**
 * 카드 잔액 서버에 요청하고 카드 잔액 동기화
 */
public final class BalanceNetworkTask extends AsyncTask {

    private byte[] data;
    private CallbackEvent callback;
    private CardManager card;
    private CardClient connection;
    private Context context;

    public BalanceNetworkTask(Context context, byte[] data, CallbackEvent callback) {
        this.card = CardManager.getInstance();
        this.context = context;
        this.data = data;
        this.callback = callback;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        String result = start();

        return result;
    }

    private String start() {
        String result = null;

        if (card == null) {
            onFailure(CardServiceError.NO_CARD);
            return result;
        }

        if (!NetworkUtil.isNetworkAvailable(this.context)) {
            onFailure(CardServiceError.NO_INTERNET);
            return result;
        }

        // A pending protocol send must go through before the balance request; if it fails, the
        // task stops with NO_INTERNET.
        if (BackgroundService.isProtocolSendReady()) {
            if (!BackgroundService.sendProtocol()) {
                onFailure(CardServiceError.NO_INTERNET);
                return result;
            }
        }

        try {
            connection = new CardClient(ServerConfig.serverHost, ServerConfig.serverPort, ServerConfig.connectTimeout, ServerConfig.readTimeout);
        } catch (SocketTimeoutException e) {
            AppLogger.warn(e);
            onFailure(CardServiceError.TIMEOUT);
            return result;
        } catch (IOException e) {
            AppLogger.error(e);
            onFailure(CardServiceError.UNEXCPETION.setErrorMessage(e.getMessage()));
            return result;
        }

        // The response string is returned even if closing the connection then fails; close errors
        // are only logged.
        result = connection.send_T010_T210(data);
        try {
            connection.close();
        } catch (Exception e) {
            AppLogger.error(e);
        }
        return result;
    }

    @Override
    protected final void onPostExecute(Object result) {
        // A null result means start has already reported its failure, so nothing more is sent
        // here.
        if (result != null) {
            try {
                // Characters 12 to 15 of the response hold the four-character result code.
                String responseCode = ((String) result).substring(12, 16);

                if (responseCode.equals("0000")) {
                    // Characters 32 to 39 hold the balance as eight hex digits; for example
                    // "0000C350" parses to 50000.
                    String balance = ((String) result).substring(32, 40).trim();
                    int balanceint = Integer.parseInt(balance, 16);

                    card.setBalance(balanceint);
                    byte[] data = ByteUtil.intToByteArray(balanceint);
                    callback.callbackMethod(CallbackEvent.MESSAGE_TYPE.BALANCE, true, data, null);
                } else if (responseCode.equals("PE03")) {
                    AppLogger.info("비활성화 된 카드 이므로, 저장된 모든 세션키를 제거합니다.");
                    if (!card.initializer.clearSession())
                        AppLogger.error("세션키 제거 도중 오류가 발생하였습니다.");
                    CardCache.cache = new HashMap();

                    onFailure(CardServiceError.CARD_DISABLED);
                } else {
                    onFailure(CardServiceError.FAIL);
                    return;
                }
            } catch (Exception e) {
                ErrorReporter.report(e, "BalanceNetworkThread");
                onFailure(CardServiceError.UNEXCPETION.setErrorMessage(e.getMessage()));
            }
        }
    }

    private void onFailure(CardServiceError error) {
        callback.callbackMethod(CallbackEvent.MESSAGE_TYPE.BALANCE, false, null, error);
    }

    private void notifySuccess(byte[] data) {
        callback.callbackMethod(CallbackEvent.MESSAGE_TYPE.BALANCE, true, data, null);
    }
}
