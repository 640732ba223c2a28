package com.calnolio.lnswmgr_update.cleanup;

import com.calnolio.base.collection.list.WList;
import com.calnolio.file.DirectoryPath;
import com.calnolio.file.FilePath;
import com.calnolio.file.FileSystemPath;
import com.calnolio.file.JdkFileBridge;
import com.calnolio.file.ShallOverwriteFileCallback;
import com.calnolio.lnswmgr_update.util.PathsUtil;
import com.calnolio.program.ProgramDescriptor;
import com.calnolio.program.ProgramPaths;
import com.calnolio.program.SwReleaseDirectory;
import com.calnolio.singleinstance.lock.CombinedLocks;
import com.calnolio.singleinstance.lock.LockGuard;
import com.calnolio.singleinstance.lock.LockInterruptedException;
import com.calnolio.singleinstance.lock.LockTimeoutException;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static utility methods of common interest for the cleanup packages.
 */
public final class CleanupUtils {
    private static final Logger log = LogManager.getLogger(CleanupUtils.class);

    private CleanupUtils() {}

    /**
     * Adds an offline program to the new programs directory, by copying the given source file
     * to a newly created program directory. Acquires a shared lock on the new programs dir for this purpose.
     *
     * @param programName name of the program directory to create under new programs directory
     * @param sourceFile path to the source file to copy
     * @param destinationFileName name of the copied file (.ln6 is appended if missing)
     * @return the newly created program directory
     * @throws IOException exceptions occurring during copy
     * @throws LockTimeoutException if the shared lock cannot be acquired within five seconds
     */
    @NotNull
    public static DirectoryPath addProgramDescriptorToNewPrograms(String programName, FilePath sourceFile, String destinationFileName) throws IOException, LockTimeoutException, LockInterruptedException {
        @NotNull DirectoryPath newProgramsDir = PathsUtil.getNewProgramsDir(true);

        // The random suffix gives each call its own directory, so two adds of the same program
        // name never meet in the copy below, which throws if the target file exists.
        @NotNull DirectoryPath programDir = newProgramsDir.directoryPathOf(programName + "-" + UUID.randomUUID());

        try (LockGuard ignored = CombinedLocks.sharedLock(JdkFileBridge.toJdkPath(newProgramsDir), Duration.ofSeconds(5))) {
            programDir.createIfNotExists();
            String ln6FileName = destinationFileName;
            // "foo" becomes "foo.ln6", while "foo.ln6" stays as it is.
            if (!ln6FileName.endsWith(".ln6")) {
                ln6FileName += ".ln6";
            }
            sourceFile.copyTo(programDir.filePathOf(ln6FileName), ShallOverwriteFileCallback.THROW_IO_EXCEPTION);
        }

        return programDir;
    }

    /**
     * Acquires a shared lock on the new programs directory and recursively deletes the given
     * program directory located under it. Afterwards the new programs directory is deleted if it
     * has no subdirectories left.
     *
     * @throws IllegalArgumentException if the given directory is not located under the new programs directory
     * @throws IOException exceptions occurring during delete
     * @throws LockTimeoutException if the shared lock cannot be acquired within five seconds
     */
    public static void deleteNewProgramsDir(DirectoryPath programDir) throws IOException, LockTimeoutException, LockInterruptedException {
        @NotNull DirectoryPath newProgramsDir = PathsUtil.getNewProgramsDir(false);
        // The new programs directory itself is rejected, so this method never deletes the shared
        // root through deleteContentsExcept.
        if (!newProgramsDir.equals(programDir) && programDir.toString().startsWith(newProgramsDir.toString())) {
            if (newProgramsDir.exists()) {
                try (LockGuard ignored = CombinedLocks.sharedLock(JdkFileBridge.toJdkPath(newProgramsDir), Duration.ofSeconds(5))) {
                    // No files to keep are passed, so everything under programDir is deleted, and
                    // programDir itself goes once it is empty, since the walk also post-visits its
                    // start directory.
                    deleteContentsExcept(programDir);
                }
                finally {
                    // This runs after the lock is released, and also when acquiring the lock times
                    // out or the delete fails. deleteIfEmpty logs IOExceptions instead of
                    // throwing, so an exception from the try is not replaced by one from here.
                    deleteIfEmpty(newProgramsDir);
                }
            }
        }
        else {
            throw new IllegalArgumentException(String.format("the given directory must be located under %s", newProgramsDir));
        }
    }

