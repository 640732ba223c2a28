/*
 * Checks version rules on real directories: which JDK folder InstalledJdkResolver picks, and how
 * UpdateUtil weighs the release property against the program directory's dot-prefixed release
 * folders.
 */
package com.calnolio.lnswmgr_update.util;

import com.calnolio.file.DirectoryPath;
import com.calnolio.lnswmgr_update.TestSupport;
import com.calnolio.program.JdkId;
import com.calnolio.program.SwReleaseId;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UpdateRulesTest {

    @Test
    void theResolverTakesTheRequiredJdkElseTheNewestOfItsFeatureVersion(@TempDir Path jdks) throws Exception {
        for (String installed : new String[]{"17.0.3+1", "17.0.20+3", "17.0.9+1", "21.0.1+1", "not-a-jdk"}) {
            Files.createDirectories(jdks.resolve(installed));
        }
        var jdkDirectory = DirectoryPath.of(jdks.toString());
        assertEquals(JdkId.of("17.0.9+1"), InstalledJdkResolver.resolve(jdkDirectory, JdkId.of("17.0.9+1")));
        // Versions compare by number, so 17.0.20+3 beats 17.0.9+1 even though it sorts first as
        // text.
        assertEquals(JdkId.of("17.0.20+3"), InstalledJdkResolver.resolve(jdkDirectory, JdkId.of("17.0.15+6")));
        // Only 21.0.1+1 of feature 21 is installed, and it is older, so the required id itself
        // comes back, as it does for the missing 11.
        assertEquals(JdkId.of("21.0.5+1"), InstalledJdkResolver.resolve(jdkDirectory, JdkId.of("21.0.5+1")));
        assertEquals(JdkId.of("11.0.2+9"), InstalledJdkResolver.resolve(jdkDirectory, JdkId.of("11.0.2+9")));
    }

    @Test
    void theManagerIsComparedWithItsHighestReleaseFolder() throws Exception {
        TestSupport.resetDirectories();
        System.setProperty(UpdateUtil.SW_RELEASE_ID_SYSTEM_PROPERTY, "1+1");
        // With no release folder nothing counts as updated, and 1+2 outranks the property's 1+1.
        assertFalse(UpdateUtil.isAfterSoftwareManagerUpdate());
        assertTrue(UpdateUtil.isLnSwMgrUpdateNeeded(SwReleaseId.of("1+2")));

        Files.createDirectories(TestSupport.programDir().resolve(".2+5"));
        Files.createDirectories(TestSupport.programDir().resolve(".release"));
        // Only folders count: .3+1 is a file and .release is no version, so .2+5 is the highest.
        TestSupport.write(TestSupport.programDir().resolve(".3+1"), "a file, no release folder");
        assertTrue(UpdateUtil.isAfterSoftwareManagerUpdate());
        // 2+5 equals the highest folder, so it needs no update, even though it is newer than the
        // property's 1+1.
        assertFalse(UpdateUtil.isLnSwMgrUpdateNeeded(SwReleaseId.of("2+5")));
        assertTrue(UpdateUtil.isLnSwMgrUpdateNeeded(SwReleaseId.of("2.1+1")));
    }
}
