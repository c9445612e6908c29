/*
 * Brings the locally held card balance and counter into line with the server in the background.
 * syncBalance first sends any pending protocol records through BackgroundService when they are
 * ready. It then sends the card's counter string, as bytes, with the T010/T210 request and, on a
 * "0000" reply, overwrites the local balance and counter with the server's values. Every failure
 * ends as false rather than an exception: a missing card, connection errors, error codes and
 * malformed replies alike.
 */
package kr.telvimex.hcecard.network.sync;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.SocketTimeoutException;

import kr.telvimex.hcecard.CardStructure.CardManager;
import kr.telvimex.hcecard.Const.ServerConfig;
import kr.telvimex.hcecard.Service.BackgroundService;
import kr.telvimex.hcecard.comm.CardClient;
import kr.telvimex.hcecard.util.ErrorReporter;
import kr.telvimex.tcohce.Util.AppLogger;
import kr.telvimex.tcohce.Util.ByteUtil;

public final class BalanceUpdateTask extends AsyncTask {

    @Override
    protected Object doInBackground(Object[] arg0) {
        return syncBalance();
    }

    /**
     * Returns true only when the server answered "0000" and forceUpdateBalance ran.
     */
    private static Boolean syncBalance() {
        try {
            CardManager cardManager = CardManager.getInstance();
            if (cardManager == null) return false;

            // 잔액 업데이트 전 프로토콜 처리
            if (BackgroundService.isProtocolSendReady()) {
                // If pending protocols cannot be sent, the sync stops with false and the balance
                // request is never made.
                if (!BackgroundService.sendProtocol()) {
                    return false;
                }
            }

            CardClient client;
            try {
                client = new CardClient(ServerConfig.serverHost, ServerConfig.serverPort,
                        ServerConfig.connectTimeout, ServerConfig.readTimeout);
            } catch (SocketTimeoutException e) {
                AppLogger.warn(e);
                return false;
            } catch (IOException e) {
                AppLogger.error(e);
                return false;
            }

            String dataStr = cardManager.getCounterString();
            // The counter string is hex text, and HexStringtoBytes turns it into the raw bytes the
            // request carries.
            byte[] data = ByteUtil.HexStringtoBytes(dataStr);
            AppLogger.debug("Data Sync Try (BALep : " + cardManager.getBalance() + " / NTep : " + cardManager.getCounter() + ")");
            String resp = client.send_T010_T210(data);
            try {
                client.close();
            } catch (Exception e) {
                ErrorReporter.report(e, "BalanceUpdateThread");
            }
            // The client is already closed here, so a null reply simply ends the sync as a
            // failure.
            if (resp == null) return false;

            try {
                // The response code is at characters 12–15 of the reply. Balance (32–39) and usage
                // number (40–47) are eight hex digits each, parsed base 16, so "00002710" becomes
                // 10000. A value above 7FFFFFFF or a short reply throws, and the catch below turns
                // that into false.
                String respCode = resp.substring(12, 16);
                if (respCode.equals("0000")) {
                    String updateBal = resp.substring(32, 40).trim(); // 잔액 Hex
                    String updateTNo = resp.substring(40, 48).trim(); // 이용번호 Hex

                    int bal = Integer.parseInt(updateBal, 16);
                    int tno = Integer.parseInt(updateTNo, 16);

                    cardManager.forceUpdateBalance(bal, tno);
                    AppLogger.debug("Data Sync Result (BALep : " + Integer.toString(bal) + " / NTep : " + Integer.toString(tno) + ")");
                    return true;
                } else {
                    // On "PE03" the card name is set to "0001" before failing; any other
                    // non-"0000" code just fails.
                    if (respCode.equals("PE03")) {
                        cardManager.setCardName("0001");
                        return false;
                    } else {
                        return false;
                    }
                }
            } catch (Exception e) {
                ErrorReporter.report(e, "BalanceUpdateThread");
                return false;
            }
        } catch (Exception e) {
            ErrorReporter.report(e, "BalanceUpdateThread");
            return false;
        }
    }
}
