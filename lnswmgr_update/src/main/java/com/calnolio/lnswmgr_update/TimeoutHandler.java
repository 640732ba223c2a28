/*
 * Single shared instance handing out a fixed download read timeout of 30,000 ms, that is 30
 * seconds.
 */
package com.calnolio.lnswmgr_update;

/**
 * The timeouts of the downloads.
 */
public final class TimeoutHandler {
    private static final TimeoutHandler INSTANCE = new TimeoutHandler();
    private static final long READ_TIMEOUT_MS = 30_000;

    private TimeoutHandler() {
    }

    public static TimeoutHandler get() {
        return INSTANCE;
    }

    public long readTimeoutInMs() {
        return READ_TIMEOUT_MS;
    }
}
