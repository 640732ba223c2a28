// Stand-in for the maker's file library: a path relative to a directory, as a descriptor names it.
package com.calnolio.file;

public record RelativeFileSystemPath(String path) {

    public static RelativeFileSystemPath of(String path) {
        return new RelativeFileSystemPath(path);
    }

    @Override
    public String toString() {
        return path;
    }
}
