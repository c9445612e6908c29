/*
 * Issues a new card from data sent by the server. The constructor asks the base task only for a
 * network, not for an existing card, and substitutes four zero bytes when no init data is given.
 * fetchResult sends the card id, device and init data and accepts response codes C0000, C0001 and
 * PE02. It slices the payload at fixed character positions into card fields and hands them to
 * CardManager.issueCard. It then checks that a CardManager instance exists before returning a
 * short summary string.
 */
package kr.telvimex.hcecard.network.session;

import kr.telvimex.hcecard.CardStructure.CardManager;
import kr.telvimex.hcecard.Const.TCOResponseCode;
import kr.telvimex.hcecard.Exception.CardServiceException;
import kr.telvimex.hcecard.comm.CardClient;
import kr.telvimex.hcecard.request.CardRequestTask;
import kr.telvimex.hcecard.request.TCOResponse;
import kr.telvimex.tcohce.Model.CallbackEvent;
import kr.telvimex.tcohce.Model.CardServiceError;

/**
 * 카드 발급
 */
public final class PersoTask extends CardRequestTask {
    private byte[] cid, device, initData;

    public PersoTask(byte[] cid, byte[] device, byte[] initData, CallbackEvent callback) {
        super(CallbackEvent.MESSAGE_TYPE.PERSO, callback);
        this.cid = cid;
        this.device = device;
        this.initData = (initData == null) ? new byte[4] : initData;

        withNetworkRequired(true);
    }

    @Override
    public final String fetchResult(CardManager cardManager, CardClient client) throws Exception {
        String header = client.send_a23_a21(this.cid, this.device, this.initData);
        TCOResponse response = new TCOResponse(header);

        if (!response.isValid()) {
            throw new CardServiceException(CardServiceError.UNEXCPETION.setErrorMessage("Null returned"));
        }

        TCOResponseCode responseCode = response.getResponseCode();
        // PE02 is accepted alongside the two success codes, so a card is also issued from a PE02
        // payload.
        if ((responseCode != TCOResponseCode.C0000) && (responseCode != TCOResponseCode.C0001) && (responseCode != TCOResponseCode.PE02)) {
            throw new CardServiceException(CardServiceError.FAIL.setErrorMessage(response.getResponseCode().getInfo()));
        }

        String payload = response.getPayload();
        // Payload offsets: card id 256–271, center 274–275, secret 276–283, session key 284–291,
        // holder 292–299 trimmed of spaces, lock 300, sequence 317–332, hex counter 333–340 and
        // protocol 341–342. Characters before 256, at 272–273 and at 301–316 are not read.
        String cardId = payload.substring(256, 272);
        String center = payload.substring(274, 276);
        String secret = payload.substring(276, 284);
        String sessionKey = payload.substring(284, 292);
        String holder = payload.substring(292, 300).trim();
        String lock = payload.substring(300, 301);
        String sequence = payload.substring(317, 333);
        String counterHex = payload.substring(333, 341);
        String protocol = payload.substring(341, 343);
        // Lock "1" maps to state "0000" and any other value to "0001".
        String cardState = lock.equals("1") ? "0000" : "0001";

        boolean cardIssued = CardManager.issueCard(this.context, cardId, center, secret, sessionKey, holder, counterHex, lock, sequence, protocol);

        if (!cardIssued) {
            throw new CardServiceException(CardServiceError.FAIL.setErrorMessage("교통카드 발급 실패"));
        }

        // A true result from issueCard is not taken as proof on its own: if no singleton exists
        // afterwards, the task fails with NO_CARD.
        if (CardManager.getInstance() == null) {
            throw new CardServiceException(CardServiceError.NO_CARD);
        }

        // The result is 2 + 16 + 4 = 22 characters: center, card id, then state.
        return (center + cardId + cardState);
    }
}
