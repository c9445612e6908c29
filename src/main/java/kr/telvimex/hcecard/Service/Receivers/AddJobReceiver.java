/*
 * Registers the sync job creator with the job library when the library asks for creators, and
 * sends the library's log events through the app logger instead of logcat.
 */
package kr.telvimex.hcecard.Service.Receivers;

import android.content.Context;

import com.evernote.android.job.JobConfig;
import com.evernote.android.job.JobCreator;
import com.evernote.android.job.JobManager;

import kr.telvimex.hcecard.Service.jobs.SyncJobCreator;
import kr.telvimex.tcohce.Util.AppLogger;

public final class AddJobReceiver extends JobCreator.AddJobCreatorReceiver {

    /**
     * Used as the library's logger: events with no throwable go to debug, and events with a
     * throwable go to error with it attached, each formatted as "Android Job [id][tag] text".
     */
    private static void logJobEvent(int jobid, String tag, String text, Throwable ex) {
        if (ex == null) {
            AppLogger.d("Android Job [%d][%s] %s", jobid, tag, text);
        } else {
            AppLogger.e(ex, "Android Job [%d][%s] %s", jobid, tag, text);
        }
    }

    @Override
    public final void addJobCreator(Context context, JobManager jobManager) {
        jobManager.addJobCreator(new SyncJobCreator());
        // With logcat output off, job library messages appear only through the logger added on the
        // next line.
        JobConfig.setLogcatEnabled(false);
        JobConfig.addLogger(AddJobReceiver::logJobEvent);
    }
}
