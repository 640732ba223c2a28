package com.calnolio.lnswmgr_update.executor;

import com.calnolio.program.ExternalCommandApprover;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class ProcessExecutor {

    private ProcessExecutor() {
        // utility-class -> no instance
    }

    @NotNull
    public static Process execute(@NotNull ProcessBuilder pb) throws IOException {
        // Start the builder returned by the approval check rather than the one passed in, so only
        // the approved command and parameters run.
        ProcessBuilder approvedPb = ExternalCommandApprover.checkAllowedCommandAndParameters(pb);
        logger.info("Executing external program: " + approvedPb.command());
        return approvedPb.start();
    }

    private static final Logger logger = LogManager.getLogger(ProcessExecutor.class);

}
