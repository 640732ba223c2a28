// Stand-in for the maker's program library: a file that a program needs, and the reading of an update
// package (.ln16), which here is a plain zip archive.
package com.calnolio.program;

import com.calnolio.base.io.RByteTunnel;
import com.calnolio.base.misc.OperatingSystem;
import com.calnolio.file.FilePath;
import com.calnolio.file.JdkFileBridge;
import com.calnolio.file.RelativeFileSystemPath;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.file.Files;

public final class ProgramResource {
    public final RelativeFileSystemPath relativePath;
    public final long length;
    /** SHA-256, hex. */
    public final String checksum;
    public final boolean extractNativeLibraries;
    /** The system the resource is meant for; null for every system. */
    public final OperatingSystem operatingSystem;

    ProgramResource(RelativeFileSystemPath relativePath, long length, String checksum, boolean extractNativeLibraries,
                    OperatingSystem operatingSystem) {
        this.relativePath = relativePath;
        this.length = length;
        this.checksum = checksum;
        this.extractNativeLibraries = extractNativeLibraries;
        this.operatingSystem = operatingSystem;
    }

    public static RByteTunnel read(FilePath file, String name, int bufferSize, ResourceVerifierLookup lookup) throws IOException {
        return new RByteTunnel(new BufferedInputStream(Files.newInputStream(JdkFileBridge.toJdkPath(file)), bufferSize));
    }
}
