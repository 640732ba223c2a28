/*
 * Base for update handlers. The constructor resolves the update directory. execute then joins a
 * single-instance channel on that directory, runs the subclass's doExecute, and always reports
 * "success", "failed" or "aborted" over that channel. A "kill" reply to the initial "init" message
 * interrupts the worker thread, which the subclass turns into Aborted.
 */
package com.calnolio.lnswmgr_update;

import com.calnolio.file.DirectoryPath;
import com.calnolio.program.ProgramPaths;
import com.calnolio.singleinstance.SingleInstance;

import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.file.InvalidPathException;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.calnolio.file.JdkFileBridge.toJdkPath;
import static com.calnolio.singleinstance.SingleInstanceManager.initSingleInstance;

public abstract class UpdateProgramHandler {
	private final static Logger logger = LogManager.getLogger(UpdateProgramHandler.class);
	final DirectoryPath updateDirectory;

	protected UpdateProgramHandler(@Nullable String updateDirectory) throws UpdateException {
		this.updateDirectory = resolveDirectory(updateDirectory);
	}

	public final void execute() throws UpdateException, InterruptedException {
		var singleInstance = acquireSingleInstance();
		// Stays "failed" for any exception other than Aborted.
		String result = "failed";
		try {
			doExecute();
			result = "success";
		} catch (Aborted aborted) {
			result = "aborted";
			// The finally block still sends "aborted" before this exception leaves.
			throw new InterruptedException();
		} finally {
			singleInstance.sendNewActivation(new String[]{result});
		}
	}

	protected abstract void doExecute() throws UpdateException, InterruptedException;

	@NotNull
	static DirectoryPath resolveDirectory(@Nullable String dir) throws UpdateException {
		if (dir == null) {
			return ProgramPaths.get().programDataDirectory.offlineProgramRootDirectory.directoryPathOf("$update");
		}
		try {
			return DirectoryPath.of(dir);
		} catch (InvalidPathException e) {
			throw new UpdateException(UpdateException.Type.ERROR_DURING_UPDATE, e);
		}
	}

	@NotNull
	private SingleInstance acquireSingleInstance() throws InterruptedException, UpdateException {
		SingleInstance single;
		try {
			single = initSingleInstance(toJdkPath(updateDirectory), e -> logger.error(e.getMessage(), e));
		} catch (ClosedByInterruptException e) {
			throw new InterruptedException();
		} catch (IOException e) {
			throw new UpdateException(UpdateException.Type.ERROR_DURING_UPDATE, e);
		}

		// Proceeds only when the instance is alive and isLocal() is false; otherwise the update
		// fails before doExecute runs.
		if (!single.isAlive() || single.isLocal()) {
			logger.fatal(
				"Could not acquire SingleInstance for directory: '{}'. " +
					"The instance must be alive and not a locale one, but was: [alive: {}, local: {}].",
				updateDirectory, single.isAlive(), single.isLocal());

			throw new UpdateException(UpdateException.Type.ERROR_DURING_UPDATE);
		}

		listenForSignals(single);
		return single;
	}

	private void listenForSignals(@NotNull SingleInstance single) {
		// The worker thread is captured here because the completion callback may run on another
		// thread.
		Thread worker = Thread.currentThread();
		single.sendNewActivation(new String[]{"init"}).whenComplete((s, t) -> {
			// Any reply other than exactly ["kill"], including null when the exchange fails, is
			// only logged.
			if (s != null && s.length == 1 && s[0].equals("kill")) {
				logger.trace("Interrupting worker thread");
				worker.interrupt();
			} else {
				logger.error(String.format("Unknown signal received: %s", Arrays.toString(s)));
			}
		});
	}

	/**
	 * Unchecked, so it can pass out of stream lambdas and extraction code up to execute.
	 */
	static final class Aborted extends RuntimeException {
	}
}
