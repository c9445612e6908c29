package com.garmetro.map.manager.tco;

import com.garmetro.map.activity.CKMapApplication;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import kr.telvimex.hcecard.CardStructure.CardManager;
import kr.telvimex.tcohce.Model.CallbackEvent;
import kr.telvimex.tcohce.Model.CardServiceError;
import kr.telvimex.tcohce.Service.CardService;
import kr.telvimex.tcohce.Util.ByteUtil;

/**
 * Issues (personalises) the emulated card for the server card cid through the card module: the
 * card server answers the card number, center and state, and the module writes the card files.
 */
public class TcoPersoTask extends BaseCardManager {

    public interface PersoCallback {
        void onPersoSuccess(String no, String pub, String biz, int amount, String cid);

        void onPersoFailed(String errorCode, String errorMessage);
    }

    public void start(final String cid, final PersoCallback callback) {
        try {
            byte[] request = new byte[128];
            byte[] cidBytes = cid.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(cidBytes, 0, request, 0, Math.min(cidBytes.length, request.length));
            byte[] device = new byte[8];
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(cidBytes);
            System.arraycopy(digest, 0, device, 0, device.length);
            CardService.requestPerso(CKMapApplication.getContext(), request, device, null, new CallbackEvent() {
                @Override
                public void callbackMethod(MESSAGE_TYPE msgType, boolean isSuccess, byte[] result, CardServiceError error) {
                    if (isSuccess && result != null) {
                        // center (1 byte) + card number (8 bytes) + state (2 bytes)
                        String data = ByteUtil.BytesToHexString(result);
                        String biz = data.substring(0, 2);
                        String no = data.substring(2, 18);
                        String pub = data.substring(18, 22);
                        CardManager card = CardManager.getInstance();
                        callback.onPersoSuccess(no, pub, biz, card == null ? 0 : card.getBalance(), cid);
                    } else {
                        callback.onPersoFailed("CP-" + (error == null ? CardServiceError.FAIL.getErrorCode() : error.getErrorCode()),
                                error == null || error.getErrorMessage() == null ? "开卡失败，请重试" : error.getErrorMessage());
                    }
                }
            });
        } catch (Exception e) {
            callback.onPersoFailed(getErrorCode(e), getErrorMessage(e));
        }
    }
}
