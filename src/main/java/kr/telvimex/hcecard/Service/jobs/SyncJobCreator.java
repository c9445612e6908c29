/*
 * Maps job tags to jobs for the android-job JobManager: only SyncCardDataJob.TAG creates a job,
 * and any other tag yields null.
 */
package kr.telvimex.hcecard.Service.jobs;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

/**
 * Job 생성 클래스
 */
public final class SyncJobCreator implements JobCreator {
    @Override
    public final Job create(String tag) {
        switch (tag) {
            case SyncCardDataJob.TAG:
                return new SyncCardDataJob();
            default:
                return null;
        }
    }
}
