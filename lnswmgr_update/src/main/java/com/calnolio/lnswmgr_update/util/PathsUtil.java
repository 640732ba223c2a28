package com.calnolio.lnswmgr_update.util;

import com.calnolio.file.DirectoryPath;
import com.calnolio.file.RelativeFileSystemPath;
import com.calnolio.program.ProgramDescriptor;
import com.calnolio.program.ProgramPaths;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.jetbrains.annotations.NotNull;

public final class PathsUtil {

    /**
     * Calculate the name of the file storing the software release of the program descriptor.
     */
    @NotNull
    public static String calcProgramDescriptorFileName(ProgramDescriptor programDescriptor) {
        return programDescriptor.programId + "-" + programDescriptor.swReleaseInfo.swReleaseId + ".ln6";
    }

    /**
     * Make the name of a local directory based on {@code remoteName} and {@code subPath}.
     */
    @NotNull
    public static String makeDirectoryName(String remoteName, String subPath) {
        // A blank sub path adds neither a suffix nor the separating hyphen.
        if (!subPath.isBlank()) {
            remoteName = remoteName + "-" + subPath;
        }
        // Slashes are dropped before the second pass, so they vanish instead of becoming hyphens.
        // Every other character outside letters, digits, dot, hyphen and underscore becomes a
        // hyphen. Example: "repo/a b" with sub path "x" gives "repoa-b-x".
        return remoteName.replaceAll("/", "").replaceAll("[^a-zA-Z\\d.\\-_]", "-");
    }

    private PathsUtil() {
        // Throwing also blocks instantiation through reflection.
        throw new UnsupportedOperationException("cannot create instance");
    }

    @NotNull
    private static DirectoryPath getOfflineSoftwareManagerInstallDir() {
        return ProgramPaths.get().programDataDirectory.offlineProgramRootDirectory.directoryPathOf(".manager");
    }

    @NotNull
    public static DirectoryPath getSoftwareManagerInstallDir() {
        return ProgramPaths.get().programDataDirectory.onlineProgramRootDirectory.directoryPathOf(".manager");
    }

    /**
     * @return the directory where the manager stores its config files. {@code .manager/config}.
     */
    @NotNull
    public static DirectoryPath getSoftwareManagerConfigDir() throws IOException {
        @NotNull DirectoryPath dir = PathsUtil.getSoftwareManagerInstallDir().directoryPathOf("config");
        dir.createIfNotExists();
        return dir;
    }

    /**
     * @return the directory where the manager stores the global config files in offline environment. {@code .manager/config}.
     */
    @NotNull
    public static DirectoryPath getGlobalSoftwareManagerConfigDir() throws IOException {
        @NotNull DirectoryPath dir = getOfflineSoftwareManagerInstallDir().directoryPathOf("config");
        dir.createIfNotExists();
        return dir;
    }

    /**
     * @return the directory where the manager stores its temporary files. {@code .manager/temp}.
     */
    @NotNull
    public static DirectoryPath getSoftwareManagerTempDir() throws IOException {
        @NotNull DirectoryPath res = PathsUtil.getSoftwareManagerInstallDir().directoryPathOf("temp");
        res.createIfNotExists();
        return res;
    }

    /**
     * @return the directory where the manager stores the installation packages for new
     * versions of programs. {@code .manager/newprograms}.
     */
    @Deprecated
    @NotNull
    public static DirectoryPath getNewProgramsDir() throws IOException {
        return getNewProgramsDir(true);
    }

    /**
     * @param createIfMissing Flag if the folder should be created.
     * @return the directory where the manager stores the installation packages for new
     * versions of programs. {@code .manager/newprograms}.
     */
    @NotNull
    public static DirectoryPath getNewProgramsDir(final boolean createIfMissing) throws IOException {
        // Unlike the other manager directories, this one sits under the data directory path
        // itself, not under the online program root.
        @NotNull DirectoryPath res = ProgramPaths.get().programDataDirectory.path
                .directoryPathOf(".manager")
                .directoryPathOf("newprograms");
        // With false, the returned directory may not exist yet.
        if (createIfMissing) {
            // Logs only when the directory is actually about to be created.
            if (!res.exists()) {
                LogManager.getLogger(PathsUtil.class).debug("creating newprograms dir");
            }
            res.createIfNotExists();
        }
        return res;
    }

    /**
     * convert the filename of a jar product in a directory name for the native libraries needed
     * by this product
     */
    public static RelativeFileSystemPath getNativeLibsDirName(RelativeFileSystemPath productFilename) {
        // Cuts at the last ".jar" wherever it occurs, so "tool.jar" gives "tool". A name without
        // ".jar" is returned as the same object.
        int dotJarPos = productFilename.toString().lastIndexOf(".jar");
        if (dotJarPos < 0)
            return productFilename;
        return RelativeFileSystemPath.of(productFilename.toString().substring(0, dotJarPos));
    }

}
