package com.eldenia.voicerecorder.utils;

import java.util.TimerTask;

/**
 * A timer task that remembers it was cancelled, so work it already posted elsewhere can check.
 */
public abstract class CancellableTimerTask extends TimerTask {
    private volatile boolean cancelled;

    @Override
    public boolean cancel() {
        // Set before super.cancel, so the flag is true even when the task already ran and cancel
        // returns false.
        cancelled = true;
        return super.cancel();
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