    /**
     * Recursively walks over the offline and online program directories and collects all program
     * descriptors (.ln6 files) that can be found in an installation or program repository.
     * This assumes that we have a directory tree conforming to the following constraints:
     * <pre>
     * <i> This Directory</i> (aka rootProgramsDirectory)
     *   └-- Udk, Vendor, ...
     *      └-- UdkX.Y.Z (aka a SW version directory or swVersionDirectory)  <-- depth 2
     *              └-- foo.ln6</pre>
     *
     * @param defectivePDFiles set of pd files defective files to add the invalid file to (if not null)
     * @return the collected program descriptors
     */
    static List<ProgramDescriptor> collectProgramDescriptors(
            @Nullable Set<Path> defectivePDFiles) throws IOException {
        var result = new ArrayList<ProgramDescriptor>();
        // when walking the offline program tree, we stop at nesting level 2
        // when walking the online program tree we stop at level 4
        walkProgramTree(ProgramPaths.get().programDataDirectory.offlineProgramRootDirectory, (nestingLevel, path) ->
                (nestingLevel == 2)
                        ? SwReleaseDirectory.isValid(path.getFileName().toString())
                        : nestingLevel < 2, result, defectivePDFiles);

        DirectoryPath onlineProgramsParentDir = ProgramPaths.get().programDataDirectory.onlineProgramRootDirectory.parent();
        // The walk starts one level above the online root, so the online root itself counts as
        // depth 1 and directories down to depth 4 are entered.
        walkProgramTree(onlineProgramsParentDir, (nestingLevel, path) -> (nestingLevel <= 4), result, defectivePDFiles);

        return result;
    }

    /**
     * Recursively walks the given directory and collects all program descriptors (.ln6 files).
     *
     * @param defectivePDFiles set of pd files defective files to add the invalid file to (if not null)
     * @return the collected program descriptors
     */
    static List<ProgramDescriptor> collectProgramDescriptorsUnder(
            @NotNull DirectoryPath programsRootDir,
            @Nullable Set<Path> defectivePDFiles) throws IOException {
        var result = new ArrayList<ProgramDescriptor>();
        // walk the whole tree.
        walkProgramTree(programsRootDir, (nestingLevel, path) -> true, result, defectivePDFiles);
        return result;
    }

    /**
     * Tries to a) rename the given file to filename.old, and b) delete it.
     *
     * @param xdkFilePath path to the file to move
     */
    public static void renameAndDelete(@NotNull FileSystemPath xdkFilePath) throws IOException {
        // create move path
        var deletedFilename = xdkFilePath.name() + ".old";
        // foo.jar becomes foo.jar.old in the same directory.
        var movedPath = xdkFilePath.parent().fileSystemPathOf(deletedFilename);
        // Missing paths and directories are left untouched.
        if (xdkFilePath.isExistingFile()) {
            // move file out of the way
            xdkFilePath.toExistingFilePath().moveTo(FilePath.of(movedPath.toString()), ShallOverwriteFileCallback.OVERWRITE);
            // delete file
            deleteExistingFile(movedPath);
        }
    }

    /**
     * Renames the file pointed to by the path to a {@code *.bad} filename
     */
    public static void renameDefectiveProgramDescriptor(@NotNull Path programDescriptorPath) {
        log.warn("Defective program descriptor file found, renaming it to *.bad: " + programDescriptorPath);
        try {
            FilePath file = FilePath.of(programDescriptorPath.toAbsolutePath().toString());
            if (file.exists()) {
                // foo.ln6 becomes foo.ln6.bad. The new name no longer ends with .ln6, so later
                // walks skip it, and an older .bad file of the same name is replaced.
                file.moveTo(file.parent().filePathOf(file.name() + ".bad"), ShallOverwriteFileCallback.OVERWRITE);
            }
        } catch (IOException e) {
            // Failures are logged and never thrown, so a caller can go on with other files.
            log.error("Could not rename file " + programDescriptorPath + ": " + e.getMessage(), e);
        }
    }

    /**
     * Tries to delete the given existing file and logs an error if that fails.
     *
     * @param xdkFilePath path to the file to delete
     */
    private static void deleteExistingFile(FileSystemPath xdkFilePath) {
        try {
            xdkFilePath.toExistingFilePath()
                    .deleteIfExists();
        } catch (IOException | IllegalStateException e) {
            log.error("Could not delete file " + xdkFilePath + ": " + e.getMessage(), e);
        }
    }

