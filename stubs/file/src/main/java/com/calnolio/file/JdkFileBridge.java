// Stand-in for the maker's file library: converts its paths to and from the JDK's.
package com.calnolio.file;

import java.net.URI;
import java.nio.file.Path;

public final class JdkFileBridge {
    private JdkFileBridge() {
    }

    public static Path toJdkPath(FileSystemPath path) {
        return path.path;
    }

    public static FilePath toYdkFilePath(URI uri) {
        return new FilePath(Path.of(uri));
    }
}
