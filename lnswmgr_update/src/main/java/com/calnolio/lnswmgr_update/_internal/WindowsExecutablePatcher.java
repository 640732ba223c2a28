/*
 * Replaces a fixed set of Windows executables by moving each new file into its install location.
 * Any existing file is first moved aside into a graveyard directory and moved back if installing
 * the new one fails.
 */
package com.calnolio.lnswmgr_update._internal;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.file.DirectoryPath;
import com.calnolio.file.FilePath;
import com.calnolio.file.ShallOverwriteFileCallback;
import com.calnolio.lnswmgr_update.ExecutablePatcher;
import com.calnolio.program.ProgramPaths;

import java.io.IOException;

/**
 * Provides the platform specific partial implementation of {@link ExecutablePatcher}
 * for Windows systems.
 * 
 */
public final class WindowsExecutablePatcher extends ExecutablePatcher {

    /**
     * {@inheritDoc}
     */
    @Override
    protected ObjectIterable<PatchableFile> getFilesToPatch() {
        // Each table entry becomes a PatchableFile pairing the executable name with its full path
        // inside the mapped directory.
        return patchableFiles.map(entry -> new PatchableFile(entry.key(), entry.value().filePathOf(entry.key())));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void patchFile(FilePath source, FilePath destFile, DirectoryPath graveyardDir) throws IOException {
        // Stays null when no destination existed, so the failure path has nothing to restore.
        FilePath oldDestFile = null;
        if (destFile.exists()) {
            oldDestFile = createGraveyardFilePath(graveyardDir, destFile.name());
            // Throwing on an existing target stops a same-named graveyard file from being
            // replaced.
            destFile.moveTo(oldDestFile, ShallOverwriteFileCallback.THROW_IO_EXCEPTION);
        }
        try {
            source.moveTo(destFile, ShallOverwriteFileCallback.THROW_IO_EXCEPTION);
        } catch (IOException ex) {
            // Overwrite lets the old file replace anything a failed move left behind, after which
            // the original exception is rethrown.
            if (oldDestFile != null) oldDestFile.moveTo(destFile, ShallOverwriteFileCallback.OVERWRITE);
            throw ex;
        }
    }

    /**
     * TODO NOT IMPLEMENTED ON WINDOWS YET
     */
    @Override
    protected void copyFileAttributes(FilePath src, FilePath dst) {}

    /**
     * Resolved once at class initialization from ProgramPaths.
     */
    private static final IMap<String, DirectoryPath> patchableFiles = IMap.ofAll(ObjectIterable.of(
        RMap.Entry.of("CalnoLio.exe", ProgramPaths.get().programDirectory.binDirectory),
        RMap.Entry.of("CalnoLioAdmin.exe", ProgramPaths.get().programDirectory.binDirectory),
        RMap.Entry.of("CalnoLioKickStart.exe", ProgramPaths.get().programDirectory.binDirectory),
        RMap.Entry.of("CalnoLioConsole.exe", ProgramPaths.get().programDirectory.path),
        RMap.Entry.of("CalnoLioSoftwareManager.exe", ProgramPaths.get().programDirectory.path)
    ));

}
