/*
 * Tests ProgramResourceDownloader updating an online program whose descriptor and a.jar sit in the
 * folder a test serves. The recorder is both the installation context and the progress access, and
 * each test compares the progress steps it recorded and the UpdateResult. A FileServer serves the
 * folder while the download runs; the admin tests install the admin program first.
 */
package com.calnolio.lnswmgr_update;

import com.calnolio.base.misc.CpuArchitecture;
import com.calnolio.base.misc.OperatingSystem;
import com.calnolio.base.misc.ProxySettings;
import com.calnolio.lnswmgr_update.TestSupport.FileServer;
import com.calnolio.program.ProgramDescriptor;

import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static com.calnolio.lnswmgr_update.TestSupport.dataDir;
import static com.calnolio.lnswmgr_update.TestSupport.descriptor;
import static com.calnolio.lnswmgr_update.TestSupport.programDir;
import static com.calnolio.lnswmgr_update.TestSupport.resource;
import static com.calnolio.lnswmgr_update.TestSupport.write;
import static com.calnolio.lnswmgr_update.progress.ProgressStep.CHECK_JDK;
import static com.calnolio.lnswmgr_update.progress.ProgressStep.CHECK_SWM;
import static com.calnolio.lnswmgr_update.progress.ProgressStep.DOWNLOAD_JDK;
import static com.calnolio.lnswmgr_update.progress.ProgressStep.INSTALL_JDK;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UpdatesTest extends TestSupport.ProgramDirectoriesTest {
    private static final String JDK = "17.0.15+6";
    /**
     * Built as "jdk_17.0.15+6_" plus the lowercase operating system and CPU architecture names,
     * with the ".ln16" extension.
     */
    private static final String JDK_PACKAGE = "jdk_" + JDK + "_" + OperatingSystem.get().name().toLowerCase(Locale.ROOT)
            + "_" + CpuArchitecture.get().name().toLowerCase(Locale.ROOT) + ".ln16";


    /**
     * Serves a.jar and writes the descriptor listing it, with its length and hash, in the served
     * folder.
     */
    private ProgramDescriptor onlineProgram() throws Exception {
        write(served.resolve("a.jar"), "content of a.jar");
        return descriptor(served.resolve("demo.ln6"), "ONLINE", JDK, resource(1, "a.jar", "content of a.jar", ""));
    }

    @Test
    void withEverythingInstalledNothingIsUpdated() throws Exception {
        // The required JDK folder already exists, so only the two checks run and nothing is
        // downloaded; the base URL can therefore be null.
        Files.createDirectories(programDir().resolve("jdk/" + JDK));
        var result = ProgramResourceDownloader.executeUpdate(recorder, null, ProxySettings.NO_PROXY, onlineProgram(), recorder);
        assertEquals(new UpdateResult(false, false), result);
        assertEquals(List.of(CHECK_JDK, CHECK_SWM), recorder.steps);
    }

    @Test
    void aMissingJdkIsDownloadedAndInstalledByTheAdminAndUnusedResourcesCleanedUp() throws Exception {
        // A JDK package whose ".jdk/" section holds a launcher script, which must end up
        // executable.
        TestSupport.zip(served.resolve(JDK_PACKAGE), Map.of(".jdk/" + JDK + "/bin/java", "#!/bin/sh\n"));
        // A resource that no program lists, which the update is expected to remove.
        write(dataDir().resolve("resource/old.jar"), "no longer used");
        AdminProgram.install();
        UpdateResult result;
        try (var server = new FileServer(served)) {
            result = ProgramResourceDownloader.downloadProgramResourcesAndExecuteUpdate(recorder, server.url(),
                    ProxySettings.NO_PROXY, onlineProgram(), recorder, true);
        }
        // The second flag is set because a JDK was installed. The steps show the check, download
        // and install order.
        assertEquals(new UpdateResult(false, true), result);
        assertEquals(List.of(CHECK_JDK, CHECK_SWM, DOWNLOAD_JDK, INSTALL_JDK), recorder.steps);
        assertTrue(Files.isExecutable(programDir().resolve("jdk/" + JDK + "/bin/java")));
        assertTrue(Files.exists(dataDir().resolve("resource/a.jar")));
        assertFalse(Files.exists(dataDir().resolve("resource/old.jar")));
        // The downloaded package does not remain in the update directory after it has been
        // installed.
        assertFalse(Files.exists(programDir().resolve("programs/$update/" + JDK_PACKAGE)));
    }

    @Test
    void anAdminInstallationThatFailsGivesUpdateException() throws Exception {
        // The served JDK package is not a zip archive, so its installation fails and no JDK folder
        // is left behind.
        write(served.resolve(JDK_PACKAGE), "not a zip archive");
        AdminProgram.install();
        try (var server = new FileServer(served)) {
            assertThrows(UpdateException.class, () -> ProgramResourceDownloader.executeUpdate(recorder, server.url(),
                    ProxySettings.NO_PROXY, onlineProgram(), recorder));
        }
        assertFalse(Files.exists(programDir().resolve("jdk/" + JDK)));
    }
}
