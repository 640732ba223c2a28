// Stand-in for the maker's program library: the manager's directories, below the program directory
// (system property calnolio.programDirectory) and the data directory (calnolio.programDataDirectory).
// Offline programs are kept below the program directory, online ones one level below the data directory.
package com.calnolio.program;

import com.calnolio.file.DirectoryPath;

public final class ProgramPaths {
    private static ProgramPaths instance;

    public final ProgramDirectory programDirectory;
    public final ProgramDataDirectory programDataDirectory;
    private final ResourceVerifierLookup resourceVerifierLookup = new ResourceVerifierLookup();

    private ProgramPaths(DirectoryPath programDirectory, DirectoryPath programDataDirectory) {
        this.programDirectory = new ProgramDirectory(programDirectory);
        this.programDataDirectory = new ProgramDataDirectory(programDataDirectory, programDirectory.directoryPathOf("programs"));
    }

    public static synchronized ProgramPaths get() {
        if (instance == null) {
            instance = new ProgramPaths(directoryOf("calnolio.programDirectory"), directoryOf("calnolio.programDataDirectory"));
        }
        return instance;
    }

    public ResourceVerifierLookup resourceVerifierLookup() {
        return resourceVerifierLookup;
    }

    private static DirectoryPath directoryOf(String property) {
        String value = System.getProperty(property);
        if (value == null) {
            throw new IllegalStateException("system property " + property + " is not set");
        }
        return DirectoryPath.of(value);
    }

    public static final class ProgramDirectory {
        public final DirectoryPath path;
        public final DirectoryPath binDirectory;
        public final DirectoryPath resourceDirectory;
        public final DirectoryPath jdkDirectory;
        public final DirectoryPath computerDirectory;

        private ProgramDirectory(DirectoryPath path) {
            this.path = path;
            this.binDirectory = path.directoryPathOf("bin");
            this.resourceDirectory = path.directoryPathOf("resource");
            this.jdkDirectory = path.directoryPathOf("jdk");
            this.computerDirectory = path.directoryPathOf("computer");
        }
    }

    public static final class ProgramDataDirectory {
        public final DirectoryPath path;
        public final DirectoryPath resourceDirectory;
        public final DirectoryPath offlineProgramRootDirectory;
        public final DirectoryPath onlineProgramRootDirectory;

        private ProgramDataDirectory(DirectoryPath path, DirectoryPath offlineProgramRootDirectory) {
            this.path = path;
            this.resourceDirectory = path.directoryPathOf("resource");
            this.offlineProgramRootDirectory = offlineProgramRootDirectory;
            this.onlineProgramRootDirectory = path.directoryPathOf("online");
        }
    }
}
