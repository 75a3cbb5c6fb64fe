package com.platform.perf.commons.util.cmdexec;

/**
 * Notified when a watched process runs out of its time limit.
 */
public interface ITimeoutListener {
    /**
     * timeOut is the limit in milliseconds that ran out.
     */
    void fireTimeout(long timeOut);
}
