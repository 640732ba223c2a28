package com.calnolio.lnswmgr_update.cleanup;

import com.calnolio.file.DirectoryPath;
import com.calnolio.file.FilePath;
import com.calnolio.file.JdkFileBridge;
import com.calnolio.lnswmgr_update.util.PathsUtil;
import com.calnolio.program.ProgramDescriptor;
import com.calnolio.program.ProgramPaths;
import com.calnolio.program.ProgramResource;
import com.calnolio.program.ProgramType;
import com.calnolio.singleinstance.SingleInstance;
import com.calnolio.singleinstance.SingleInstanceManager;
import com.calnolio.singleinstance.lock.CombinedLocks;
import com.calnolio.singleinstance.lock.LockGuard;
import com.calnolio.singleinstance.lock.LockInterruptedException;
import com.calnolio.singleinstance.lock.LockTimeoutException;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class is used to clean resources missing in any installed program descriptors.
 * Program folders and program descriptors themselves are not directly affected.
 *
 */
public final class CleanupProgramDataTask extends ResourceCleanupTask {

    private static final Logger logger = LogManager.getLogger(CleanupProgramDataTask.class);

    // ============================================================================================

    /**
     * Empty private ctor.
     */
    private CleanupProgramDataTask() { }

    // ============================================================================================

    /**
     * Deletes all unused resources. Resources used by online programs are kept.
     * <p>
     * A resource is considered unused if it is not used by any installed program. Resource directories may exist without resources or
     * the resource directory may not exist at all.
     * <p>
     * An alternative cleanup mode is available via {@link #deleteUnusedResources(boolean)}.
     * <p>
     * All temporary directories taken from the {@link PathsUtil} are removed before exiting.
     *
     * @throws IOException
     *             if an error occurs
     */
    public static void deleteUnusedResources() throws IOException {
        deleteUnusedResources(false);
    }

    /**
     * Deletes all unused resources, optionally also the resources still used by online programs.
     * <p>
     * A resource is considered unused if it is not used by any installed program. Resource directories may exist without resources or
     * the resource directory may not exist at all.
     * <p>
     * All temporary directories taken from the {@link PathsUtil} are removed before exiting.
     *
     * @param deleteOnlineProgramResources
     *            whether resources of <b>online</b> programs should be removed too
     * @throws IOException
     *             if an error occurs
     */
    public static void deleteUnusedResources(boolean deleteOnlineProgramResources) throws IOException {
        final CleanupProgramDataTask task = new CleanupProgramDataTask();
        task.runCleanup(deleteOnlineProgramResources);
    }

    // ============================================================================================

    @Override
    DirectoryPath getResourceDirectory() {
        return ProgramPaths.get().programDataDirectory.resourceDirectory;
    }

    // ============================================================================================

