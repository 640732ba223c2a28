/*
 * Replaces installed executables with ".new" files from a patch directory, in a way specific to
 * each operating system. create picks the Windows, Linux or macOS subclass for the running system.
 * Subclasses name the files to patch and implement copying attributes and the patch step itself.
 * applyAvailablePatches patches each listed file that has a ".new" counterpart, deletes ".old"
 * files in the installation directory, then calls the finalizePatch hook.
 */
package com.calnolio.lnswmgr_update;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.set.ISet;
import com.calnolio.base.misc.OperatingSystem;
import com.calnolio.base.sugar.ShouldNeverHappenException;
import com.calnolio.file.DirectoryPath;
import com.calnolio.file.FilePath;
import com.calnolio.file.FileSystemPath;
import com.calnolio.lnswmgr_update._internal.MacOSExecutablePatcher;
import com.calnolio.lnswmgr_update._internal.UnixExecutablePatcher;
import com.calnolio.lnswmgr_update._internal.WindowsExecutablePatcher;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class ExecutablePatcher {
    protected static final String PATCHED_FILE_SUFFIX = ".new";
    private static final String GRAVEYARD_FILE_SUFFIX = ".old";

    protected static final Logger LOGGER = LogManager.getLogger("Executable Patcher");

    public static ExecutablePatcher create() {
        return switch (OperatingSystem.get()) {
            case WINDOWS -> new WindowsExecutablePatcher();
            case LINUX -> new UnixExecutablePatcher();
            case MAC_OS -> new MacOSExecutablePatcher();
            // Any other operating system is rejected.
            default -> throw new ShouldNeverHappenException();
        };
    }

    public boolean isPatchAvailable(DirectoryPath patchesDirectory) {
        // Expected patch names are each patchable file's name plus ".new", so x becomes x.new.
        var patchableFiles = ISet.ofAll(
                getFilesToPatch()
                        .map(patchableFile -> patchableFile.patchedName + PATCHED_FILE_SUFFIX)
        );
        try (var childIterator = patchesDirectory.children()) {
            return childIterator.anyMatch(entry -> patchableFiles.contains(entry.name()));
        } catch (IOException ex) {
            LOGGER.error("Failed to determine if patch is available, assuming no.", ex);
            // An unreadable patch directory counts as no patch available.
            return false;
        }
    }

    protected abstract ObjectIterable<PatchableFile> getFilesToPatch();

    /**
     * in is the .new file, out the installed target; applyAvailablePatches passes the installation
     * directory as tempDirectory.
     */
    protected abstract void patchFile(FilePath in, FilePath out, DirectoryPath tempDirectory) throws IOException;

    /**
     * Called with the installed file as source and the .new file as target, only when the
     * installed file exists.
     */
    protected abstract void copyFileAttributes(FilePath source, FilePath target) throws IOException;

    void applyAvailablePatches(DirectoryPath patchDirectory, DirectoryPath installationDirectory) throws IOException {
        for (var patchedFile : getFilesToPatch()) {
            var patchFile = patchDirectory.filePathOf(patchedFile.patchedName + PATCHED_FILE_SUFFIX);

            // Can't patch, if we don't have what to patch with
            if (!patchFile.exists()) continue;
            // A failure on one file is logged, and the loop moves on to the next one.
            try {
                // Transfer file permissions/attributes from the original file to the patched one.
                if (patchedFile.target.exists()) copyFileAttributes(patchedFile.target, patchFile);
                patchFile(patchFile, patchedFile.target, installationDirectory);
                LOGGER.info("Successfully patched file: " + patchedFile.target);
            } catch (IOException ex) {
                LOGGER.error("Failed to patch file: " + patchedFile.target + ", skipping.", ex);
            }
        }

        // Runs after all patch attempts, whether or not they succeeded; a failure to list the
        // directory propagates, but a failed single delete is only logged.
        try (var graveyard = installationDirectory.children()
                .filter(file -> file.name().endsWith(GRAVEYARD_FILE_SUFFIX))
                .map(FileSystemPath::toExistingFilePath)
        ) {
            graveyard.forEach(file -> {
                try {
                    file.delete();
                } catch (IOException e) {
                    LOGGER.info("Failed to delete old file " + file.name() + ", skipping.", e);
                }
            });
        }

        // Called even when some patches failed.
        finalizePatch();
    }

    /**
     * Reserves a unique name starting with name and ending in ".old" by creating a temp file and
     * deleting it, so the returned path does not exist; later runs of applyAvailablePatches delete
     * such files.
     */
    protected FilePath createGraveyardFilePath(DirectoryPath installationDirectory, String name) throws IOException {
        // Find a non existing name in this directory.
        var temporaryFile = installationDirectory.createTempFile(name, GRAVEYARD_FILE_SUFFIX);
        temporaryFile.deleteIfExists();
        return temporaryFile;
    }

    /**
     * Hook at the end of applyAvailablePatches; it does nothing by default.
     */
    protected void finalizePatch() {
    }

    /**
     * patchedName is looked up with ".new" in the patch directory; target is the installed file it
     * replaces.
     */
    protected static class PatchableFile {
        public final String patchedName;
        public final FilePath target;

        public PatchableFile(String patchedName, FilePath target) {
            this.patchedName = patchedName;
            this.target = target;
        }
    }
}
