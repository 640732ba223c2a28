package com.calnolio.lnswmgr_update;

/**
 * What an update installed.
 */
public record UpdateResult(boolean swmInstalled, boolean jdkInstalled) {
}
