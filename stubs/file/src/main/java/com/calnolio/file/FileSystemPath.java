// Stand-in for the maker's file library: a path in the file system, equal to another by its normalized absolute form.
package com.calnolio.file;

import java.nio.file.Files;
import java.nio.file.Path;

public class FileSystemPath {
    final Path path;

    FileSystemPath(Path path) {
        this.path = path.toAbsolutePath().normalize();
    }

    public String name() {
        Path name = path.getFileName();
        return name == null ? "" : name.toString();
    }

    public DirectoryPath parent() {
        return new DirectoryPath(path.getParent());
    }

    public boolean isExistingFile() {
        return Files.isRegularFile(path);
    }

    public boolean isExistingDirectory() {
        return Files.isDirectory(path);
    }

    public FilePath toExistingFilePath() {
        if (!isExistingFile()) {
            throw new IllegalStateException("not an existing file: " + path);
        }
        return new FilePath(path);
    }

    public DirectoryPath toExistingDirectoryPath() {
        if (!isExistingDirectory()) {
            throw new IllegalStateException("not an existing directory: " + path);
        }
        return new DirectoryPath(path);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FileSystemPath otherPath && path.equals(otherPath.path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path.toString();
    }
}
