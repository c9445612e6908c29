/*
 * Runs logcat as a child process and hands each output line to a listener. run first clears the
 * log buffer with logcat -c and waits for that to finish, then starts logcat in brief format with
 * the filter appended and reads lines until the output ends. Its finally block closes the reader,
 * destroys the process and sets both fields back to null, so the same instance can run again.
 */
package com.bugfender.sdk.internal.logcat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public final class LogcatReader implements Cloneable, Runnable {
    private static final String TAG = "Logcat";
    private final String filter;
    private volatile boolean running = true;
    private Process process;
    private BufferedReader reader;
    private LineListener listener;

    public LogcatReader(String filter) {
        this.filter = filter;
    }

    private void dispatch(String line) {
        // Copied to a local so the null check and the call use the same listener even if
        // setListener runs meanwhile.
        LogcatReader.LineListener listener = this.listener;
        if (listener != null) {
            listener.onLine(line);
        }

    }

    private void readLines() {
        BufferedReader reader = this.getReader();
        if (reader != null) {
            try {
                String line = reader.readLine();

                // Ends when the process output closes or running becomes false; an IOException
                // also ends the loop without notice.
                while(line != null && this.running) {
                    this.dispatch(line);
                    line = reader.readLine();
                }
            } catch (IOException ignored) {
            }

        }
    }

    private BufferedReader getReader() {
        // Built lazily, only once a process exists, and then kept until the run ends.
        if (this.reader == null && this.process != null) {
            this.reader = new BufferedReader(new InputStreamReader(this.process.getInputStream()));
        }

        return this.reader;
    }

    public final LineListener getListener() {
        return this.listener;
    }

    public final void setListener(LogcatReader.LineListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        // If exec or waitFor throws, process stays null, readLines gets no reader, and run goes
        // straight to cleanup.
        try {
            Runtime runtime = Runtime.getRuntime();
            // Clear the existing log buffer before starting to follow it
            Process clearProcess = runtime.exec("logcat -c");
            clearProcess.waitFor();
            this.process = runtime.exec("logcat -v brief " + this.filter);
        } catch (IOException | InterruptedException ignored) {
        }

        try {
            this.readLines();
        } finally {
            if (this.reader != null) {
                try {
                    this.reader.close();
                } catch (IOException ignored) {
                }
                // Cleared so getReader wraps the next run's process instead of this closed stream.
                this.reader = null;
            }
            if (this.process != null) {
                this.process.destroy();
                this.process = null;
            }
        }
    }

    public interface LineListener {
        void onLine(String line);
    }
}
