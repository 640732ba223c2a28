package com.calnolio.lnswmgr_update.progress;

import com.calnolio.lnswmgr_update.StatusListener;

/**
 * Handed in by the caller of an update to follow its steps and downloads.
 */
public interface ProgressAccess {

    StatusListener getDownloadStatusListener();

    void setProgressStep(ProgressStep step);
}
