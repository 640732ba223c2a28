/*
 * Controls one fixed Windows service by running sc.exe and reading its exit codes and text output.
 * Starting runs sc start through runScCommand; when the failure is typed as already running, it
 * waits for the service to stop and tries again. Status queries run sc queryex and turn its
 * key-value lines into a ServiceStatus. isInstalled runs sc qc through the same parsers and treats
 * any failure as not installed. Waiting polls the status once a second until the state reads
 * STOPPED.
 */
package com.calnolio.lnswmgr_update._internal;

import com.calnolio.lnswmgr_update.ServiceState;
import com.calnolio.lnswmgr_update.ServiceStatus;
import com.calnolio.lnswmgr_update.ServiceUpdateException;
import com.calnolio.lnswmgr_update.UpdateServiceHandler;
import com.calnolio.lnswmgr_update.executor.ProcessExecutor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class WindowsUpdateServiceHandler implements UpdateServiceHandler {

    private static final Logger logger = LogManager.getLogger();

    /**
     * Every sc.exe call in this class targets this service name.
     */
    private static final String serviceName = "CalnoLio_UpdateService";

    @Override
    public void startUpdateService()
        throws ServiceUpdateException, InterruptedException
    {
        startService(Collections.emptyList());
    }

    @Override
    public void startUpdateService(List<String> additionalArguments)
        throws ServiceUpdateException, InterruptedException
    {
        startService(additionalArguments);
    }

    @Override
    public @NotNull ServiceStatus getUpdateServiceStatus()
        throws ServiceUpdateException, InterruptedException
    {
        return queryServiceStatus(serviceName);
    }


    @Override
    public void waitForUpdateService()
            throws ServiceUpdateException, InterruptedException {
        waitUntilStopped();
    }

    /**
     * Static, so it can be called without an instance; an IOException, an InterruptedException or
     * a nonzero exit gives false. With the output line "START_TYPE : 2 AUTO_START" the value
     * parses to 2, which differs from 4, so the result is true; a missing START_TYPE line defaults
     * to 4 and gives false.
     */
    public static boolean isInstalled() {
        try {
            var proc = ProcessExecutor.execute(new ProcessBuilder(List.of(
                    "sc.exe", "qc", serviceName)));
            if(proc.waitFor() != 0) {
                return false;
            }
            var serviceConfig = parseKeyValueOutput(proc.getInputStream().readAllBytes());

            return parseLeadingInt(
                    serviceConfig.getOrDefault("START_TYPE", "4")) != 4;
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }

    private void startService(List<String> additionalArguments)
        throws ServiceUpdateException, InterruptedException {

        logger.trace(String.format("Starting service '%s'", serviceName));

        // A capacity of three covers the executable, the verb and the service name, and the extra
        // arguments are appended after them.
        var command = new ArrayList<String>(3 + additionalArguments.size());
        command.add("sc.exe");
        command.add("start");
        command.add(serviceName);
        command.addAll(additionalArguments);

        // The counter only feeds the log message; the loop itself has no limit and ends on success
        // or on any other exception type, which is rethrown.
        var tries = 1;
        while(true) {
            try {
                runScCommand(command);
                break;
            } catch (ServiceUpdateException e) {
                if (e.getType() == ServiceUpdateException.Type.SERVICE_ALREADY_RUNNING) {
                    logger.info(String.format("Starting service '%s' failed, because it is already running. "+
                        "Tries so far '%d', retrying...", serviceName, tries));
                    // Blocks until the service reports STOPPED before the next sc start attempt.
                    waitForUpdateService();
                    tries++;
                } else {
                    throw e;
                }
            }
        }
    }

    @NotNull
    private ServiceStatus queryServiceStatus(String serviceName)
            throws ServiceUpdateException, InterruptedException
    {
        // Stays -1 if the process fails before exiting, so that is the code carried by the access
        // error.
        int resultCode = -1;
        try {
            Process proc = ProcessExecutor.execute(new ProcessBuilder(List.of(
                "sc.exe", "queryex", serviceName)));
            resultCode = proc.waitFor();

            // Exit 0 is parsed from the output. Exit 1060 yields a status with the second argument
            // false, state UNKNOWN and pid -1, without reading any output. Any other code becomes
            // an UNKNOWN_SERVICE_ACCESS_ERROR.
            switch(resultCode) {
            case 0: return parseServiceStatus(serviceName, proc.getInputStream().readAllBytes());
            case 1060: return new ServiceStatus(serviceName, false, ServiceState.UNKNOWN, -1);
            default: throw new ServiceUpdateException(ServiceUpdateException.Type.UNKNOWN_SERVICE_ACCESS_ERROR,
                serviceName, resultCode);
            }
        } catch(IOException e) {
            throw new ServiceUpdateException(ServiceUpdateException.Type.SERVICE_ACCESS_ERROR, serviceName, resultCode, e);
        }
    }

    private void runScCommand(List<String> command)
            throws ServiceUpdateException, InterruptedException {
        int resultCode = -1;
        try {
            final Process proc = ProcessExecutor
                    .execute(new ProcessBuilder(command).inheritIO());
            resultCode = proc.waitFor();

            if (resultCode != 0) {
                // Nonzero codes are handed to ServiceUpdateException.throwFromErrorCode together
                // with the service name.
                ServiceUpdateException.throwFromErrorCode(resultCode, serviceName);
            }
        } catch (IOException e) {
            throw new ServiceUpdateException(ServiceUpdateException.Type.SERVICE_ACCESS_ERROR,
                    serviceName, resultCode, e);
        }
    }

    private ServiceStatus parseServiceStatus(String name, byte[] input) {
        var map = parseKeyValueOutput(input);
        // A missing key becomes an empty string, which parseLeadingInt maps to -1; the line "STATE
        // : 4  RUNNING" gives 4 before fromWindowsStateInt.
        var state = ServiceState.fromWindowsStateInt(parseLeadingInt(map.getOrDefault("STATE", "")));
        var pid = parseLeadingInt(map.getOrDefault("PID", ""));
        return new ServiceStatus(name, true, state, pid);
    }

    private static Map<String, String> parseKeyValueOutput(byte[] input) {
        // The bytes are decoded with the platform default charset, and the whole text is trimmed
        // and then split on LF or CRLF.
        String output = new String(input).trim();
        Map<String, String> keyValue = new HashMap<>();
        for (var line : output.split("\\r?\\n")) {
            // Splitting at the first colon only keeps any later colons inside the value. Lines
            // without a colon are skipped, and a repeated key keeps its last value.
            String[] kv = line.split(":", 2);
            if (kv.length == 2) {
                keyValue.put(kv[0].trim(), kv[1].trim());
            }
        }
        return keyValue;
    }

    /**
     * Returns the number before the first space, so "2 AUTO_START" gives 2, and input without a
     * space is parsed whole. Values from parseKeyValueOutput are trimmed, so a space at index 0
     * does not come from there. A non-numeric token throws NumberFormatException.
     */
    private static int parseLeadingInt(@NotNull String input) {
        if (input.length() == 0) {
            return -1;
        }
        var firstSpace = input.indexOf(' ');
        if (firstSpace > 0) {
            return Integer.parseInt(input.substring(0, firstSpace));
        }

        return Integer.parseInt(input);
    }

    private void waitUntilStopped()
            throws ServiceUpdateException, InterruptedException {
        // Each check runs a fresh sc queryex, and an interruption during the one-second sleep
        // leaves through InterruptedException.
        while(queryServiceStatus(serviceName).getServiceState() != ServiceState.STOPPED) {
            logger.trace(String.format("Waiting for Service '%s' to shutdown...", serviceName));
            Thread.sleep(1000);
        }
    }
}
