package com.calnolio.lnswmgr_update;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Drives the service that installs updates with admin rights.
 */
public interface UpdateServiceHandler {

    void startUpdateService() throws ServiceUpdateException, InterruptedException;

    void startUpdateService(List<String> additionalArguments) throws ServiceUpdateException, InterruptedException;

    @NotNull ServiceStatus getUpdateServiceStatus() throws ServiceUpdateException, InterruptedException;

    /**
     * Returns once the service has stopped.
     */
    void waitForUpdateService() throws ServiceUpdateException, InterruptedException;
}
