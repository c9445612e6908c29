/*
 * Carries a disable result onto the main thread. The listener is read from the task when run
 * executes, not when the runnable is created.
 */
package com.garmetro.map.manager.tco;

final class DisableResultRunnable implements Runnable {
    final CardDisableTask task;
    final String errorMessage;

    DisableResultRunnable(CardDisableTask task, String errorMessage) {
        this.task = task;
        this.errorMessage = errorMessage;
    }

    @Override
    public final void run() {
        this.task.listener.onDisableFinished(this.errorMessage);
    }
}
