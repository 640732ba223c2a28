/*
 * Tests the executable patchers, each applied with bin as both of its directories. The Unix
 * patcher writes CalnoLio.new over bin/CalnoLio, keeps the launcher's permissions, and removes
 * leftover ".old" files. The macOS patcher moves the launcher into CalnoLio.app and the manager
 * into the MacOS folder above the program directory.
 */
package com.calnolio.lnswmgr_update;

import com.calnolio.file.DirectoryPath;
import com.calnolio.lnswmgr_update._internal.MacOSExecutablePatcher;
import com.calnolio.lnswmgr_update._internal.UnixExecutablePatcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;

import static com.calnolio.lnswmgr_update.TestSupport.programDir;
import static com.calnolio.lnswmgr_update.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PatchingTest extends TestSupport.ProgramDirectoriesTest {
    private final Path bin = programDir().resolve("bin");
    /**
     * The same bin folder in the form the patchers take.
     */
    private final DirectoryPath binDirectory = DirectoryPath.of(bin.toString());


    @Test
    void aLinuxLauncherIsReplacedWithItsPermissionsAndOldFilesRemoved() throws Exception {
        Path launcher = write(bin.resolve("CalnoLio"), "old");
        // Unusual owner-only permissions, so the check after patching can tell that they were kept
        // and not reset to a default.
        Files.setPosixFilePermissions(launcher, PosixFilePermissions.fromString("rwx------"));
        write(bin.resolve("CalnoLio.new"), "new");
        // A leftover from an earlier patch, which applying the patch is expected to delete.
        write(bin.resolve("CalnoLio123.old"), "left from an earlier patch");
        ExecutablePatcher patcher = new UnixExecutablePatcher();
        assertTrue(patcher.isPatchAvailable(binDirectory));

        patcher.applyAvailablePatches(binDirectory, binDirectory);
        assertEquals("new", Files.readString(launcher));
        assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(launcher)));
        assertFalse(Files.exists(bin.resolve("CalnoLio123.old")));
        // No ".new" file remains after patching, so no patch is reported as available.
        assertFalse(patcher.isPatchAvailable(binDirectory));
    }

    @Test
    void macOsPatchesGoIntoTheBundles() throws Exception {
        // The targets exist in advance: the launcher goes into the app bundle below bin, and the
        // manager goes into the MacOS folder beside the program directory.
        Files.createDirectories(bin.resolve("CalnoLio.app/Contents/MacOS"));
        Files.createDirectories(programDir().getParent().resolve("MacOS"));
        write(bin.resolve("CalnoLio.new"), "launcher");
        write(bin.resolve("CalnoLioSoftwareManager.new"), "manager");

        ((ExecutablePatcher) new MacOSExecutablePatcher()).applyAvailablePatches(binDirectory, binDirectory);
        assertEquals("launcher", Files.readString(bin.resolve("CalnoLio.app/Contents/MacOS/CalnoLio")));
        assertEquals("manager", Files.readString(programDir().getParent().resolve("MacOS/CalnoLioSoftwareManager")));
        // On macOS the launcher is not left as a plain file in bin.
        assertFalse(Files.exists(bin.resolve("CalnoLio")));
    }
}