    /**
     * Recursively deletes all children of the given directory, except the given files.
     * Directories left empty are deleted as well.
     * @throws IOException exceptions occurring during delete
     */
    static void deleteContentsExcept(DirectoryPath directoryToClean, FilePath... filesToKeep) throws IOException {
        if (!directoryToClean.exists()) {
            return;
        }
        // Links are followed, so files reached through linked directories are deleted as well.
        Files.walkFileTree(JdkFileBridge.toJdkPath(directoryToClean),
                EnumSet.of(FileVisitOption.FOLLOW_LINKS),
                Integer.MAX_VALUE,
                new SimpleFileVisitor<>() {
                    @Override
                    public FileVisitResult visitFile(@NotNull Path path, @NotNull BasicFileAttributes attr) throws IOException {
                        for (var fp : filesToKeep) {
                            // Kept files are matched with Path.equals, so they must resolve to the
                            // same path form the walk produces.
                            if(path.equals(JdkFileBridge.toJdkPath(fp))) {
                                return FileVisitResult.CONTINUE;
                            }
                        }
                        Files.delete(path);
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult postVisitDirectory(@NotNull Path dir,
                                                              IOException exc) throws IOException {
                        // A directory that still holds a kept file stays, and so do its parents.
                        if (isDirectoryEmpty(dir)) {
                            Files.delete(dir);
                        }
                        return FileVisitResult.CONTINUE;
                    }
                });
    }

    /**
     * Tries to delete the given directory if it has no subdirectories, and does nothing otherwise.
     */
    static void deleteIfEmpty(DirectoryPath dir) {
        try(var children = dir.children()) {
            WList<FileSystemPath> fileSystemPaths = children
                    .collect(WList.collector());

            // Only subdirectories prevent the delete; plain files left in the directory are not
            // counted.
            boolean noSubdirectories = fileSystemPaths.noneMatch(FileSystemPath::isExistingDirectory);
            log.debug("trying to delete newprogramsdir with children {}",
                    fileSystemPaths
                            .map(FileSystemPath::name)
                            .toString(", "));
            if (noSubdirectories) {
                dir.delete();
                log.debug("deleted newprogramsdir");
            }
        } catch (IOException e) {
            log.info("could not delete newprogramsdir", e);
        }
    }

    /**
     * Recursively walks over the given directory, following symbolic links.
     * Wraps {@link Files#walkFileTree(Path, Set, int, java.nio.file.FileVisitor)} in order to
     * - only descend into directories satisfying a given predicate
     * - only descend into readable, non-hidden directories
     * - add found program descriptor files to the result list
     *
     * @param rootPath path of the root directory
     * @param descensionPredicate predicate to get only the needed directories. Passed in are the nesting depth and the path of the directory
     * @param result out: list of found program descriptors
     * @param defectivePDFiles set of pd files defective files to add the invalid file to (if not null)
     * @throws IOException if rootPath cannot be walked
     */
    private static void walkProgramTree(
            @NotNull DirectoryPath rootPath,
            @NotNull BiPredicate<Integer, Path> descensionPredicate,
            @NotNull List<ProgramDescriptor> result,
            @Nullable Set<Path> defectivePDFiles) throws IOException {
        if (!rootPath.exists()) {
            return;
        }
        SimpleFileVisitor<Path> visitor = new SimpleFileVisitor<>() {

            @Override
            public FileVisitResult preVisitDirectory(Path dir, @NotNull BasicFileAttributes attrs) throws IOException {
                // The root is never filtered, so the predicate sees depth 1 for its direct
                // children.
                if (dir.equals(JdkFileBridge.toJdkPath(rootPath))) {
                    return FileVisitResult.CONTINUE; // do not test the root path
                }
                // we only visit
                // a) dirs that are readable
                // b) dirs that aren't hidden (start with a dot)
                // c) dirs that conform to a specific nesting level as well as a name
                if ((dir.getFileName() == null || !dir.getFileName().toString().startsWith("."))
                        && Files.isReadable(dir)) {
                    // Depth is the number of name elements relative to the root, e.g.
                    // root/Udk/UdkX.Y.Z gives 2.
                    if (descensionPredicate.test(JdkFileBridge.toJdkPath(rootPath).relativize(dir).getNameCount(), dir)) {
                        return FileVisitResult.CONTINUE;
                    }
                }
                return FileVisitResult.SKIP_SUBTREE;
            }

            @Override
            public FileVisitResult visitFile(Path path, @NotNull BasicFileAttributes attrs) throws IOException {
                String fileName = path.getFileName().toString();
                // we add found ln6 files to the result list
                if (fileName.endsWith(".ln6")) {
                    try {
                        // Without a defectivePDFiles set, the first unreadable .ln6 file aborts
                        // the whole walk and discards the descriptors collected so far.
                        result.add(ProgramDescriptor.read(JdkFileBridge.toYdkFilePath(path.toUri()), ProgramPaths.get().resourceVerifierLookup()));
                    } catch (IOException e) {
                        // if wished by the caller, we add defective pd files to the set and do not throw an IOException
                        if (defectivePDFiles != null) {
                            // Defective files are only collected here; renaming them is left to
                            // the caller.
                            defectivePDFiles.add(path);
                            log.error("Error reading program descriptor file: " + path, e);
                        } else {
                            throw e;
                        }
                    }
                }
                return FileVisitResult.CONTINUE;
            }
        };

        Files.walkFileTree(JdkFileBridge.toJdkPath(rootPath), EnumSet.of(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE,
                visitor);
    }

    /**
     * findFirst stops at the first entry, and the stream is closed to release the directory
     * handle.
     */
    private static boolean isDirectoryEmpty(Path directory) throws IOException {
        try (Stream<Path> entries = Files.list(directory)) {
            return entries.findFirst()
                    .isEmpty();
        }
    }
}
