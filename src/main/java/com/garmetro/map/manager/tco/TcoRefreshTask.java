package com.garmetro.map.manager.tco;

import com.garmetro.map.activity.CKMapApplication;

import kr.telvimex.hcecard.CardStructure.CardManager;
import kr.telvimex.tcohce.Model.CallbackEvent;
import kr.telvimex.tcohce.Model.CardServiceError;
import kr.telvimex.tcohce.Service.CardService;
import kr.telvimex.tcohce.Util.ByteUtil;

/**
 * Reads the card's balance from the card server (the module stores it on the card) and answers it.
 */
public class TcoRefreshTask extends BaseCardManager {

    public interface RefreshCallback {
        void onRefreshSuccess(int balance);

        void onRefreshFailed(CardServiceError error);
    }

    public void start(String cid, String number, String flag, final RefreshCallback callback) {
        CardManager card = CardManager.getInstance();
        if (card == null || number == null || !number.equalsIgnoreCase(card.getCounterString())) {
            callback.onRefreshFailed(CardServiceError.NO_CARD);
            return;
        }
        try {
            CardService.getBalance(CKMapApplication.getContext(), ByteUtil.HexStringtoBytes(number), new CallbackEvent() {
                @Override
                public void callbackMethod(MESSAGE_TYPE msgType, boolean isSuccess, byte[] result, CardServiceError error) {
                    if (isSuccess && result != null) {
                        callback.onRefreshSuccess(ByteUtil.ByteArrayToInt(result));
                    } else {
                        callback.onRefreshFailed(error == null ? CardServiceError.FAIL : error);
                    }
                }
            });
        } catch (Exception e) {
            callback.onRefreshFailed(CardServiceError.UNEXCPETION.setErrorMessage(e.getMessage()));
        }
    }
}
