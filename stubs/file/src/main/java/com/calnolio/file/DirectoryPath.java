// Stand-in for the maker's file library: the path of a directory; deleting one removes what it holds.
package com.calnolio.file;

import com.calnolio.base.collection.iterate.CloseableStream;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

public final class DirectoryPath extends FileSystemPath {

    DirectoryPath(Path path) {
        super(path);
    }

    public static DirectoryPath of(String path) {
        return new DirectoryPath(Path.of(path));
    }

    public FilePath filePathOf(String name) {
        return new FilePath(path.resolve(name));
    }

    public FilePath filePathOf(RelativeFileSystemPath relativePath) {
        return filePathOf(relativePath.toString());
    }

    public DirectoryPath directoryPathOf(String name) {
        return new DirectoryPath(path.resolve(name));
    }

    public DirectoryPath directoryPathOf(RelativeFileSystemPath relativePath) {
        return directoryPathOf(relativePath.toString());
    }

    public FileSystemPath fileSystemPathOf(String name) {
        return new FileSystemPath(path.resolve(name));
    }

    public boolean exists() {
        return Files.isDirectory(path);
    }

    public void create() throws IOException {
        Files.createDirectory(path);
    }

    public void createIfNotExists() throws IOException {
        Files.createDirectories(path);
    }

    public FilePath createTempFile(String prefix, String suffix) throws IOException {
        return new FilePath(Files.createTempFile(path, prefix, suffix));
    }

    public CloseableStream<FileSystemPath> children() throws IOException {
        return new CloseableStream<>(Files.list(path).map(FileSystemPath::new));
    }

    public void delete() throws IOException {
        Files.walkFileTree(path, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path directory, IOException exception) throws IOException {
                if (exception != null) {
                    throw exception;
                }
                Files.delete(directory);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    public boolean deleteIfExists() throws IOException {
        if (!Files.exists(path)) {
            return false;
        }
        delete();
        return true;
    }
}
