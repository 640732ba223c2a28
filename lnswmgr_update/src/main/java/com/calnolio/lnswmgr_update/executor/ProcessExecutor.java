/*
 * Starts an external process only after its builder passes through ExternalCommandApprover, and
 * logs the approved command before launch.
 */
package com.calnolio.lnswmgr_update.executor;

import com.calnolio.program.ExternalCommandApprover;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class ProcessExecutor
{
	private ProcessExecutor()
	{
	}

	private static final Logger logger = LogManager.getLogger(ProcessExecutor.class);

	@NotNull
	public static Process execute(@NotNull ProcessBuilder builder) throws IOException
	{
		// The returned builder is the one started and logged, not the caller's, so whatever the
		// approver returns is what runs.
		final ProcessBuilder approvedBuilder = ExternalCommandApprover.checkAllowedCommandAndParameters(builder);
		logger.info("Executing external program: " + approvedBuilder.command());
		return approvedBuilder.start();
	}
}
