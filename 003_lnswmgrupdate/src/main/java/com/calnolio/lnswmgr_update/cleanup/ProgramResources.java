package com.calnolio.lnswmgr_update.cleanup;

import com.calnolio.file.DirectoryPath;
import com.calnolio.file.FilePath;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Common handling of program resources and native libraries stored in a resource directory.
 */
abstract class ProgramResources {

    static final String NATIVE_LIBS_DIR_NAME = "nativelibs";

    /**
     * the directory that needs resource cleanup - each subclass provides its own
     */
    abstract DirectoryPath resourceDirectory();

    /**
     * Non-recursive: only regular files directly in the resource directory are collected, so the
     * nativelibs directory itself is never included. Names starting with '$' are excluded.
     */
    final Set<FilePath> collectProgramResources() throws IOException {
        DirectoryPath resourceDir = resourceDirectory();
        Logger logger = LogManager.getLogger();
        logger.trace("collecting program resources in directory: {}", resourceDir);
        try (var children = resourceDir.children()) {
            Set<FilePath> resources = children.filter(c -> c.isExistingFile())
                    .map(c -> c.toExistingFilePath())
                    // ignore files starting with '$'
                    .filter(f -> !f.name().startsWith("$"))
                    .collect(Collectors.toSet());
            return resources;
        } catch (UncheckedIOException e) {
            // I/O errors raised while the stream is consumed arrive wrapped and are rethrown as
            // the original IOException.
            throw e.getCause();
        }
    }

    final Set<DirectoryPath> collectNativeLibs() throws IOException {
        Logger logger = LogManager.getLogger();
        logger.trace("collecting native libs resources");
        DirectoryPath nativeLibsDir = resourceDirectory().directoryPathOf(NATIVE_LIBS_DIR_NAME);
        if (!nativeLibsDir.exists()) {
            // A missing nativelibs directory yields an empty, immutable set rather than an error.
            return Collections.emptySet();
        }
        try (var children = nativeLibsDir.children()) {
            Set<DirectoryPath> resources = children.filter(c -> c.isExistingDirectory())
                    .map(c -> c.toExistingDirectoryPath())
                    .collect(Collectors.toSet());
            return resources;
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }

    /**
     * Best effort: a failed deletion is logged at trace level, and the remaining resources are
     * still processed.
     */
    final void deleteProgramResources(Set<FilePath> programResources) {
        Logger logger = LogManager.getLogger();
        for (FilePath resource : programResources) {
            try {
                resource.deleteIfExists();
                logger.trace("deleted program resource: {}", resource);
            } catch (IOException e) {
                logger.trace("could not delete program resource: {}", resource);
            }
        }
    }

    /**
     * Each directory may be left partly deleted if an error occurs. The error is logged at trace
     * level and the loop continues.
     */
    final void deleteNativeLibs(Set<DirectoryPath> nativeLibs) {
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

}
