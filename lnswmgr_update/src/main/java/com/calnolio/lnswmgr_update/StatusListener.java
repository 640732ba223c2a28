package com.calnolio.lnswmgr_update;

/**
 * Follows a download: the total, then the bytes read or skipped, which add up to it.
 */
public interface StatusListener {

    void started(long total);

    void progress(long bytes);

    void skip(long bytes);

    void finished();
}
