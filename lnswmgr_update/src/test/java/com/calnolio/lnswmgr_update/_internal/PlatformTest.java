/*
 * Tests the platform-specific pieces. These are the Windows patcher putting back the old launcher,
 * ProcessExecutor refusing commands that are not approved, and WindowsUpdateServiceHandler against
 * a service emulated by a folder below SC_SERVICES. A last test checks the mapping of service
 * error codes that the start retry depends on.
 */
package com.calnolio.lnswmgr_update._internal;

import com.calnolio.file.DirectoryPath;
import com.calnolio.file.FilePath;
import com.calnolio.lnswmgr_update.ServiceState;
import com.calnolio.lnswmgr_update.ServiceUpdateException;
import com.calnolio.lnswmgr_update.TestSupport;
import com.calnolio.lnswmgr_update.executor.ProcessExecutor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PlatformTest {

    @Test
    void windowsPutsTheOldLauncherBackWhenTheNewOneCannotBeMoved(@TempDir Path dir) throws Exception {
        Path launcher = TestSupport.write(dir.resolve("CalnoLio.exe"), "old");
        // The ".new" file does not exist, so the patch fails with IOException, and the old
        // launcher must still hold its content.
        assertThrows(IOException.class, () -> new WindowsExecutablePatcher().patchFile(FilePath.of(dir.resolve("missing.new").toString()),
                FilePath.of(launcher.toString()), DirectoryPath.of(dir.toString())));
        assertEquals("old", Files.readString(launcher));
    }

    @Test
    void onlyApprovedCommandsAreStarted() {
        // echo is not among the approved commands, so it is refused with IOException.
        assertThrows(IOException.class, () -> ProcessExecutor.execute(new ProcessBuilder("/bin/echo", "not approved")));
    }

    @Test
    void theUpdateServiceIsStartedWithItsArgumentsAndWaitedFor() throws Exception {
        // The emulated service is a folder whose command script writes its arguments next to
        // itself. It sleeps a second so the test can see the service as running.
        Path service = Path.of(System.getenv("SC_SERVICES"), "CalnoLio_UpdateService");
        TestSupport.write(service.resolve("command"), "echo \"$@\" > \"$(dirname \"$0\")/arguments\"\nsleep 1\n");
        var handler = new WindowsUpdateServiceHandler();
        assertTrue(WindowsUpdateServiceHandler.isInstalled());

        handler.startUpdateService(List.of("the update directory"));
        var status = handler.getUpdateServiceStatus();
        assertEquals(ServiceState.RUNNING, status.getServiceState());
        assertTrue(status.installed() && status.pid() > 0);
        // After waiting, the service is stopped. The single argument, spaces included, arrives
        // intact as one line.
        handler.waitForUpdateService();
        assertEquals(ServiceState.STOPPED, handler.getUpdateServiceStatus().getServiceState());
        assertEquals("the update directory\n", Files.readString(service.resolve("arguments")));

        // A start type of 4 makes the service count as not installed, just as a missing folder
        // does.
        TestSupport.write(service.resolve("start_type"), "4");
        assertFalse(WindowsUpdateServiceHandler.isInstalled());
        DirectoryPath.of(service.toString()).delete();
        assertFalse(WindowsUpdateServiceHandler.isInstalled());
    }

    /** Windows' codes cannot come out of a process here (exit statuses have 8 bits), so the rule the retry rests on is checked alone. */
    @Test
    void onlyAnAlreadyRunningServiceIsToldApartAmongTheErrorCodes() {
        // Code 1056 maps to SERVICE_ALREADY_RUNNING, while 1060 falls into the general
        // UNKNOWN_SERVICE_ACCESS_ERROR.
        assertEquals(ServiceUpdateException.Type.SERVICE_ALREADY_RUNNING, assertThrows(ServiceUpdateException.class,
                () -> ServiceUpdateException.throwFromErrorCode(1056, "service")).getType());
        assertEquals(ServiceUpdateException.Type.UNKNOWN_SERVICE_ACCESS_ERROR, assertThrows(ServiceUpdateException.class,
                () -> ServiceUpdateException.throwFromErrorCode(1060, "service")).getType());
    }
}
