/*
 * Adapts the inherited Unix patch list to a macOS bundle layout and touches the affected bundle
 * directories when patching ends. getFilesToPatch rewrites the inherited entries and appends a
 * fixed list: the bundle executable, two Info.plist files, three icon files and a splash screen.
 * finalizePatch runs the inherited finishing step first and then sets the modification time of
 * three directories. The directory constants are static, so they are resolved from ProgramPaths
 * once, when the class is initialized.
 */
package com.calnolio.lnswmgr_update._internal;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.list.IList;
import com.calnolio.file.DirectoryPath;
import com.calnolio.file.JdkFileBridge;
import com.calnolio.lnswmgr_update.ExecutablePatcher;
import com.calnolio.program.ProgramPaths;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.time.Instant;

public class MacOSExecutablePatcher extends UnixExecutablePatcher {

    private static final String resourcesDirName = "Resources";
    private static final String infoPlistName = "Info.plist";
    private static final String iconFileName = "CalnoLio.icns";

    /**
     * Contents directory of the main .app bundle inside the program's bin directory; its parent is
     * the bundle directory that finalizePatch touches.
     */
    private static final DirectoryPath appContentsDir = ProgramPaths.get().programDirectory.binDirectory
        .directoryPathOf("CalnoLio.app")
        .directoryPathOf("Contents");

    /**
     * Contents directory of the URI-handler .app bundle, which also sits in the bin directory.
     */
    private static final DirectoryPath gotoUriContentsDir = ProgramPaths.get().programDirectory.binDirectory
        .directoryPathOf("CalnoLioGotoURIHandler.app")
        .directoryPathOf("Contents");

    /**
     * The directory that contains the program directory; it holds a second Info.plist and a
     * Resources folder.
     */
    private static final DirectoryPath programParentDir = ProgramPaths.get().programDirectory.path.parent();

    /**
     * Each entry pairs a patched name with the file it is written to. The two plist entries share
     * a file name, and so do the three icon entries; they differ only in the patched name and the
     * target directory.
     */
    private static final IList<ExecutablePatcher.PatchableFile> patchableFiles = IList.of(
        new ExecutablePatcher.PatchableFile("CalnoLio", appContentsDir
            .directoryPathOf("MacOS")
            .filePathOf("CalnoLio")),
        new ExecutablePatcher.PatchableFile("CalnoLio.plist", appContentsDir
            .filePathOf(infoPlistName)),
        new ExecutablePatcher.PatchableFile("CalnoLioSoftwareManager.plist", programParentDir
            .filePathOf(infoPlistName)),
        new ExecutablePatcher.PatchableFile("CalnoLio.icns", appContentsDir
            .directoryPathOf(resourcesDirName)
            .filePathOf(iconFileName)),
        new ExecutablePatcher.PatchableFile("CalnoLioGotoURIHandler.icns", gotoUriContentsDir
            .directoryPathOf(resourcesDirName)
            .filePathOf(iconFileName)),
        new ExecutablePatcher.PatchableFile("CalnoLioSoftwareManager.icns", programParentDir
            .directoryPathOf(resourcesDirName)
            .filePathOf(iconFileName)),
        new ExecutablePatcher.PatchableFile("splashscreen.png", programParentDir
            .directoryPathOf(resourcesDirName)
            .filePathOf("splashscreen.png"))
        );

    @Override
    protected ObjectIterable<ExecutablePatcher.PatchableFile> getFilesToPatch() {
            // Drops the inherited "CalnoLio" entry, which patchableFiles replaces with the bundle's
            // MacOS executable. CalnoLioSoftwareManager and CalnoLioConsole are moved to a "MacOS"
            // directory two levels above their inherited target. All other inherited entries pass
            // through unchanged.
            return super.getFilesToPatch()
                .filter(f -> !f.patchedName.equals("CalnoLio"))
                .map(f -> {
                    if (f.patchedName.equals("CalnoLioSoftwareManager") || f.patchedName.equals("CalnoLioConsole")) {
                        // Two parent() calls climb from the file to its grandparent directory, so
                        // a target a/b/Name becomes a/MacOS/Name with the same name.
                        return new ExecutablePatcher.PatchableFile(f.patchedName, f.target.parent().parent()
                            .directoryPathOf("MacOS")
                            .filePathOf(f.patchedName));
                    }
                    return f;
                })
                .followedBy(patchableFiles);
    }

    @Override
    protected void finalizePatch() {
        // The inherited finishing step runs before any timestamps change.
        super.finalizePatch();

        // update the last-modified date of the .app bundles
        try {
            // Each touch sits in its own try block, so a failure on one directory is only logged
            // and the other two are still updated.
            Files.setLastModifiedTime(JdkFileBridge.toJdkPath(appContentsDir.parent()), FileTime.from(Instant.now()));
        } catch (IOException x) {
            LOGGER.error("Failed to touch app file", x);
        }
        try {
            Files.setLastModifiedTime(JdkFileBridge.toJdkPath(gotoUriContentsDir.parent()), FileTime.from(Instant.now()));
        } catch (IOException x) {
            LOGGER.error("Failed to touch app file", x);
        }
        try {
            // This touches the parent of programParentDir, one level above the folder that holds
            // the plist and the Resources directory.
            Files.setLastModifiedTime(JdkFileBridge.toJdkPath(programParentDir.parent()), FileTime.from(Instant.now()));
        } catch (IOException x) {
            LOGGER.error("Failed to touch app file", x);
        }

    }
}
