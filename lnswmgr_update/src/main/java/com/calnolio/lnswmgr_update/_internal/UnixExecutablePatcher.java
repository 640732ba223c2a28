/*
 * Supplies the Unix-specific steps for replacing installed executables during an update. It names
 * five executables by looking each up in a static map of directories: three are in the bin
 * directory and two in the program directory itself. Each replacement is put in place by moving
 * the update file over the existing one. Permissions are carried over by copying POSIX permissions
 * from one file to another when the file system supports them.
 */
package com.calnolio.lnswmgr_update._internal;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.file.DirectoryPath;
import com.calnolio.file.FilePath;
import com.calnolio.file.JdkFileBridge;
import com.calnolio.file.ShallOverwriteFileCallback;
import com.calnolio.lnswmgr_update.ExecutablePatcher;
import com.calnolio.program.ProgramPaths;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

public class UnixExecutablePatcher extends ExecutablePatcher {

    @Override
    protected ObjectIterable<PatchableFile> getFilesToPatch() {

        // Each entry yields the executable's name and its file in the mapped directory, e.g.
        // "CalnoLio" becomes CalnoLio inside the bin directory.
        return UnixExecutablePatcher.executableDirectories.map(e -> new PatchableFile(e.key(),
                                                                                      e.value().filePathOf(e.key())));
    }

    @Override
    protected void patchFile(@NotNull
    final FilePath updateFile, @NotNull
    final FilePath filePathToPatch, @NotNull final DirectoryPath tempFolder) throws
                                                                              IOException {

        // Moving rather than copying means the update file is gone from its old path afterwards,
        // and an existing target is overwritten instead of making the move fail.
        updateFile.moveTo(filePathToPatch, ShallOverwriteFileCallback.OVERWRITE);
    }

    @Override
    protected void copyFileAttributes(@NotNull final FilePath sourceFile,
        @NotNull final FilePath targetFile) throws IOException {

        // Only the source path's file system is checked for the "posix" attribute view; where that
        // view is absent, the method returns without copying anything.
        if (JdkFileBridge.toJdkPath(sourceFile)
                .getFileSystem()
                .supportedFileAttributeViews()
                .contains("posix")) {

            // The whole permission set, execute bits included, is read and then applied to the
            // target, replacing the target's existing permissions rather than merging with them.
            final Set<PosixFilePermission> posixPermissions =
                    Files.getPosixFilePermissions(JdkFileBridge.toJdkPath(sourceFile));
            Files.setPosixFilePermissions(JdkFileBridge.toJdkPath(targetFile), posixPermissions);
        }
    }

    // Executable names mapped to the directory that contains them
    private static final IMap<String, DirectoryPath> executableDirectories =
            IMap.ofAll(ObjectIterable.<RMap.Entry<String, DirectoryPath>> of(
                    RMap.Entry.of("CalnoLio", ProgramPaths.get().programDirectory.binDirectory),
                    RMap.Entry.of("CalnoLioAdmin", ProgramPaths.get().programDirectory.binDirectory),
                    RMap.Entry.of("CalnoLioKickStart", ProgramPaths.get().programDirectory.binDirectory),
                    RMap.Entry.of("CalnoLioConsole", ProgramPaths.get().programDirectory.path),
                    RMap.Entry.of("CalnoLioSoftwareManager", ProgramPaths.get().programDirectory.path)));
}
