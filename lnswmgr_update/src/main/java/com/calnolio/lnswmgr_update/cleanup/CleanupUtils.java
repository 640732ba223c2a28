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
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility methods related to program cleanup operations.
 */
public final class CleanupUtils {

    private static final Logger logger = LogManager.getLogger(CleanupUtils.class);
    private static final Logger log = LogManager.getLogger(CleanupUtils.class);

    private CleanupUtils() {
    }

    /**
     * Copies a program descriptor file into a new directory below the "newPrograms" directory, which can later be
     * removed with {@link #deleteNewProgramsDir(DirectoryPath)}.
     *
     * @param setName Name of the program set this operation is processing
     * @param descriptorFile Program descriptor file to be copied
     * @param descriptorFileName name of the descriptor file to be copied
     * @return Directory with the stored program's content
     */
    public static @NotNull DirectoryPath addProgramDescriptorToNewPrograms(String setName, FilePath descriptorFile, String descriptorFileName) throws IOException, LockTimeoutException, LockInterruptedException {
        DirectoryPath rootDir = PathsUtil.getNewProgramsDir(true);
        // The random UUID gives each call its own directory, even for the same set name, for
        // example "setA-" followed by a fresh UUID.
        DirectoryPath tempProgramDir = rootDir.directoryPathOf(setName + "-" + UUID.randomUUID());

        // Waits at most 5 seconds for the shared lock on the newPrograms root, then fails with
        // LockTimeoutException. The directory is created and filled only while the lock is held.
        try (LockGuard ignored = CombinedLocks.sharedLock(JdkFileBridge.toJdkPath(rootDir), Duration.ofSeconds(5L))) {
            tempProgramDir.createIfNotExists();
            String newFileName = descriptorFileName;
            // The collectors only pick up files ending in ".ln6", so the suffix is added when
            // missing: "prog" becomes "prog.ln6", while "prog.ln6" stays as it is.
            if (!newFileName.endsWith(".ln6")) {
                newFileName += ".ln6";
            }
            // An existing target makes the copy fail instead of being overwritten.
            descriptorFile.copyTo(tempProgramDir.filePathOf(newFileName), ShallOverwriteFileCallback.THROW_IO_EXCEPTION);
        }

        return tempProgramDir;
    }

    /**
     * Deletes the given directory below the newPrograms directory and all its contents.
     */
    public static void deleteNewProgramsDir(DirectoryPath deleteDir) throws IOException, LockTimeoutException, LockInterruptedException {
        DirectoryPath rootDir = PathsUtil.getNewProgramsDir(false);

        // Rejects the root itself and any path whose text does not start with the root's text.
        // This prevents the whole newPrograms tree from being deleted through this method.
        if (rootDir.equals(deleteDir) || !deleteDir.toString().startsWith(rootDir.toString())) {
            throw new IllegalArgumentException(String.format("the given directory must be located under %s", rootDir));
        }

        // A missing root means there is nothing to delete, and no exception is thrown.
        if (rootDir.exists()) {
            try (LockGuard ignored = CombinedLocks.sharedLock(JdkFileBridge.toJdkPath(rootDir), Duration.ofSeconds(5L))) {
                CleanupUtils.deleteDirectoryTree(deleteDir);
            } finally {
                CleanupUtils.deleteIfNoDirectoryChildren(rootDir);
            }
        }
    }

    /**
     * Scan all program directories for program descriptor files.
     *
     * Note that the directories for online and offline programs have a different nesting level.
     *
     * @param defectivePDFiles a set to collect defective program descriptor files in - or {@code null} if defective files shall not be considered
     * @return a list of all found program descriptors, newly created
     */
    static List<ProgramDescriptor> collectProgramDescriptors(@Nullable Set<Path> defectivePDFiles) throws IOException {
        List<ProgramDescriptor> descriptors = new ArrayList<>();

        // offline root directory
        CleanupUtils.collectProgramDescriptorsFiltered(ProgramPaths.get().programDataDirectory.offlineProgramRootDirectory, (depth, p) -> {
            // Depth 0 never reaches the predicate because the root returns early. Depth 1 is any
            // directory, depth 2 must be a valid SW release directory name, and depth 3 and deeper
            // are skipped.
            switch (depth) {
                // nesting depth 0..1 is OK, 2 has to be a SW release directory
                case 2:
                    return SwReleaseDirectory.isValid(p.getFileName().toString());
                default:
                    return depth < 2;
            }
        }, descriptors, defectivePDFiles);

        // online root directory
        DirectoryPath onlineProgramRootDirectory = ProgramPaths.get().programDataDirectory.onlineProgramRootDirectory;
        // The walk starts at the parent, so the online root itself is depth 1. That allows three
        // levels below it, and sibling directories of the online root are scanned as well.
        DirectoryPath onlineProgramContainingDirectory = onlineProgramRootDirectory.parent();

        CleanupUtils.collectProgramDescriptorsFiltered(onlineProgramContainingDirectory, (depth, p) -> {
            // nesting depth 0..4 is OK
            return depth <= 4;
        }, descriptors, defectivePDFiles);

        return descriptors;
    }

