/*
 * Deletes the locally stored card through the CardRequestTask flow, configured with the unsent
 * check and the card requirement. fetchResult ignores both arguments, calls the static
 * CardManager.deleteCard, turns a false return into a FAIL exception and returns an empty string
 * on success.
 */
package kr.telvimex.hcecard.network.web;

import kr.telvimex.hcecard.CardStructure.CardManager;
import kr.telvimex.hcecard.Exception.CardServiceException;
import kr.telvimex.hcecard.comm.CardClient;
import kr.telvimex.hcecard.request.CardRequestTask;
import kr.telvimex.tcohce.Model.CallbackEvent;
import kr.telvimex.tcohce.Model.CardServiceError;

public final class WebCardDisable extends CardRequestTask {

    public WebCardDisable(CallbackEvent callbackListener) {
        super(CallbackEvent.MESSAGE_TYPE.WEB_CARD_DISABLE, callbackListener);
        withUnsentCheck(true);
        withCardRequired(true);
    }

    @Override
    public String fetchResult(CardManager cardManager, CardClient client) throws Exception {
        if (!CardManager.deleteCard()) {
            throw new CardServiceException(CardServiceError.FAIL);
        }
        return "";
    }
}
