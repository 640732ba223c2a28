package com.calnolio.lnswmgr_update.progress;

/**
 * The steps of an update, in the order they are reported.
 */
public enum ProgressStep {
    CHECK_JDK, CHECK_SWM, DOWNLOAD_JDK, DOWNLOAD_SWM, INSTALL_JDK_AND_SWM, INSTALL_JDK, INSTALL_SWM
}
