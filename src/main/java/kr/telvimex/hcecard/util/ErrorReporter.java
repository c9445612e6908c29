package kr.telvimex.hcecard.util;

import android.util.Log;

import kr.telvimex.tcohce.Service.TCOHCE;
import kr.telvimex.tcohce.Util.AppLogger;

/**
 * 예외 정보를 기록하고 전송하기 위한 유틸리티 클래스
 */
public final class ErrorReporter {

    /**
     * 주어진 예외 정보를 로깅하고 에러 리포팅처리를 한다.
     *
     * @param e 예외 정보
     * @param message 예외 상황을 기술한 메시지
     */
    public static void report(Exception e, String message) {
        AppLogger.error(e, message);
        // Sent with no extra error log.
        sendReport(null, buildReport(e, message));
    }

    /**
     * 예외 리포트를 통합한다.
     *
     * @param e 예외 정보
     * @param message 예외 상황을 기술한 메시지
     * @return 통합한 예외 리포트
     */
    private static String buildReport(Exception e, String message) {
        StringBuilder s = new StringBuilder();
        s.append(message).append("\n");
        s.append("[Module Version]\n").append(TCOHCE.getModuleBuildName());
        try {
            // Index 4 depends on the call depth below report. Reaching buildReport another way, or
            // adding a wrapper, records a different frame. A failure here only drops the caller
            // section.
            final StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[4];
            if (stackTraceElement != null) {
                s.append("\n[Class Name]\n").append(stackTraceElement.getFileName()).append("::").append(stackTraceElement.getLineNumber());
                s.append("\n[Method Name]\n").append(stackTraceElement.getMethodName());
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        // The stack trace of e itself is appended here, including its causes.
        s.append("\n[Exception Msg]\n").append(e.toString()).append("\n[Stacktrace]\n").append(Log.getStackTraceString(e));
        return s.toString();
    }

    /**
     * 주어진 보고서를 전송한다.
     *
     * @param errorLog 보고서와 함께 전달할 부가 정보 (없으면 null)
     * @param message 보고서 내용
     */
    public static void sendReport(final String errorLog, final String message) {
        AppLogger.issueReport(errorLog, message);
    }
}
