/*
 * Periodic background job that keeps the stored card in step with the server, or removes it. Each
 * run first requests the foreground service when power saving is on, and the finally block
 * requests its stop on every exit path. If no card is loaded or its name differs from "0000", the
 * card is deleted and the periodic schedule is cancelled. On a rooted device it shows a
 * notification, reports the card's counter string and deletes the card. Otherwise it sends unsent
 * protocols, syncs data and refreshes session keys in that order, and any failed step returns
 * RESCHEDULE.
 */
package kr.telvimex.hcecard.Service.jobs;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;

import kr.telvimex.hcecard.CardStructure.CardManager;
import kr.telvimex.hcecard.Const.NotificationKeys;
import kr.telvimex.hcecard.Service.BackgroundService;
import kr.telvimex.hcecard.Service.Services.ForegroundService;
import kr.telvimex.hcecard.util.Notifier;
import kr.telvimex.hcecard.util.RootDetector;
import kr.telvimex.tcohce.Util.AppLogger;
import kr.telvimex.tcohce.Util.PowerSaverHelper;

/**
 * 주기적으로 카드 데이터를 동기화하는 백그라운드 Job입니다
 */
public final class SyncCardDataJob extends Job {

    /**
     * The same tag is used by scheduleSync, cancelSync and SyncJobCreator's switch, so all three
     * must agree for a scheduled request to be turned back into this job.
     */
    static public final String TAG = "job_sync_card_data";

    @Override
    public final Job.Result onRunJob(Job.Params params) {
        Context context = getContext();
        try {
            if(PowerSaverHelper.getPowerSaveState(context) == PowerSaverHelper.PowerSaveState.ON) {
                ForegroundService.requestForeground(context);
            }

            CardManager card = CardManager.getInstance();

            // The null check runs first, so getCardName is never called on a null card. Returning
            // SUCCESS rather than RESCHEDULE matters because cancelSync has already removed the
            // periodic request.
            if (card == null || !card.getCardName().equals("0000")) {
                // 사용할 수 있는 카드가 없으면 카드를 삭제하고 주기적인 동기화를 중지합니다
                CardManager.deleteCard();
                cancelSync();
                return Result.SUCCESS;
            } else {
                // Errors from root detection or from building the notification are only logged as
                // warnings, and the run goes on to the sync steps.
                try {
                    // 루팅된 기기이면 알림을 띄우고 카드를 삭제합니다
                    if (RootDetector.isDeviceRooted(context)) {
                        // Notification channels exist only from API 26, so on older versions the
                        // notification is shown without creating a channel.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Notifier.createChannel(
                                    context, NotificationKeys.secureAlertId, NotificationKeys.secureAlertTitle, NotificationManager.IMPORTANCE_HIGH
                            );
                        }

                        Notifier notifier = new Notifier(
                                context, NotificationKeys.batterySaveAlertId
                        );

                        notifier.setTitle(
                                context.getString(com.garmetro.map.R.string.Notification_Rooting_Title)
                        );

                        notifier.setText(
                                context.getString(com.garmetro.map.R.string.Notification_Rooting_Message)
                        );

                        notifier.setBigText(
                                context.getString(com.garmetro.map.R.string.Notification_Rooting_LargeMessage)
                        );

                        notifier.showNew();
                        // The counter string is read for the report before deleteCard runs.
                        AppLogger.issueReport("ROOTING DEVICE FOUND", "CARD NUMBER : " + card.getCounterString());

                        CardManager.deleteCard();
                        // Unlike the no-card branch, this one returns without calling cancelSync.
                        return Result.SUCCESS;
                    }
                } catch (Exception ex) {
                    AppLogger.warn(ex);
                }

                // 전송되지 못한 항목이 남아있지 않도록 합니다
                if (BackgroundService.isProtocolSendReady()) {
                    // Unsent protocols go out before syncData, so a send failure stops the run
                    // before any data sync.
                    if (!BackgroundService.sendProtocol()) {
                        return Result.RESCHEDULE;
                    }
                }

                // 1. 데이터 상태를 동기화 합니다
                if (!BackgroundService.syncData()) {
                    return Result.RESCHEDULE;
                }

                // 2. 세션 키를 업데이트 합니다
                if(BackgroundService.isCardReady()){
                    // The session update is skipped when isCardReady is false, and the run still
                    // ends in SUCCESS.
                    if(!BackgroundService.updateSes(context)) {
                        return Result.RESCHEDULE;
                    }
                }

                return Result.SUCCESS;
            }
        } catch (Exception ex) {
            // Anything thrown outside the inner try, including from the sync calls, becomes
            // RESCHEDULE.
            AppLogger.error(ex, "SyncCardDataWorker got an error");
            return Result.RESCHEDULE;
        } finally {
            ForegroundService.requestStop(context);
        }
    }

    static private int jobId = -1;

    /**
     * 주기적인 데이터 상태 동기화를 진행합니다
     */
    static public void scheduleSync() {
        // Periodic at the library's minimum interval and flex, and only with a connected network.
        // setUpdateCurrent(true) replaces an existing request with this tag, so repeated calls
        // keep one schedule.
        jobId = (new JobRequest.Builder(TAG))
            .setPeriodic(JobRequest.MIN_INTERVAL, JobRequest.MIN_FLEX)
            .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
            .setUpdateCurrent(true)
            .build()
          .schedule();
    }

    /**
     * 데이터 상태 동기화를 중지합니다
     */
    static public void cancelSync() {
        // Removes every request carrying this tag, not just the one whose id is kept in jobId.
        JobManager.instance().cancelAllForTag(TAG);
    }

}
