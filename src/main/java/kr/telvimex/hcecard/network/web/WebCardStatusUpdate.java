/*
 * Asks the server for a card's status by cid and idEp and reissues the local card from the reply.
 * fetchResult sends the T009 request through the client it is given and maps C0001 to
 * CARD_DISABLED and any other non-C0000 code to FAIL. It then reads fixed-width fields, including
 * the server's counter, and passes them to CardManager.issueCard.
 */
package kr.telvimex.hcecard.network.web;

import kr.telvimex.hcecard.CardStructure.CardManager;
import kr.telvimex.hcecard.Const.TCOResponseCode;
import kr.telvimex.hcecard.Exception.CardServiceException;
import kr.telvimex.hcecard.comm.CardClient;
import kr.telvimex.hcecard.request.CardRequestTask;
import kr.telvimex.hcecard.request.TCOResponse;
import kr.telvimex.tcohce.Model.CallbackEvent;
import kr.telvimex.tcohce.Model.CardServiceError;

public final class WebCardStatusUpdate extends CardRequestTask {

    private byte[] cid, idEp;

    public WebCardStatusUpdate(byte[] cid, byte[] idEp, CallbackEvent callbackListener) {
        super(CallbackEvent.MESSAGE_TYPE.WEB_CARD_STATUS_UPDATE, callbackListener);
        this.cid = cid;
        this.idEp = idEp;
        withNetworkRequired(true);
    }

    @Override
    public String fetchResult(CardManager cardManager, CardClient client) throws Exception {
        String resp = client.send_T009_SecCard(cid, idEp);
        TCOResponse res = new TCOResponse(resp);
        // An invalid reply is raised as UNEXCPETION with the message "Null returned".
        if (!res.isValid()) {
            throw new CardServiceException(CardServiceError.UNEXCPETION.setErrorMessage("Null returned"));
        }

        TCOResponseCode code = res.getResponseCode();
        if (code == TCOResponseCode.C0001) {
            throw new CardServiceException(CardServiceError.CARD_DISABLED);
        } else if (code != TCOResponseCode.C0000) {
            throw new CardServiceException(CardServiceError.FAIL.setErrorMessage(code.getInfo()));
        }

        String payload = res.getPayload();
        // After the lock flag the offsets differ from PersoNetworkTask: sequence is 301–316,
        // counter hex 317–324 and protocol 325–326. The payload therefore needs at least 327
        // characters, or substring throws.
        String cardNumber = payload.substring(256, 272);
        String center = payload.substring(274, 276);
        String cardExpire = payload.substring(276, 284);
        String svcCode = payload.substring(284, 292);
        String holder = payload.substring(292, 300).trim();
        String lock = payload.substring(300, 301);
        String sequence = payload.substring(301, 317);
        String counterHex = payload.substring(317, 325);
        String protocol = payload.substring(325, 327);
        // A lock flag of "1" gives "0000"; any other value gives "0001".
        String finalResp = "1".equals(lock) ? "0000" : "0001";

        if (!CardManager.issueCard(context, cardNumber, center,
                cardExpire, svcCode, holder, counterHex, lock, sequence, protocol)) {
            throw new CardServiceException(CardServiceError.FAIL);
        }
        // Card number (16) + center (2) + final code (4), for example "1234567890123456" + "01" +
        // "0000". Unlike PersoNetworkTask, the card number comes first and the value is returned
        // as a string.
        return cardNumber + center + finalResp;
    }
}
