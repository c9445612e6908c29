/*
 * Turns this process's logcat output into logger calls. start builds a LogcatReader with the
 * filter and gives it a listener that parses each line into a LogEntry for the current pid and
 * passes entries with a non-empty message to log, which picks a logger level from the entry level.
 * The reader runs as a task on the shared executor, and a periodic job submits it again once that
 * task has finished. The task field is written both by start and by that periodic job.
 */
package com.bugfender.sdk.internal.logcat;

import android.text.TextUtils;

import com.bugfender.sdk.internal.core.Logger;
import com.bugfender.sdk.internal.core.model.LogLevels.Level;
import com.bugfender.sdk.internal.core.logcat.entry.LogEntry;
import com.bugfender.sdk.internal.core.logcat.exception.LogParseException;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class LogcatCollector implements LogCollector {
    final Logger logger;
    private final String filter;
    final int pid;
    final ScheduledExecutorService executor;
    /**
     * Stays null until start submits the reader; the periodic job reads it only after that first
     * assignment.
     */
    Future<?> task = null;

    public LogcatCollector(String filter, Logger logger, ScheduledExecutorService executor) {
        this.filter = filter;
        this.logger = logger;
        // Read once here and passed to LogEntry.parse for every line.
        this.pid = android.os.Process.myPid();
        this.executor = executor;
    }

    /**
     * Every branch passes 0, "logcat", "Logcat" and the entry's tag and message, so only the
     * logger level differs between cases.
     */
    private void log(LogEntry entry) {
        // Lines tagged "BF/" are skipped
        if (!entry.getTag().startsWith("BF/")) {
            switch(entry.getLevel()) {
                case VERBOSE:
                    this.logger.log(0, "logcat", "Logcat", Level.T, entry.getTag(), entry.getMessage());
                    return;
                case DEBUG:
                    this.logger.log(0, "logcat", "Logcat", Level.D, entry.getTag(), entry.getMessage());
                    return;
                case INFO:
                    this.logger.log(0, "logcat", "Logcat", Level.I, entry.getTag(), entry.getMessage());
                    return;
                case WARNING:
                    this.logger.log(0, "logcat", "Logcat", Level.W, entry.getTag(), entry.getMessage());
                    return;
                case ERROR:
                    this.logger.log(0, "logcat", "Logcat", Level.E, entry.getTag(), entry.getMessage());
                    return;
                case ASSERT:
                    // ASSERT entries get the same logger level as DEBUG ones.
                    this.logger.log(0, "logcat", "Logcat", Level.D, entry.getTag(), entry.getMessage());
                    return;
                case WTF:
                    this.logger.log(0, "logcat", "Logcat", Level.F, entry.getTag(), entry.getMessage());
                default:
            }
        }
    }

    @Override
    public final void start() {
        LogcatReader.LineListener listener = new LogcatReader.LineListener() {
            @Override
            public final void onLine(String line) {
                // Lines that fail to parse are dropped without notice, and TextUtils.isEmpty
                // treats a null message like an empty one, so neither is logged.
                try {
                    LogEntry entry = LogEntry.parse(line, pid);
                    if (!TextUtils.isEmpty(entry.getMessage())) {
                        log(entry);
                    }
                } catch (LogParseException ignored) {
                }

            }
        };
        final LogcatReader reader = new LogcatReader(this.filter);
        reader.setListener(listener);

        // The reader starts at once; the check below first runs one minute later, then five
        // minutes after each check ends.
        this.task = executor.submit(reader);
        // Restart the reader whenever it has stopped
        executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public final void run() {
                if (task.isDone() || task.isCancelled()) {
                    // The same reader object is submitted again, so its run clears the buffer and
                    // starts a new logcat process.
                    task = executor.submit(reader);
                }
            }
        }, 1L, 5L, TimeUnit.MINUTES);
    }
}