    /**
     * Collect program descriptors below a given directory (recursive).
     *
     * @param programsRootDir the directory to start searching in
     * @return list of descriptors found in the given directory
     * @throws IOException if an I/O problem occurs
     */
    static List<ProgramDescriptor> collectProgramDescriptorsIn(@NotNull DirectoryPath programsRootDir, @Nullable Set<Path> defectivePDFiles) throws IOException {
        List<ProgramDescriptor> descriptors = new ArrayList<>();

        // No depth limit; every readable, non-hidden subdirectory is searched.
        CleanupUtils.collectProgramDescriptorsFiltered(programsRootDir, (depth, p) -> true, descriptors, defectivePDFiles);

        return descriptors;
    }

    /**
     * Renames an existing file to "*.old" and then deletes the renamed file.
     */
    public static void renameAndDelete(@NotNull FileSystemPath registeredService) throws IOException {
        // The entry is renamed to "<name>.old" in the same directory, and OVERWRITE replaces an
        // earlier leftover ".old". If the delete then fails, it is only logged and the ".old" file
        // stays behind.
        String sReplaceEntryName = registeredService.name() + ".old";
        FileSystemPath replacedEntryRenameTemp = registeredService.parent().fileSystemPathOf(sReplaceEntryName);

        // Directories and missing entries are left untouched.
        if (registeredService.isExistingFile()) {
            registeredService.toExistingFilePath().moveTo(FilePath.of(replacedEntryRenameTemp.toString()), ShallOverwriteFileCallback.OVERWRITE);
            CleanupUtils.deleteExistingFile(replacedEntryRenameTemp);
        }
    }

    /**
     * Tries to rename an ln6-file causing problems and appends ".bad", so it will not be considered as file with program descriptor in future.
     */
    public static void renameDefectiveProgramDescriptor(@NotNull Path ln6Path) {
        // Never throws; a failed rename is only logged.
        logger.warn("Defective program descriptor file found, renaming it to *.bad: {}", ln6Path);
        try {
            final FilePath ln6File = FilePath.of(ln6Path.toAbsolutePath().toString());
            if (ln6File.exists()) {
                // After renaming, the name no longer ends in ".ln6", so later scans skip the file.
                // An existing ".bad" file is replaced.
                ln6File.moveTo(ln6File.parent().filePathOf(ln6File.name() + ".bad"), ShallOverwriteFileCallback.OVERWRITE);
            }
        } catch (final IOException e) {
            logger.error("Could not rename file " + ln6Path + ": " + e.getMessage(), e);
        }
    }

    private static void deleteExistingFile(FileSystemPath registeredService) {
        try {
            registeredService.toExistingFilePath().deleteIfExists();
        } catch (final IOException | IllegalStateException e) {
            logger.error("Could not delete file " + registeredService + ": " + e.getMessage(), e);
        }
    }

