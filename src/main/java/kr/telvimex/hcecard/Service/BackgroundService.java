/*
 * Runs protocol sending, session key updating and balance syncing as AsyncTasks on the shared
 * thread pool, then waits on get() for each Boolean result, so every such call blocks its caller,
 * including the UI thread, until the task ends. The runner methods are static synchronized on the
 * class, so only one of them runs at a time. Any exception, including interruption or a failure
 * inside the task, is reported through ErrorReporter and turns into false. The is* methods are
 * unsynchronized checks that start no task.
 */
package kr.telvimex.hcecard.Service;

import android.content.Context;
import android.os.AsyncTask;

import kr.telvimex.hcecard.CardStructure.CardManager;
import kr.telvimex.hcecard.network.session.SessionKeyUpdateTask;
import kr.telvimex.hcecard.network.sync.BalanceUpdateTask;
import kr.telvimex.hcecard.network.sync.ProtocolSendTask;
import kr.telvimex.hcecard.util.ErrorReporter;

/**
 * 관리 서비스의 주요 기능 분리 및 위임
 *
 */
public final class BackgroundService
{
    // 프로토콜 전송
    public static synchronized boolean sendProtocol()
    {
        try {
            AsyncTask<Boolean, Void, Boolean> task = new ProtocolSendTask();
            task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
            return task.get();
        } catch (Exception error) {
            ErrorReporter.report( error, "BackgroundService.protocolSend()" );
        }

        return false;
    }

    public static boolean isProtocolSendReady()
    {
        return ProtocolSendTask.hasUnreportedProtocols();
    }



    // 키 갱신
    public static synchronized boolean updateSes(Context context)
    {
        // Passes -1 as the id; re-entering the class lock already held here is allowed.
        return updateSesWithId(context, -1);
    }

    public static synchronized boolean updateSesWithId(Context context, int id)
    {
        try {
            AsyncTask<Void, Void, Boolean> task = new SessionKeyUpdateTask(context, id);
            task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
            return task.get();
        } catch (Exception error) {
            ErrorReporter.report( error, "BackgroundService.SESUpdate()" );
        }

        return false;
    }

    public static boolean isCardReady()
    {
        CardManager cardManager = CardManager.getInstance();

        // A null CardManager short-circuits to false before isUpdateNeeded runs.
        return cardManager != null && SessionKeyUpdateTask.isUpdateNeeded(cardManager);
    }



    // 데이터 동기화
    public static synchronized boolean syncData()
    {
        try {
            AsyncTask<Boolean, Void, Boolean> task = new BalanceUpdateTask();
            task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
            return task.get();
        } catch (Exception error) {
            ErrorReporter.report( error, "BackgroundService.dataSync()" );
        }

        return false;
    }

}