    private void runCleanup(boolean deleteOnlineProgramResources) throws IOException {
        logger.trace("start cleanup of unused resources using deleteOnlineProgramResources={}", deleteOnlineProgramResources);

        // Deleted in the outer finally on every path, including when another cleanup is already
        // running or the lock times out.
        final @NotNull DirectoryPath newProgramsDir = PathsUtil.getNewProgramsDir(true);
        try {
            // --------------------------------------------------------------------------
            // SECTION: Single-Instance guarantee

            final SingleInstance singleInstance = acquireSingleInstance(newProgramsDir);
            // Returning here still runs the outer finally, so the temporary directory is removed.
            if (singleInstance == null) {
                logger.trace("another cleanup is already running - stopping this cleanup task");
                return;
            }
            try {
                // ----------------------------------------------------------------------
                // SECTION: Find unused resources

                // 1. collect resources files and native libraries to delete
                final Set<FilePath> unusedProgramResources = collectResourceFiles();
                // Both sets start with everything on disk; whatever no descriptor claims below is
                // deleted in steps 4 and 5.
                final Set<DirectoryPath> unusedNativeLibs = collectNativeLibDirectories();

                // 2. read all installed program descriptors
                logger.trace("acquiring lock on '{}'", newProgramsDir);
                // Exclusive lock with a 5 second limit; on timeout or interrupt the cleanup is
                // logged and abandoned without deleting anything or throwing.
                try (LockGuard lock = CombinedLocks.exclusiveLock(JdkFileBridge.toJdkPath(newProgramsDir), Duration.ofSeconds(5L));) {
                    logger.trace("collecting program descriptors");

                    // Filled by both collectors; these descriptors are renamed and add no
                    // references.
                    final Set<Path> defectiveDescriptors = new HashSet<>();
                    final Set<ProgramDescriptor> programDescriptors = new HashSet<>();
                    // Installed and newly staged descriptors both count as users, so resources of
                    // programs waiting to be installed are kept.
                    programDescriptors.addAll(CleanupUtils.collectProgramDescriptors(defectiveDescriptors));
                    programDescriptors.addAll(CleanupUtils.collectProgramDescriptorsIn(newProgramsDir, defectiveDescriptors));

                    // 2.1 Rename all invalid program descriptor
                    defectiveDescriptors.forEach(CleanupUtils::renameDefectiveProgramDescriptor);

                    DirectoryPath resourceDir = getResourceDirectory();
                    logger.trace("Evaluating referenced program resources in {}", resourceDir);
                    @NotNull DirectoryPath nativeLibsDir = resourceDir.directoryPathOf("nativelibs");

                    // 3. keep all referenced resources
                    for (ProgramDescriptor pd : programDescriptors) {
                        // skip online programs if their resources should be deleted
                        if (deleteOnlineProgramResources && pd.programType == ProgramType.ONLINE) {
                            // The resources of this online program stay in the unused sets and are
                            // therefore deleted.
                            continue;
                        }

                        // remove path of referenced program resource if they are found
                        for (ProgramResource resource : pd.programResources) {
                            // Returns true only if the file was collected; referenced resources
                            // missing on disk are ignored. This relies on the built path being
                            // equal to the collected one.
                            boolean resourceExists = unusedProgramResources.remove(resourceDir.filePathOf(resource.relativePath));
                            if (resourceExists) logger.trace("keeping referenced program resource at {}", resource.relativePath);

                            // A native library directory is kept only for resources that extract
                            // native libraries; the directory name is derived from the resource's
                            // relative path.
                            if (resource.extractNativeLibraries) {
                                unusedNativeLibs.remove(nativeLibsDir.directoryPathOf(PathsUtil.getNativeLibsDirName(resource.relativePath)));
                            }
                        }
                    }

                    // 4. purge all unused program resources
                    deleteResourceFiles(unusedProgramResources);

                    // 5. purge all unused native libs
                    deleteNativeLibDirectories(unusedNativeLibs);

                    logger.trace("cleanup successful");
                } catch (LockTimeoutException | LockInterruptedException ex) {
                    logger.info("could not acquire lock for cleanup task - cleanup aborted", ex);
                }
            } finally {
                // Released in finally, so the instance is also freed when a collection or delete
                // step throws or the lock is not acquired.
                singleInstance.destroy();
            }
        } finally {
            CleanupUtils.deleteIfNoDirectoryChildren(newProgramsDir);
        }
    }

    /**
     * Checks whether a single instance is already running and, if not, registers one.
     *
     * @return <code>SingleInstance</code> if it could be registered locally, <code>null</code> if another single instance is already
     * running
     * @throws IOException
     * if any form of error happens on file system level
     */
    @Nullable
    private SingleInstance acquireSingleInstance(@NotNull DirectoryPath workingDirectory) throws IOException {
        // A running instance means another cleanup is active, so no registration is attempted.
        if (SingleInstanceManager.isSingleInstanceRunning(JdkFileBridge.toJdkPath(workingDirectory))) {
            return null;
        }

        final SingleInstance singleInstance = SingleInstanceManager.initSingleInstance(JdkFileBridge.toJdkPath(workingDirectory), logger::error);
        // Registration can still return an instance owned elsewhere; it is destroyed and null is
        // returned as if one were already running.
        if (!singleInstance.isLocal()) {
            singleInstance.destroy();
            return null;
        } else {
            return singleInstance;
        }
    }

}
