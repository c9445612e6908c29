/*
 * Sends the protocol records queued in ProtocolStorage to the server, one at a time, in the
 * background. Each pass reads entry 0, opens a fresh CardClient for it and removes the entry only
 * after sendCommand and close both return, so records go out in queue order. The first failure
 * stops the run with false and leaves that record and those after it queued for a later run; an
 * empty queue returns true at once.
 */
package kr.telvimex.hcecard.network.sync;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.SocketTimeoutException;

import kr.telvimex.hcecard.Const.ServerConfig;
import kr.telvimex.hcecard.comm.CardClient;
import kr.telvimex.hcecard.storage.ProtocolStorage;
import kr.telvimex.hcecard.util.ErrorReporter;
import kr.telvimex.tcohce.Util.AppLogger;

public final class ProtocolSendTask extends AsyncTask {

    @Override
    protected Object doInBackground(Object[] arg0) {
        return sendUnreportedProtocols();
    }

    /**
     * 미전송 프로토콜이 대기중인지 확인한다.
     */
    public static boolean hasUnreportedProtocols() {
        // A storage size above zero means at least one record is waiting.
        return ProtocolStorage.saveCardIdentity().size() > 0;
    }

    private static Boolean sendUnreportedProtocols() {
        try {
            if (hasUnreportedProtocols()) {
                ProtocolStorage storage = ProtocolStorage.saveCardIdentity();
                AppLogger.info("There is/are unreported protocols : " + storage.size());
                // The size is read again on each pass because removeEntry(0) shrinks the queue;
                // three records mean three passes, each on entry 0.
                while (storage.size() > 0) {
                    try {
                        String protocol = storage.getEntry(0);
                        AppLogger.info("Try to report protocol (Data : " + protocol + ")");
                        CardClient client = new CardClient(ServerConfig.serverHost, ServerConfig.serverPort,
                                ServerConfig.connectTimeout, ServerConfig.readTimeout);
                        String resp = client.sendCommand(protocol);
                        client.close();
                        // Any reply returned by sendCommand counts as delivered; its content is
                        // only logged.
                        AppLogger.info("Success to report protocol to server (Result : " + resp + ")");
                        // Removal comes after the server call, so a record whose send throws stays
                        // at the head and is tried first next time.
                        storage.removeEntry(0);
                    } catch (SocketTimeoutException e) {
                        AppLogger.warn("Fail to report protocol to server because of timeout error");
                        AppLogger.warn(e);
                        return false;
                    } catch (IOException e) {
                        AppLogger.warn("Unexpected Error to report protocol to server");
                        AppLogger.warn(e);
                        return false;
                    } catch (Exception e) {
                        AppLogger.error("Unexpected Error to report protocol to server");
                        ErrorReporter.report(e, "ProtocolSendThread");
                        return false;
                    }
                }
                return true;
            } else {
                return true;
            }
        } catch (Exception e) {
            ErrorReporter.report(e, "ProtocolSendThread");
            return false;
        }
    }
}
