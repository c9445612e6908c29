/*
 * Saves card state on the server. The constructor enforces or pads the fixed field widths and asks
 * the base task for a card and a network. fetchResult first checks the supplied card number
 * against the registered card, then sends T007 and requires a valid reply with code C0000. Any
 * mismatch or bad reply is thrown as a CardServiceException.
 */
package kr.telvimex.hcecard.network.session;

import kr.telvimex.hcecard.CardStructure.CardManager;
import kr.telvimex.hcecard.Const.TCOResponseCode;
import kr.telvimex.hcecard.Exception.CardServiceException;
import kr.telvimex.hcecard.comm.CardClient;
import kr.telvimex.hcecard.request.CardRequestTask;
import kr.telvimex.hcecard.request.TCOResponse;
import kr.telvimex.hcecard.util.StringUtils;
import kr.telvimex.tcohce.Model.CallbackEvent;
import kr.telvimex.tcohce.Model.CardServiceError;

/**
 * 카드 상태 정보를 서버에 저장
 */
public final class StateSaveTask extends CardRequestTask {
    private String cardNumber, secret, sessionKey, ntyId;

    public StateSaveTask(String cardNumber, String secret, String sessionKey, String ntyId, CallbackEvent callback) {
        super(CallbackEvent.MESSAGE_TYPE.STATE_SAVE, callback);
        // These are fixed-width fields. The card number must be 16 characters and the secret 256.
        // The session key and ntyId are space-padded on the right to 128 and 16.
        this.cardNumber = StringUtils.requireLength(cardNumber, 16);
        this.secret = StringUtils.requireLength(secret, 256);
        this.sessionKey = StringUtils.padRight(sessionKey, 128, ' ');
        this.ntyId = StringUtils.padRight(ntyId, 16, ' ');
        withCardRequired(true);
        withNetworkRequired(true);
    }

    @Override
    public final String fetchResult(CardManager cardManager, CardClient client) throws Exception {
        // The supplied number is compared with the value returned by getCounterString, and a
        // mismatch fails before anything is sent to the server.
        String registeredCardNumber = cardManager.getCounterString();
        if (!registeredCardNumber.equals(this.cardNumber)) {
            throw new CardServiceException(CardServiceError.FAIL.setErrorMessage("Card number is not match with registered card"));
        }
        String header = client.send_T007(this.cardNumber, this.secret, this.sessionKey, this.ntyId);
        TCOResponse response = new TCOResponse(header);

        if (!response.isValid()) {
            throw new CardServiceException(CardServiceError.UNEXCPETION.setErrorMessage("Invalid response received"));
        }
        if (response.getResponseCode() != TCOResponseCode.C0000) {
            throw new CardServiceException(CardServiceError.FAIL.setErrorMessage(response.getResponseCode().getInfo()));
        }
        // A successful save carries no data, so the result is an empty string.
        return "";
    }

}
