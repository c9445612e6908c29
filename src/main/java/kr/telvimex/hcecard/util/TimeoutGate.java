package kr.telvimex.hcecard.util;

import android.os.SystemClock;

/**
 * 호출될 때마다 일정 시간 대기한 뒤, 첫 호출 시점부터 주어진 시간이 지나지 않았는지 알려준다.
 */
public final class TimeoutGate {
    private long startTime = -1;
    private int pollDelay = 50;
    private long timeoutMillis = 0;

    /**
     * @param timeoutMillis 타임아웃 시간(밀리초)
     */
    public TimeoutGate(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * @return 타임아웃 시간이 되지 않은 상황에서는 true, 그렇지 않으면 false
     */
    public final Boolean checkWindow() {
        // Every call sleeps 50 ms before checking.
        SystemClock.sleep(pollDelay);
        // The first call starts the clock and always returns true. With 1000 ms, roughly 20 calls
        // pass. Wall-clock time is used.
        if (startTime == -1) {
            startTime = System.currentTimeMillis();
            return true;
        }
        return (startTime + timeoutMillis > System.currentTimeMillis());
    }
}