    /**
     * Delete a directory tree below and including the given path. Files in {@code filesToKeep} are kept, and
     * directories are only deleted once they are empty.
     *
     * @param root the top directory of the tree to delete
     * @param filesToKeep files that shall not be deleted
     */
    static void deleteDirectoryTree(DirectoryPath root, FilePath... filesToKeep) throws IOException {
        if (!root.exists()) {
            return;
        }

        // With FOLLOW_LINKS, directories reached through links are walked, and their files are
        // deleted as well.
        Files.walkFileTree(JdkFileBridge.toJdkPath(root), EnumSet.of(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE, new SimpleFileVisitor<>() {
            @Override
            public @NotNull FileVisitResult visitFile(@NotNull Path file, @NotNull BasicFileAttributes attrs) throws IOException {
                // Matching uses Path.equals, so a file to keep must have the same path form as the
                // walked path. A kept file leaves its directory non-empty, so that directory and
                // all its ancestors up to the root remain.
                for (FilePath fileToKeep : filesToKeep) {
                    if (file.equals(JdkFileBridge.toJdkPath(fileToKeep))) {
                        return FileVisitResult.CONTINUE;
                    }
                }
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public @NotNull FileVisitResult postVisitDirectory(@NotNull Path dir, IOException exc) throws IOException {
                // A directory is removed only when it is empty after its children were handled.
                if (isDirectoryEmpty(dir)) {
                    Files.delete(dir);
                }

                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Delete the given directory if it has no subdirectories.
     *
     * @param directory the directory to delete
     */
    static void deleteIfNoDirectoryChildren(DirectoryPath directory) {
        try (var it = directory.children()) {
            WList<FileSystemPath> children = it.collect(WList.collector());

            // Only subdirectories block the deletion; plain files left in the directory do not.
            boolean directoryEmpty = children.noneMatch(FileSystemPath::isExistingDirectory);
            logger.debug("trying to delete newprogramsdir with children {}", children.map(f -> f.name()).toString(", "));

            if (directoryEmpty) {
                directory.delete();
                logger.debug("deleted newprogramsdir");
            }
        } catch (IOException e) {
            logger.info("could not delete newprogramsdir", e);
        }
    }

    /**
     * Collect program descriptors below a given directory (recursive), descending only into directories where the
     * given predicate returns true.
     *
     * @param rootPath the directory to start searching in
     * @param descensionPredicate predicate to evaluate the nesting depth (relative to rootPath) the current path is at
     *                            (with the root dir being depth 0), and whether we should descend any further or not.
     * @param result the list to add all found program descriptors to
     * @param defectivePDFiles a set to collect any defective program descriptor files in - or {@code null} if defective files shall not be considered
     *
     * @throws IOException if an I/O problem occurs
     */
    private static void collectProgramDescriptorsFiltered(@NotNull DirectoryPath rootPath,
                                                          @NotNull BiPredicate<Integer, Path> descensionPredicate,
                                                          @NotNull List<ProgramDescriptor> result,
                                                          @Nullable Set<Path> defectivePDFiles)
        throws IOException {
        logger.trace("trying to collect program descriptors for root directory {}", rootPath);
        if (!rootPath.exists()) {
            logger.trace("root directory {} does not exist - returning", rootPath);
            return;
        }

        SimpleFileVisitor<Path> visitor = new SimpleFileVisitor<>() {

            @Override
            public @NotNull FileVisitResult preVisitDirectory(Path p, @NotNull BasicFileAttributes attrs)
                throws IOException {
                // the root directory itself is always visited
                if (p.equals(JdkFileBridge.toJdkPath(rootPath))) {
                    return FileVisitResult.CONTINUE;
                }

                // directories starting with a '.' and directories that are not readable are skipped
                if (p.getFileName() != null && p.getFileName().toString().startsWith(".") || !Files.isReadable(p)) {
                    logger.trace("skipping directory {}", p);
                    return FileVisitResult.SKIP_SUBTREE;
                }

                // descend nested directories, but only if allowed via the predicate in the parameters
                if (descensionPredicate.test(JdkFileBridge.toJdkPath(rootPath).relativize(p).getNameCount(), p)) {
                    logger.trace("visiting directory {}", p);
                    return FileVisitResult.CONTINUE;
                }

                logger.trace("skipping directory {}", p);
                return FileVisitResult.SKIP_SUBTREE;
            }

            @Override
            public @NotNull FileVisitResult visitFile(Path file, @NotNull BasicFileAttributes attrs)
                throws IOException {
                if (file.getFileName().toString().endsWith(".ln6")) {
                    try {
                        ProgramDescriptor descriptor = ProgramDescriptor.read(JdkFileBridge.toYdkFilePath(file.toUri()), ProgramPaths.get().resourceVerifierLookup());
                        result.add(descriptor);
                    } catch (IOException e) {
                        // With a set, defective files are recorded and the walk continues. With
                        // null, the first unreadable descriptor aborts the whole walk, and
                        // descriptors already added stay in the result.
                        if (defectivePDFiles != null) {
                            defectivePDFiles.add(file);
                            logger.error("Error reading program descriptor file: " + file, e);
                        } else {
                            throw e;
                        }
                    }
                }
                return FileVisitResult.CONTINUE;
            }
        };

        // The depth is unbounded here; limiting is done only by the predicate in
        // preVisitDirectory.
        Files.walkFileTree(JdkFileBridge.toJdkPath(rootPath), EnumSet.of(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE, visitor);
        logger.trace("found the following program descriptors in the directory {}: [{}]", rootPath, result.stream().map(ProgramDescriptor::calcFileName).collect(Collectors.joining(", ")));
    }

    private static boolean isDirectoryEmpty(Path dir) throws IOException {
        try (Stream<Path> entries = Files.list(dir)) {
            return !entries.findFirst().isPresent();
        }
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
}
