/*
 * Deletes from a resource directory the files and native-library directories that no program
 * descriptor refers to. cleanUp gathers the installed and staged descriptors and adds the given
 * one. It then makes an anonymous subclass that supplies the directory and calls
 * deleteUnreferencedResources. That method lists the candidates, which are top-level files plus
 * the child directories of nativelibs. It strikes out every path that a descriptor's resources
 * name and deletes what is left. I/O errors while listing reach the caller as IOException, but a
 * failed deletion is only logged, and the cleanup goes on.
 */
package com.calnolio.lnswmgr_update.cleanup;

import com.calnolio.file.DirectoryPath;
import com.calnolio.file.FilePath;
import com.calnolio.lnswmgr_update.InstallationContext;
import com.calnolio.lnswmgr_update.util.PathsUtil;
import com.calnolio.program.ProgramDescriptor;
import com.calnolio.program.ProgramResource;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Common handling of program resources and native libraries stored in a resource directory.
 */
public abstract class ResourceCleanupTask {

    /**
     * The subfolder of the resource directory whose child directories are matched against names
     * built by PathsUtil.getNativeLibsDirName.
     */
    static final String NATIVE_LIBS_DIR_NAME = "nativelibs";

    /**
     * Deletes from the resource directory the resource files and native library directories that neither
     * the given descriptor nor any installed or staged (newprograms) descriptor references.
     */
    public static void cleanUp(InstallationContext context, ProgramDescriptor programDescriptor, DirectoryPath resourceDirectory)
            throws IOException, InterruptedException {
        // Runs before any listing or deleting, so if it ends the call by throwing, nothing has
        // been removed yet.
        context.checkUserAborted();
        List<ProgramDescriptor> descriptors = collectInstalledAndStagedDescriptors();
        // Adding the given descriptor keeps its resources even when it is neither installed nor
        // staged yet; this relies on the list being mutable.
        descriptors.add(programDescriptor);
        // The abstract base needs only getResourceDirectory, so an anonymous subclass binds the
        // caller's directory.
        new ResourceCleanupTask() {
            @Override
            DirectoryPath getResourceDirectory() {
                return resourceDirectory;
            }
        }.deleteUnreferencedResources(descriptors);
    }

    /**
     * Installed descriptors, with those staged in the newprograms directory; defective ones are skipped.
     */
    static List<ProgramDescriptor> collectInstalledAndStagedDescriptors() throws IOException {
        // The same set is passed to both collecting calls.
        Set<Path> defectiveDescriptors = new HashSet<>();
        // Copying into an ArrayList gives cleanUp a list it can add to.
        List<ProgramDescriptor> descriptors = new ArrayList<>(CleanupUtils.collectProgramDescriptors(defectiveDescriptors));
        descriptors.addAll(CleanupUtils.collectProgramDescriptorsIn(PathsUtil.getNewProgramsDir(false), defectiveDescriptors));
        return descriptors;
    }

    /**
     * the directory that needs resource cleanup - each subclass provides its own
     */
    abstract DirectoryPath getResourceDirectory();

    /**
     * Returns the regular files directly inside the resource directory, so subdirectories,
     * nativelibs included, are never candidates. For example, a directory holding a.jar, $tmp.jar
     * and nativelibs/ yields {a.jar}.
     */
    final Set<FilePath> collectResourceFiles() throws IOException {
        DirectoryPath resourceDir = getResourceDirectory();
        Logger logger = LogManager.getLogger();
        logger.trace("collecting program resources in directory: {}", resourceDir);
        if (!resourceDir.exists()) {
            // The resource directory may not exist at all, which leaves nothing to collect.
            return Collections.emptySet();
        }
        // Try-with-resources closes the directory listing, even when collecting fails.
        try (var children = resourceDir.children()) {
            return children.filter(c -> c.isExistingFile())
                    .map(c -> c.toExistingFilePath())
                    // ignore files starting with '$'
                    .filter(f -> !f.name().startsWith("$"))
                    .collect(Collectors.toSet());
        } catch (UncheckedIOException e) {
            // An I/O error raised while the stream is consumed arrives wrapped; unwrapping it lets
            // callers see the declared IOException.
            throw e.getCause();
        }
    }

    /**
     * Only directories under nativelibs are candidates; plain files there are neither returned nor
     * deleted. A missing nativelibs gives an empty set.
     */
    final Set<DirectoryPath> collectNativeLibDirectories() throws IOException {
        Logger logger = LogManager.getLogger();
        logger.trace("collecting native libs resources");
        DirectoryPath nativeLibsDir = getResourceDirectory().directoryPathOf(NATIVE_LIBS_DIR_NAME);
        if (!nativeLibsDir.exists()) {
            return Collections.emptySet();
        }
        try (var children = nativeLibsDir.children()) {
            return children.filter(c -> c.isExistingDirectory())
                    .map(c -> c.toExistingDirectoryPath())
                    .collect(Collectors.toSet());
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }

    /**
     * Each file is deleted on its own. An IOException is logged at trace level and the loop moves
     * on, so one undeletable file does not keep the rest from going.
     */
    final void deleteResourceFiles(Set<FilePath> programResources) {
        Logger logger = LogManager.getLogger();
        for (FilePath resource : programResources) {
            try {
                // A file that vanished after it was listed is not an error here.
                resource.deleteIfExists();
                logger.trace("deleted program resource: {}", resource);
            } catch (IOException e) {
                logger.trace("could not delete program resource: {}", resource);
            }
        }
    }

    /**
     * Same pattern as deleteResourceFiles: a directory tree that cannot be deleted is logged and
     * skipped.
     */
    final void deleteNativeLibDirectories(Set<DirectoryPath> nativeLibs) {
        Logger logger = LogManager.getLogger();
        for (DirectoryPath resource : nativeLibs) {
            try {
                CleanupUtils.deleteDirectoryTree(resource);
                logger.trace("deleted native lib: {}", resource);
            } catch (IOException e) {
                logger.trace("could not delete native lib: {}", resource);
            }
        }
    }

    /**
     * Keeps the resource files and native library directories that the descriptors reference, and
     * deletes the rest.
     */
    final void deleteUnreferencedResources(Collection<ProgramDescriptor> descriptors) throws IOException {
        // Both sets start as every candidate. Removing each referenced path leaves exactly the
        // unreferenced ones.
        Set<FilePath> unreferencedFiles = collectResourceFiles();
        Set<DirectoryPath> unreferencedNativeLibs = collectNativeLibDirectories();
        DirectoryPath nativeLibsDir = getResourceDirectory().directoryPathOf(NATIVE_LIBS_DIR_NAME);
        for (ProgramDescriptor descriptor : descriptors) {
            for (ProgramResource resource : descriptor.programResources) {
                // Resolving the relative path against the resource directory builds the same kind
                // of path that collectResourceFiles produced, so a match removes it.
                unreferencedFiles.remove(getResourceDirectory().filePathOf(resource.relativePath));
                // The native-lib directory is kept only while some resource still sets
                // extractNativeLibraries. A resource that stops extracting keeps its file but
                // loses its directory.
                if (resource.extractNativeLibraries) {
                    unreferencedNativeLibs.remove(nativeLibsDir.directoryPathOf(PathsUtil.getNativeLibsDirName(resource.relativePath)));
                }
            }
        }
        // Deletion starts only after every descriptor has been matched, so a resource that several
        // descriptors share survives if any one of them references it.
        deleteResourceFiles(unreferencedFiles);
        deleteNativeLibDirectories(unreferencedNativeLibs);
    }
}
