/*
 * Asks the server to personalize a card on a background thread and, on a successful reply, issues
 * the card locally and reports its identifying bytes to the listener. doInBackground runs
 * requestPerso, which checks connectivity, opens a CardClient, sends the T302 request and wraps
 * the raw reply in a TCOResponse. onPostExecute then runs on the UI thread, accepts only codes
 * C0000, C0001 and PE02, cuts fixed-width fields out of the payload and passes them to
 * CardManager.issueCard. A null result from doInBackground means requestPerso has already reported
 * the failure.
 */
package kr.telvimex.hcecard.network.account;

import android.content.Context;

import java.io.IOException;
import java.net.SocketTimeoutException;

import kr.telvimex.hcecard.CardStructure.CardManager;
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

public final class PersoNetworkTask extends CallbackRequestTask {

    /**
     * Created anew and closed inside each requestPerso call; it is not reused across runs.
     */
    private CardClient apiClient;
    private CardManager cardRepository;
    private Context context;

    private String cardNumber;
    private String token;
    private String cardId;
    private String ticket;
    private String userHash;
    private String payNumber;

    public PersoNetworkTask(Context context, String cardNumber, String token,
            String ticket, String cardId, String userHash, String payNumber,
            CallbackEvent callbackListener) {
        super(CallbackEvent.MESSAGE_TYPE.SSCC_PERSO, callbackListener);
        this.context = context;
        this.cardNumber = cardNumber;
        this.token = token;
        this.ticket = ticket;
        // A null or empty card id is replaced by the constant "00000000", so send_T302 never
        // receives a null or empty value for it.
        if (cardId == null || cardId.isEmpty()) {
            this.cardId = "00000000";
        } else {
            this.cardId = cardId;
        }
        this.userHash = userHash;
        this.payNumber = payNumber;
    }

    @Override
    protected TCOResponse doInBackground(Void... arg0) {
        TCOResponse response = requestPerso();
        return response;
    }

    @Override
    protected void onPostExecute(TCOResponse res) {
        // A null result was already reported by requestPerso, so nothing more is sent to the
        // listener; a non-null but invalid response is reported as NO_RESPONSE.
        if (res != null && res.isValid()) {
            try {
                TCOResponseCode code = res.getResponseCode();

                // C0000, C0001 and PE02 all count as success; any other code fails before the
                // payload is read.
                if (code != TCOResponseCode.C0000 && code != TCOResponseCode.C0001
                        && code != TCOResponseCode.PE02) {
                    notifyFailure(CardServiceError.FAIL);
                    return;
                }
                String payload = res.getPayload();

                // Fields sit at fixed character offsets: card number 256–271, center 274–275,
                // expiry 276–283, service code 284–291, holder 292–299 (trimmed), lock flag 300,
                // sequence 317–332 and protocol 333–334. Characters 272–273 and 301–316 are
                // skipped. A payload shorter than 335 characters makes substring throw, which the
                // catch below reports as UNEXCPETION.
                String cardNumber = payload.substring(256, 272);
                String center = payload.substring(274, 276);
                String cardExpire = payload.substring(276, 284);
                String svcCode = payload.substring(284, 292);
                String holder = payload.substring(292, 300).trim();
                String lock = payload.substring(300, 301);
                String sequence = payload.substring(317, 333);
                String protocol = payload.substring(333, 335);
                // A lock flag of "1" gives "0000" in the reported result; any other value,
                // including "0", gives "0001".
                String finalResp = "1".equals(lock) ? "0000" : "0001";

                // The counter argument is always "00000000" here, whereas WebCardStatusUpdate
                // takes the counter from its payload.
                if (!CardManager.issueCard(context, cardNumber, center,
                        cardExpire, svcCode, holder, "00000000", lock, sequence, protocol)) {
                    notifyFailure(CardServiceError.FAIL.setErrorMessage("교통카드 발급 실패"));
                    return;
                }

                // The singleton is checked after issueCard, so a card that did not become
                // available is reported as NO_CARD rather than as success.
                this.cardRepository = CardManager.getInstance();
                if (this.cardRepository == null) {
                    notifyFailure(CardServiceError.NO_CARD);
                    return;
                }

                // Center (2) + card number (16) + final code (4) gives 22 hex characters, which
                // become 11 bytes. For example, center "01", card "1234567890123456" and lock "1"
                // give "0112345678901234560000".
                String result = center + cardNumber + finalResp;
                notifyBytesSuccess(ByteUtil.HexStringtoBytes(result));
            } catch (Exception e) {
                ErrorReporter.report(e, "SSCCPersoNetworkThread");
                notifyFailure(CardServiceError.UNEXCPETION.setErrorMessage(e.getMessage()));
            }
        } else if (res != null) {
            notifyFailure(CardServiceError.NO_RESPONSE);
        }
    }

    private TCOResponse requestPerso() {
        // Connectivity is checked before any socket is opened, so an offline device fails at once
        // with NO_INTERNET.
        if (!NetworkUtil.isNetworkAvailable(context)) {
            notifyFailure(CardServiceError.NO_INTERNET);
            return null;
        }

        try {
            apiClient = new CardClient(ServerConfig.serverHost, ServerConfig.serverPort,
                    ServerConfig.connectTimeout, ServerConfig.readTimeout);
        } catch (SocketTimeoutException e) {
            AppLogger.warn(e);
            notifyFailure(CardServiceError.TIMEOUT);
            return null;
        } catch (IOException e) {
            AppLogger.error(e);
            notifyFailure(CardServiceError.TIMEOUT.setErrorMessage(e.getMessage()));
            return null;
        }

        String resp = apiClient.send_T302(cardNumber, token, ticket, cardId,
                userHash, payNumber);

        // A failure to close is only printed; the reply already received is still returned.
        try {
            apiClient.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The reply is wrapped without inspection; onPostExecute judges whether it is valid.
        return new TCOResponse(resp);
    }

    private void handleResponse(TCOResponse res) {
        if (res != null && res.isValid()) {
            try {
                TCOResponseCode code = res.getResponseCode();
                if (code != TCOResponseCode.C0000
                        && code != TCOResponseCode.C0001
                        && code != TCOResponseCode.PE02) {
                    notifyFailure(CardServiceError.FAIL);
                    return;
                }

                String payload = res.getPayload();

                String cardNumber = payload.substring(256, 272);
                String center = payload.substring(274, 276);
                String cardExpire = payload.substring(276, 284);
                String svcCode = payload.substring(284, 292);
                String holder = payload.substring(292, 300).trim();
                String lock = payload.substring(300, 301);
                String sequence = payload.substring(317, 333);
                String protocol = payload.substring(333, 335);
                String finalResp = "1".equals(lock) ? "0000" : "0001";

                if (!CardManager.issueCard(context, cardNumber, center,
                        cardExpire, svcCode, holder, "00000000", lock, sequence, protocol)) {
                    notifyFailure(CardServiceError.FAIL.setErrorMessage("교통카드 발급 실패"));
                    return;
                }

                this.cardRepository = CardManager.getInstance();
                if (this.cardRepository == null) {
                    notifyFailure(CardServiceError.NO_CARD);
                    return;
                }

                String result = center + cardNumber + finalResp;
                notifyBytesSuccess(ByteUtil.HexStringtoBytes(result));
            } catch (Exception e) {
                ErrorReporter.report(e, "SSCCPersoNetworkThread");
                notifyFailure(CardServiceError.UNEXCPETION.setErrorMessage(e.getMessage()));
            }
        } else {
            notifyFailure(CardServiceError.NO_RESPONSE);
        }
    }
}
