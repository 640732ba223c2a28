/*
 * Tests installing update packages from the program's "$update" directory, and carrying
 * certificates and security settings over from the legacy JDK. Before each install run, the test
 * takes the update directory as a single instance, with a callback that records the first
 * activation argument. It then runs UpdateProgramFromDirHandler on that directory and checks the
 * installed files and the recorded messages. JUnit runs the base class's reset of the program
 * directories before this class's hook, which recreates the update directory that the reset
 * removed. After each test, the owner is destroyed and the thread's interrupt status is cleared.
 */
package com.calnolio.lnswmgr_update;

import com.calnolio.program.JdkId;
import com.calnolio.program.ProgramPaths;
import com.calnolio.singleinstance.SingleInstance;
import com.calnolio.singleinstance.SingleInstanceManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.calnolio.lnswmgr_update.CertificateLegacyHandler.SW_MGR_3_Jdk_Id;
import static com.calnolio.lnswmgr_update.TestSupport.programDir;
import static com.calnolio.lnswmgr_update.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InstallTest extends TestSupport.ProgramDirectoriesTest {
    /**
     * The offline "$update" directory as a JDK path; packages are written into it, and the handler
     * reads them from it.
     */
    private final Path updateDir = TestSupport.path(ProgramPaths.get().programDataDirectory.offlineProgramRootDirectory.directoryPathOf("$update"));
    private final Path legacyJdk = programDir().resolve("jdk/" + SW_MGR_3_Jdk_Id);
    private final Path configDir = TestSupport.dataDir().resolve("online/.manager/config");
    /**
     * Thread-safe because the activation callback appends to it, possibly from another thread,
     * while the test reads it.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private SingleInstance owner;

    @BeforeEach
    void createUpdateDirectory() throws IOException {
        Files.createDirectories(updateDir);
    }

    @AfterEach
    void release() {
        if (owner != null) {
            owner.destroy();
        }
        // Clears any interrupt status left on the test thread, such as by the run that ends in
        // InterruptedException, so it cannot affect the next test.
        Thread.interrupted();
    }

    /**
     * Makes this test the owner of the update directory. The callback records each activation's
     * first argument. It answers "init" with answerToInit when one is given, and answers
     * everything else with null; for example, "kill" makes the handler's run end as "aborted".
     */
    private void ownUpdateDirectory(String answerToInit) throws IOException {
        owner = SingleInstanceManager.initSingleInstance(updateDir, Throwable::printStackTrace, activation -> {
            heard.add(activation[0]);
            return activation[0].equals("init") && answerToInit != null ? new String[]{answerToInit} : null;
        });
    }

    /**
     * Only the owner's read and execute bits are checked; group and other bits may be anything.
     */
    private static boolean ownerMayReadAndRun(Path file) throws IOException {
        return Files.getPosixFilePermissions(file).containsAll(List.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_EXECUTE));
    }

    @Test
    void executeInstallsEachSectionOfAPackageAndReportsSuccess() throws Exception {
        Path launcher = write(programDir().resolve("bin/CalnoLio"), "old launcher");
        // The old launcher is executable, so the check after the run shows that the replaced
        // launcher stays executable.
        Files.setPosixFilePermissions(launcher, PosixFilePermissions.fromString("rwxr-xr-x"));
        // One entry for each section of the package: ".resource/" goes to resource,
        // ".bin/CalnoLio.new" is patched over bin/CalnoLio, ".2+1/" keeps its folder name, and
        // "top.txt" lands at the program root.
        TestSupport.zip(updateDir.resolve("lnswmgr_2+1_linux_x86_64.ln16"), Map.of(".resource/r.jar", "resource",
                ".bin/CalnoLio.new", "#!/bin/sh\n", ".2+1/bin/run", "#!/bin/sh\n", "top.txt", "top"));
        // An installed online program whose descriptor lists r.jar with the packaged content,
        // length and hash.
        TestSupport.descriptor(TestSupport.dataDir().resolve("online/demo/demo.ln6"), "ONLINE", "17.0.15+6",
                TestSupport.resource(1, "r.jar", "resource", ""));
        // With no answer to "init", the run goes ahead and ends by sending "success".
        ownUpdateDirectory(null);
        new UpdateProgramFromDirHandler(updateDir.toString()).execute();

        assertEquals("resource", Files.readString(programDir().resolve("resource/r.jar")));
        assertEquals("#!/bin/sh\n", Files.readString(launcher));
        assertTrue(ownerMayReadAndRun(launcher));
        assertFalse(Files.exists(programDir().resolve("bin/CalnoLio.new")));
        assertTrue(ownerMayReadAndRun(programDir().resolve(".2+1/bin/run")));
        assertEquals("top", Files.readString(programDir().resolve("top.txt")));
        assertEquals(List.of("init", "success"), heard);
        assertFalse(Files.exists(updateDir.resolve("lnswmgr_2+1_linux_x86_64.ln16")));
    }

    @Test
    void aCorruptPackageFailsAKillAbortsAndNoOwnerIsAnError(@TempDir Path unowned) throws Exception {
        // the handler, left owning the directory it could not take, is not destroyed: a directory of its own
        assertThrows(UpdateException.class, () -> new UpdateProgramFromDirHandler(unowned.toString()).execute());

        // A package that is not a zip archive makes the run fail: the owner hears "failed" after
        // "init", and the package is removed all the same.
        write(updateDir.resolve("jdk_17_linux_x86_64.ln16"), "not a zip archive");
        ownUpdateDirectory(null);
        assertThrows(UpdateException.class, () -> new UpdateProgramFromDirHandler(updateDir.toString()).execute());
        assertEquals(List.of("init", "failed"), heard);
        assertFalse(Files.exists(updateDir.resolve("jdk_17_linux_x86_64.ln16")));

        // Releases the directory and forgets the earlier messages, so that the kill case starts
        // from a fresh owner.
        owner.destroy();
        heard.clear();
        TestSupport.zip(updateDir.resolve("jdk_17_linux_x86_64.ln16"), Map.of(".jdk/17/release", "17"));
        // Answering "init" with "kill" makes the run throw InterruptedException and send
        // "aborted", before jdk/17 is installed.
        ownUpdateDirectory("kill");
        assertThrows(InterruptedException.class, () -> new UpdateProgramFromDirHandler(updateDir.toString()).execute());
        assertEquals(List.of("init", "aborted"), heard);
        assertFalse(Files.exists(programDir().resolve("jdk/17")));
    }

    @Test
    void theLegacyJdksAddedCertificatesAreCarriedOverAndItsTrustStoreDeleted() throws Exception {
        // Builds a legacy trust store: a copy of the running JDK's cacerts plus one key pair under
        // the alias "added", with "changeit" as the store and key password.
        Path trustStore = Files.createDirectories(legacyJdk.resolve("lib/security")).resolve("cacerts");
        Files.copy(Path.of(System.getProperty("java.home"), "lib/security/cacerts"), trustStore);
        var keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin/keytool").toString(), "-genkeypair",
                "-alias", "added", "-keyalg", "RSA", "-dname", "CN=added", "-keystore", trustStore.toString(),
                "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());

        CertificateLegacyHandler.forJdk(SW_MGR_3_Jdk_Id).orElseThrow().extractAddedCertificates();
        var added = KeyStore.getInstance(configDir.resolve(CertificateLegacyHandler.ADDED_CERTIFICATES_FILE).toFile(), "changeit".toCharArray());
        // Only the alias that keytool added is carried over; the entries that came from cacerts
        // are not.
        assertEquals(List.of("added"), java.util.Collections.list(added.aliases()));

        CertificateLegacyHandler.deleteDefaultTrustStore(SW_MGR_3_Jdk_Id);
        // Once the trust store is deleted, no certificate handler is found for the legacy JDK.
        assertTrue(CertificateLegacyHandler.forJdk(SW_MGR_3_Jdk_Id).isEmpty());
    }

    @Test
    void theLegacyJdksChangedSecuritySettingsAreCarriedOverAndItsFileDeleted() throws Exception {
        var running = new Properties();
        try (var in = Files.newInputStream(Path.of(System.getProperty("java.home"), "conf/security/java.security"))) {
            running.load(in);
        }
        // The legacy file changes one setting, adds one, and repeats securerandom.source with the
        // running JDK's value. The expected result below keeps only the first two, so a value
        // equal to the running JDK's is not carried over.
        write(legacyJdk.resolve("conf/security/java.security"), "jdk.tls.disabledAlgorithms=SSLv3\nadded.setting=1\n"
                + "securerandom.source=" + running.getProperty("securerandom.source") + "\n");

        SecurityAlgorithmsLegacyHandler.forJdk(SW_MGR_3_Jdk_Id).orElseThrow().extractAddedSecuritySettings();
        var added = new Properties();
        try (var in = Files.newInputStream(configDir.resolve(SecurityAlgorithmsLegacyHandler.ADDED_SECURITY_SETTINGS_FILE))) {
            added.load(in);
        }
        assertEquals(Map.of("jdk.tls.disabledAlgorithms", "SSLv3", "added.setting", "1"), added);

        SecurityAlgorithmsLegacyHandler.deleteDefaultSecurityFile(SW_MGR_3_Jdk_Id);
        // The lookup uses an id parsed again from its string form, so an equal id finds the same
        // (now absent) file.
        assertTrue(SecurityAlgorithmsLegacyHandler.forJdk(JdkId.of(SW_MGR_3_Jdk_Id.toString())).isEmpty());
    }
}
