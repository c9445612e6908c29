/*
 * Base NFC host card emulation service that routes every command APDU through TCOHCE and returns
 * its response. Subclasses get three hooks: processStart when the service is created,
 * processTransportationCard after each finished trade, and processFinish when the reader link is
 * deactivated. The lifecycle methods are final, so a subclass cannot change the order of library
 * calls and hooks.
 */
package kr.telvimex.tcohce.Model;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

import kr.telvimex.hcecard.APDU.APDUError;
import kr.telvimex.hcecard.util.ErrorReporter;
import kr.telvimex.tcohce.Service.TCOHCE;
import kr.telvimex.tcohce.Util.AppLogger;
import kr.telvimex.tcohce.Util.ByteUtil;

public abstract class TCOHostApduService extends HostApduService {
    @Override
    public final void onCreate() {
        super.onCreate();
        AppLogger.info("TCOHostApduService onCreate()");
        processStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.info("TCOHostApduService onDestroy");
    }

    @Override
    public final byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        try {
            // A null message or any failure during processing is caught below and answered with
            // the ERR_6A82 status bytes.
            TCOHCEMessage tcohceMessage = TCOHCE.processCommandApdu(getApplicationContext(), commandApdu);

            // Values are copied into final locals so the thread below captures a fixed snapshot of
            // this message.
            final TCOHCEMessage.APDU_Type type = tcohceMessage.getType();
            final String errorString = tcohceMessage.getErrorString();
            final byte[] sendAPDU = tcohceMessage.getSendAPDU();
            final int rideKind = tcohceMessage.getRideKind();
            final int balance = tcohceMessage.getBalance();
            final int amount = tcohceMessage.getAmount();
            final boolean isTransfer = tcohceMessage.isTransfer();

            switch (type) {
                case Pay_Finished:
                case Pay_Retry_Finished:
                case Pay_Cancle_Finished:
                case Pay_Refund_Finished:
                case Charge_Cancle_Finished:
                case Charge_Finished:
                    // The hook runs on a new thread so the response goes back to the reader
                    // without waiting for it. Started, Read_Balance, Error and Working types fire
                    // no hook.
                    new Thread(() -> {
                        /**
                         * 승,하차 구문 호출
                         */
                        processTransportationCard(type, balance, amount, errorString, rideKind, isTransfer);
                    }).start();
                    break;
            }

            return sendAPDU;
        } catch (Exception e) {
            ErrorReporter.report(e, "TCOHostApduService");
            return ByteUtil.HexStringtoBytes(APDUError.ERR_6A82.getErrorCode());
        }
    }

    @Deprecated
    @Override
    public final void onLowMemory() {
        AppLogger.info("TCOHostApduService onLowMemory()");
    }

    @Override
    public final void onDeactivated(int reason) {
        AppLogger.info("TCOHostApduService onDeactivated() : " + reason);
        // Library cleanup runs before the subclass hook, and stopSelf then ends the service.
        TCOHCE.processFinish(getApplicationContext());
        processFinish();
        stopSelf();
    }

    /**
     * Phone Service 생성시 호출 Override
     */
    public abstract void processStart();

    /**
     * 승/하차 구문 Override
     */
    public abstract void processTransportationCard(TCOHCEMessage.APDU_Type type, int balance, int amount, String errorString, int rideKind, boolean isTransfer);

    /**
     * Phone Service 소멸시 호출 Override
     */
    public abstract void processFinish();
}
