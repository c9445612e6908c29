package kr.telvimex.hcecard.Service.jobs;

import android.content.Context;

import com.evernote.android.job.Job;

import kr.telvimex.hcecard.CardStructure.CardManager;
import kr.telvimex.hcecard.Service.BackgroundService;
import kr.telvimex.hcecard.Service.Services.ForegroundService;
import kr.telvimex.tcohce.Util.AppLogger;
import kr.telvimex.tcohce.Util.PowerSaverHelper;

/**
 * Runs the post-payment work once. Every failure path returns RESCHEDULE, so the job library
 * retries the whole run later.
 */
public final class AfterPayJobRunner {
    /**
     * 결제 이후에 수행할 백그라운드 Job입니다
     * 결제 상태 보고 및 데이터 동기화가 진행됩니다
     * @param context 컨텍스트
     * @return Job 수행 결과
     */
    public static Job.Result runAfterPayJob(Context context) {
        try {
            // 절전 모드가 활성화된 경우 포그라운드 서비스를 요청합니다
            if (PowerSaverHelper.getPowerSaveState(context) == PowerSaverHelper.PowerSaveState.ON) {
                ForegroundService.requestForeground(context);
            }

            // 카드가 없으면 재시도합니다
            CardManager card = CardManager.getInstance();
            if (card == null)
                return Job.Result.RESCHEDULE;

            // 1. 전송되지 못한 항목이 없도록 합니다
            if(BackgroundService.isProtocolSendReady()) {
                if(!BackgroundService.sendProtocol()) {
                    AppLogger.error("Fail to report unsent protocols retry...");
                    return Job.Result.RESCHEDULE;
                }

                // 2. 데이터 상태를 동기화 합니다
                if (!BackgroundService.syncData()) {
                    AppLogger.error("Fail to sync card data retry...");
                    return Job.Result.RESCHEDULE;
                }
            }
            // 3. 세션 키를 최신 상태로 유지합니다
            if(BackgroundService.isCardReady()){
                if(!BackgroundService.updateSes(context)) {
                    AppLogger.debug("Fail to update Session keys");
                    return Job.Result.RESCHEDULE;
                }
            }

            // 4. 모두 완료되었으니 종료합니다.
            return Job.Result.SUCCESS;
        } catch (Exception ex) {
            AppLogger.error(ex, "AfterPayJobWorker got an error");
            return Job.Result.RESCHEDULE;
        } finally {
            // Stop is requested on every exit, including when the foreground service was never
            // requested.
            ForegroundService.requestStop(context);
        }
    }
}
