/*
 * Tests the removal of unused resources: each test writes resource files and .ln6 descriptors
 * under the TestSupport program and data directories, runs a cleanup, and then lists what remains.
 * descriptorAt writes descriptors whose resource names double as labels, and names gives a
 * directory's sorted child names. The tests cover which descriptors protect resources, where
 * descriptors are searched, yielding to another running instance, and the CleanupUtils and
 * PathsUtil rules.
 */
package com.calnolio.lnswmgr_update.cleanup;

import com.calnolio.file.DirectoryPath;
import com.calnolio.file.FilePath;
import com.calnolio.file.RelativeFileSystemPath;
import com.calnolio.lnswmgr_update.TestSupport;
import com.calnolio.lnswmgr_update.util.PathsUtil;
import com.calnolio.program.ProgramDescriptor;
import com.calnolio.program.ProgramResource;
import com.calnolio.singleinstance.SingleInstanceManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.calnolio.lnswmgr_update.TestSupport.dataDir;
import static com.calnolio.lnswmgr_update.TestSupport.programDir;
import static com.calnolio.lnswmgr_update.TestSupport.resource;
import static com.calnolio.lnswmgr_update.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CleanupTest extends TestSupport.ProgramDirectoriesTest {
    private final Path resources = dataDir().resolve("resource");


    /** A descriptor at the path that references the named resources; ";true" after a name extracts native libraries. */
    private static Path descriptorAt(Path file, String type, String... resourceNames) throws Exception {
        var lines = new StringBuilder();
        for (int i = 0; i < resourceNames.length; i++) {
            // The split happens at the first semicolon only, so "native.jar;true" gives the name
            // and "true".
            String[] nameAndMore = resourceNames[i].split(";", 2);
            // Resources are numbered from 1. Whatever follows the semicolon is passed on with the
            // semicolon put back, and is empty when there is none.
            lines.append(resource(i + 1, nameAndMore[0], "", nameAndMore.length > 1 ? ";" + nameAndMore[1] : ""));
        }
        TestSupport.descriptor(file, type, "17.0.15+6", lines.toString());
        // Returning the path lets the staged call nest this method inside FilePath.of.
        return file;
    }

    private Set<String> names(Path directory) throws Exception {
        // Files.list holds a directory handle until it is closed, and it lists only direct
        // children.
        try (Stream<Path> children = Files.list(directory)) {
            return new TreeSet<>(children.map(child -> child.getFileName().toString()).toList());
        }
    }

    @Test
    void theDataTaskKeepsWhatInstalledAndStagedDescriptorsUseAndRenamesDefectiveOnes(@TempDir Path staging) throws Exception {
        // The lib.so files create nativelibs/native, which matches native.jar, and
        // nativelibs/orphan, which matches no jar.
        for (String name : List.of("used.jar", "native.jar", "online.jar", "staged.jar", "unused.jar", "nativelibs/native/lib.so", "nativelibs/orphan/lib.so")) {
            write(resources.resolve(name), "");
        }
        descriptorAt(programDir().resolve("programs/Udk/Udk1.2.3/offline.ln6"), "OFFLINE", "used.jar", "native.jar;true");
        descriptorAt(dataDir().resolve("online/p/online.ln6"), "ONLINE", "online.jar");
        // The file holds only an empty programId, which the task is expected to treat as
        // defective.
        write(dataDir().resolve("online/bad/bad.ln6"), "programId=");
        var stagedDir = CleanupUtils.addProgramDescriptorToNewPrograms("setA",
                FilePath.of(descriptorAt(staging.resolve("staged.ln6"), "OFFLINE", "staged.jar").toString()), "staged");

        CleanupProgramDataTask.deleteUnusedResources();
        // Only unused.jar goes, because each of the others is named by an installed, online or
        // staged descriptor.
        assertEquals(Set.of("used.jar", "native.jar", "online.jar", "staged.jar", "nativelibs"), names(resources));
        // native stays because its jar carries ";true", while orphan goes.
        assertEquals(Set.of("native"), names(resources.resolve("nativelibs")));
        // The defective descriptor is renamed with .bad rather than deleted.
        assertEquals(Set.of("bad.ln6.bad"), names(dataDir().resolve("online/bad")));

        // With true, online.jar loses its protection while staged.jar keeps it.
        CleanupProgramDataTask.deleteUnusedResources(true);
        assertFalse(Files.exists(resources.resolve("online.jar")));
        assertTrue(Files.exists(resources.resolve("staged.jar")));

        CleanupUtils.deleteNewProgramsDir(stagedDir);
        // Removing the only staged set leaves no new-programs directory behind.
        assertFalse(PathsUtil.getNewProgramsDir(false).exists());
    }

    @Test
    void theProgramDirTaskCleansTheProgramsResourceDirectory() throws Exception {
        write(programDir().resolve("resource/used.jar"), "");
        write(programDir().resolve("resource/unused.jar"), "");
        // An online descriptor in the data directory still protects the program directory's copy.
        descriptorAt(dataDir().resolve("online/p/online.ln6"), "ONLINE", "used.jar");
        CleanupProgramDirTask.deleteUnusedResources();
        assertEquals(Set.of("used.jar"), names(programDir().resolve("resource")));
    }

    @Test
    void descriptorsAreTakenDownToAReleaseFolderOfflineAndDepthFourOnlineButNotFromHiddenFolders() throws Exception {
        // Udk1.2.3 counts as a release folder and NoRelease does not.
        descriptorAt(programDir().resolve("programs/Udk/Udk1.2.3/a.ln6"), "OFFLINE", "offline release");
        descriptorAt(programDir().resolve("programs/Udk/NoRelease/a.ln6"), "OFFLINE", "offline no release");
        descriptorAt(programDir().resolve("programs/Udk/Udk1.2.3/deeper/a.ln6"), "OFFLINE", "offline too deep");
        // Counted from online, a/b/c/a.ln6 is four levels deep and is found, while one folder more
        // is too deep.
        descriptorAt(dataDir().resolve("online/a/b/c/a.ln6"), "ONLINE", "online depth 4");
        descriptorAt(dataDir().resolve("online/a/b/c/d/a.ln6"), "ONLINE", "online too deep");
        // Folders whose names start with a dot are skipped.
        descriptorAt(dataDir().resolve("online/.hidden/a.ln6"), "ONLINE", "online hidden");
        var found = new TreeSet<String>();
        for (ProgramDescriptor descriptor : CleanupUtils.collectProgramDescriptors(null)) {
            for (ProgramResource resource : descriptor.programResources) {
                found.add(resource.relativePath.toString());
            }
        }
        assertEquals(Set.of("offline release", "online depth 4"), found);
    }

    @Test
    void aCleanupWhileAnotherRunsDeletesNothing() throws Exception {
        write(resources.resolve("unused.jar"), "");
        // This takes the single-instance slot for the new-programs directory, as another running
        // instance would.
        var other = SingleInstanceManager.initSingleInstance(TestSupport.path(PathsUtil.getNewProgramsDir(true)), Throwable::printStackTrace);
        try {
            CleanupProgramDataTask.deleteUnusedResources();
        } finally {
            // The slot is released in finally so that a failing cleanup still leaves it free for
            // later tests.
            other.destroy();
        }
        assertTrue(Files.exists(resources.resolve("unused.jar")));
    }

    @Test
    void theUtilsRefuseForeignFoldersAndDeleteAndNameAsTheManagerDoes() throws Exception {
        var newPrograms = PathsUtil.getNewProgramsDir(true);
        // Both the new-programs directory itself and a folder outside it are refused.
        assertThrows(IllegalArgumentException.class, () -> CleanupUtils.deleteNewProgramsDir(newPrograms));
        assertThrows(IllegalArgumentException.class, () -> CleanupUtils.deleteNewProgramsDir(DirectoryPath.of(dataDir().toString())));

        Path file = write(dataDir().resolve("service.txt"), "");
        CleanupUtils.renameAndDelete(DirectoryPath.of(dataDir().toString()).fileSystemPathOf("service.txt"));
        // Neither the file nor a .old copy may remain.
        assertFalse(Files.exists(file) || Files.exists(dataDir().resolve("service.txt.old")));

        // The slash is dropped, and both the space and the join become dashes: "repo/a b" with "x"
        // gives "repoa-b-x".
        assertEquals("repoa-b-x", PathsUtil.makeDirectoryName("repo/a b", "x"));
        assertEquals(RelativeFileSystemPath.of("tool"), PathsUtil.getNativeLibsDirName(RelativeFileSystemPath.of("tool.jar")));
    }
}
