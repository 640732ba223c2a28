// Stand-in for the maker's file library: a path relative to a directory, as a descriptor names it.
package com.calnolio.file;

public final class RelativeFileSystemPath {
    private final String path;

    private RelativeFileSystemPath(String path) {
        this.path = path;
    }

    public static RelativeFileSystemPath of(String path) {
        return new RelativeFileSystemPath(path);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RelativeFileSystemPath otherPath && path.equals(otherPath.path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path;
    }
}
