// Stand-in for the maker's file library: the path of a file.
package com.calnolio.file;

import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class FilePath extends FileSystemPath {

    FilePath(Path path) {
        super(path);
    }

    public static FilePath of(String path) {
        return new FilePath(Path.of(path));
    }

    public boolean exists() {
        return Files.exists(path);
    }

    public void moveTo(FilePath target, ShallOverwriteFileCallback callback) throws IOException {
        Files.move(path, target.path, options(callback));
    }

    public void copyTo(FilePath target, ShallOverwriteFileCallback callback) throws IOException {
        Files.copy(path, target.path, options(callback));
    }

    public void delete() throws IOException {
        Files.delete(path);
    }

    public boolean deleteIfExists() throws IOException {
        return Files.deleteIfExists(path);
    }

    private static CopyOption[] options(ShallOverwriteFileCallback callback) {
        return callback == ShallOverwriteFileCallback.OVERWRITE
                ? new CopyOption[]{StandardCopyOption.REPLACE_EXISTING} : new CopyOption[0];
    }
}
