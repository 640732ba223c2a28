package com.calnolio.lnswmgr_update.cleanup;

import com.calnolio.file.DirectoryPath;
import com.calnolio.program.ProgramPaths;

import java.io.IOException;

/**
 * Deletes the resources in the program directory that no installed or staged program descriptor uses.
 */
public final class CleanupProgramDirTask extends ResourceCleanupTask {

    private CleanupProgramDirTask() {
    }

    /**
     * Defective descriptors are left for {@link CleanupProgramDataTask} to rename.
     */
    public static void deleteUnusedResources() throws IOException {
        var task = new CleanupProgramDirTask();
        task.deleteUnreferencedResources(collectInstalledAndStagedDescriptors());
    }

    @Override
    DirectoryPath getResourceDirectory() {
        return ProgramPaths.get().programDirectory.resourceDirectory;
    }
}
