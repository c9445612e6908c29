package kr.telvimex.hcecard.APDU;

import android.content.Context;

import kr.telvimex.hcecard.CardStructure.CardManager;
import kr.telvimex.hcecard.CardStructure.Common.CardIdCenter;
import kr.telvimex.hcecard.CardStructure.Common.contract.MessageProvider;
import kr.telvimex.hcecard.CardStructure.defaults.TransitCardApduHandler;
import kr.telvimex.hcecard.CardStructure.hanpay.PaymentHandler;
import kr.telvimex.tcohce.Model.TCOHCEMessage;
import kr.telvimex.tcohce.Util.ByteUtil;

/**
 * 외부 요청 APDU 커맨드를 핸들링하기 위한 클래스,
 * 현재 카드 종류에 맞는 핸들러로 데이터를 전달하고 응답을 반환한다.
 */

public class ApduDispatcher {
    private final Context context;

    public ApduDispatcher(final Context context) {
        this.context = context;
    }

    /**
     * 외부기기로 부터 전달받은 데이터를 현재 카드 종류의 핸들러로 처리하여 응답 Command 로 변환한다.
     * @param apdu 외부로 부터 전달받은 APDU 데이터
     * @return APDU 응답 Command
     */
    public TCOHCEMessage dispatch(byte[] apdu) {

        // A missing CardManager is treated like an unknown card.
        CardManager cm = CardManager.getInstance();
        CardIdCenter tag = cm != null ? cm.centerType : CardIdCenter.Unknown;

        MessageProvider h;
        // A new handler is built for every command from the raw APDU, so no handler state carries
        // over between commands.
        switch (tag)
        {
            case HanPay:
                h = new PaymentHandler(context, apdu);
                break;
            case Korail:
                h = new TransitCardApduHandler(context, apdu);
                break;
            default:
                // NO CARD ID
                return new TCOHCEMessage(TCOHCEMessage.APDU_Type.Error, ByteUtil.HexStringtoBytes(APDUError.ERR_6A82.getErrorCode()));
        }

        return h.toMessage();
    }

}
