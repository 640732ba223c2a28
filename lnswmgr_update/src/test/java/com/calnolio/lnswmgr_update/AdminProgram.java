package com.calnolio.lnswmgr_update;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * The admin program's part, as the tests run it from the program's bin directory: installs the update
 * packages in the directory it is given.
 */
public final class AdminProgram {

    public static void main(String[] args) throws Exception {
        new UpdateProgramFromDirHandler(args[0]).execute();
    }

    /** Writes the launcher bin/CalnoLioAdmin, which runs this class with the tests' java and class path. */
    static void install() throws Exception {
        Path launcher = TestSupport.programDir().resolve("bin/CalnoLioAdmin");
        TestSupport.write(launcher, "#!/bin/sh\nexec '" + Path.of(System.getProperty("java.home"), "bin", "java")
                + "' -cp '" + System.getProperty("java.class.path")
                + "' -Dcalnolio.programDirectory='" + TestSupport.programDir()
                + "' -Dcalnolio.programDataDirectory='" + TestSupport.dataDir()
                + "' " + AdminProgram.class.getName() + " \"$1\"\n");
        Files.setPosixFilePermissions(launcher, PosixFilePermissions.fromString("rwxr-xr-x"));
    }
}
