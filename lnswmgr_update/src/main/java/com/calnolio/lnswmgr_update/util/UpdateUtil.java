/*
 * Decides whether the software manager or its JDK needs updating by comparing release ids. The
 * running release is read from a system property. The highest installed release is taken from the
 * names of dot-prefixed directories in the program directory. The manager update checks compare a
 * release against that highest one. The JDK check resolves the installed JDK and reports an update
 * when its directory is absent.
 */
package com.calnolio.lnswmgr_update.util;

import com.calnolio.file.DirectoryPath;
import com.calnolio.file.FileSystemPath;
import com.calnolio.program.JdkId;
import com.calnolio.program.ProgramPaths;
import com.calnolio.program.SwReleaseId;

import java.io.IOException;
import java.util.Comparator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class UpdateUtil {
    private static final Logger logger = LogManager.getLogger();

    public static final String SW_RELEASE_ID_SYSTEM_PROPERTY = "calnolio.swMgrReleaseID";
    public static final String RELEASE_LABEL_SYSTEM_PROPERTY = "calnolio.releaseLabel";

    /**
     * @return the current {@linkplain SwReleaseId version} of the software manager
     */
    public static @NotNull SwReleaseId getCurrentVersion() {
        String oldVersion = System.getProperty(SW_RELEASE_ID_SYSTEM_PROPERTY);
        if (oldVersion == null) {
            // When the property is unset, the default is written back, so later calls and other
            // property readers see the same release id.
            oldVersion = "1+1";
            System.setProperty(SW_RELEASE_ID_SYSTEM_PROPERTY, oldVersion);
        }
        return SwReleaseId.of(oldVersion);
    }

    /**
     * @return the current {@linkplain System#getProperty(String) value} of the
     * {@linkplain UpdateUtil#RELEASE_LABEL_SYSTEM_PROPERTY system property} or a default
     */
    public static @NotNull String getCurrentReleaseLabel() {
        return System.getProperty(RELEASE_LABEL_SYSTEM_PROPERTY, "CalnoLio.Software Manager");
    }

    public static boolean isLnSwMgrUpdateNeeded(SwReleaseId newVersion) {
        // The comparison is strict, so a candidate equal to the highest installed release needs no
        // update.
        return newVersion.compareTo(highestSwmVersion()) > 0;
    }

    public static boolean isJDKUpdateNeeded(JdkId jdkRequiredVersion) throws IOException {
        var jdkDir = ProgramPaths.get().programDirectory.jdkDirectory;
        // The resolved id's string form is used as the subdirectory name under the JDK directory,
        // and an IOException from resolving propagates to the caller.
        String currentJDKVersion = InstalledJdkResolver.resolve(jdkDir, jdkRequiredVersion).toString();
        DirectoryPath jdkVersionDir = jdkDir.directoryPathOf(currentJDKVersion);
        return !jdkVersionDir.exists();
    }

    public static boolean isAfterSoftwareManagerUpdate() {
        // This is true when a release folder newer than the running release exists. When no folder
        // is found, the highest release falls back to the current one, so the result is false.
        return getCurrentVersion().compareTo(highestSwmVersion()) < 0;
    }

    // Release folders in the program directory are named "." followed by the release id.
    private static @NotNull SwReleaseId highestSwmVersion() {
        // Try-with-resources closes the directory listing even when the stream pipeline fails.
        try (var programDirContents = ProgramPaths.get().programDirectory.path.children()) {
            // Plain files, names without a leading dot and names that SwReleaseId rejects are
            // skipped. Sorting in reverse makes the first element the highest release, and the
            // result is null when nothing matches.
            SwReleaseId highest = programDirContents
                    .filter(FileSystemPath::isExistingDirectory)
                    .map(FileSystemPath::name)
                    .filter(name -> name.startsWith("."))
                    .map(name -> name.substring(1))
                    .filter(SwReleaseId::isValid)
                    .map(SwReleaseId::of)
                    .sorted(Comparator.reverseOrder())
                    .firstOrNull();
            if (highest != null) {
                return highest;
            }
            logger.warn("No SwMgrReleaseID folder found in ProgramDir. Using currentVersion instead");
            return getCurrentVersion();
        } catch (IOException ex) {
            // Falling back to the running release means a listing failure makes
            // isAfterSoftwareManagerUpdate return false instead of throwing.
            logger.warn(String.format("Error finding highest SwMgrReleaseID: '%s'. Using currentVersion instead.", ex.getMessage()), ex);
            return getCurrentVersion();
        }
    }
}
