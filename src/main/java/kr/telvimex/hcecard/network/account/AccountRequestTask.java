/*
 * Fetches account hash bytes from the server as a background task. requestAccount checks
 * connectivity, opens a CardClient to the configured server, sends the customer and device numbers
 * as a T321 message and wraps the reply in a TCOResponse. handleResponse then takes that result
 * and either passes the decoded bytes to the callback or makes one notifyFailure call. A null
 * result means the request step has already reported its failure, so handleResponse stays silent
 * and no error is reported twice.
 */
package kr.telvimex.hcecard.network.account;

import android.content.Context;

import java.io.IOException;
import java.net.SocketTimeoutException;

import kr.telvimex.hcecard.Const.ServerConfig;
import kr.telvimex.hcecard.Const.TCOResponseCode;
import kr.telvimex.hcecard.comm.CardClient;
import kr.telvimex.hcecard.request.CallbackRequestTask;
import kr.telvimex.hcecard.request.TCOResponse;
import kr.telvimex.hcecard.util.ErrorReporter;
import kr.telvimex.tcohce.Model.CallbackEvent;
import kr.telvimex.tcohce.Model.CardServiceError;
import kr.telvimex.tcohce.Util.AppLogger;
import kr.telvimex.tcohce.Util.ByteUtil;
import kr.telvimex.tcohce.Util.NetworkUtil;

/**
 * Sends a customer and device number, and on C0000 passes the account hash bytes to the callback.
 */
public final class AccountRequestTask extends CallbackRequestTask {

    /**
     * Used only to ask NetworkUtil whether a network is available before connecting.
     */
    private Context context;

    private CardClient connection;

    private String customerNo;
    private String deviceNo;

    // Constructor
    public AccountRequestTask(Context context, String customerNo, String deviceNo,
                              CallbackEvent event) {
        // The message type handed to the parent comes back as the messageType argument of the
        // success callback below.
        super(CallbackEvent.MESSAGE_TYPE.SSCC_ACCOUNT_REQUEST, event);

        this.context = context;
        this.customerNo = customerNo;
        this.deviceNo = deviceNo;
    }

    @Override
    protected final TCOResponse doInBackground(Void... ojb) {   

        // Any early return of null here stands for a failure that has already been reported.
        return requestAccount();
    }

    @Override
    protected final void onPostExecute(TCOResponse response) {
        handleResponse(response);
    }

    private TCOResponse requestAccount() {

        String serverReplyData;

        if (!NetworkUtil.isNetworkAvailable(context)) {
            notifyFailure(CardServiceError.NO_INTERNET);
            return null;
        }

        try {
            // SocketTimeoutException is a subclass of IOException, so its catch has to come first;
            // both end as TIMEOUT, but only the general case carries the exception message.
            connection = new CardClient(ServerConfig.serverHost, ServerConfig.serverPort, ServerConfig.connectTimeout, ServerConfig.readTimeout);
        } catch (SocketTimeoutException ex) {
            AppLogger.warn(ex);
            notifyFailure(CardServiceError.TIMEOUT);
            return null;
        } catch (IOException ex) {
            AppLogger.error(ex);
            notifyFailure(CardServiceError.TIMEOUT.setErrorMessage(ex.getMessage()));
            return null;
        }

        serverReplyData = connection.send_T321(customerNo, deviceNo);

        // A failed close is only logged, because the reply is already captured and the request
        // still counts.
        try {
            connection.close();
        } catch (Exception ex) {
            AppLogger.error(ex);
        }

        return new TCOResponse(serverReplyData);

    }

    private void handleResponse(final TCOResponse response) {

        if (response == null) {
            // 네트워크 오류: requestAccount has already reported it.
            return;
        }

        try {

            // Validity is checked before the response code is read, so a malformed reply ends as
            // UNKNOWN_RESPONSE rather than a code comparison.
            if(!response.isValid()) {
                notifyFailure(CardServiceError.UNKNOWN_RESPONSE);
                return;
            }

            TCOResponseCode code = response.getResponseCode();
            if(code != TCOResponseCode.C0000) {
                // The failure message is the text of the returned code, so the caller can tell
                // rejection reasons apart.
                notifyFailure(CardServiceError.FAIL.setErrorMessage(code.toString()));
                return;
            }

            try {
                String repBody = response.getPayload();
                // The payload must hold at least 32 characters; a shorter one throws
                // StringIndexOutOfBoundsException, which the inner catch turns into UNEXCPETION.
                String phoneNumber = repBody.substring(0, 16);
                // Characters 16 to 32 are sixteen hex digits, which HexStringtoBytes turns into
                // eight bytes.
                String accountHash = repBody.substring(16, 32);

                AppLogger.debug("%s Success : [%s]", this.getClass().getSimpleName(), accountHash);

                // Success passes the message type, a true flag, the hash bytes and null as the
                // last argument.
                callback.callbackMethod(
                        messageType,
                        true,
                        ByteUtil.HexStringtoBytes(accountHash),
                        null
                );
            } catch (Exception ex) {
                ErrorReporter.report(ex, "SSCCAccountRequestThread");
                notifyFailure(CardServiceError.UNEXCPETION.setErrorMessage(ex.getMessage()));
            }

        } catch (Exception ex) {
            ErrorReporter.report(ex, "SSCCAccountRequestThread");
            notifyFailure(CardServiceError.UNEXCPETION.setErrorMessage(ex.getMessage()));
        }
    }

}
