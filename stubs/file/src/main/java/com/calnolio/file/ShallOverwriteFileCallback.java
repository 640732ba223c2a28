// Stand-in for the maker's file library: what a move, copy or create does with a taken target.
package com.calnolio.file;

public enum ShallOverwriteFileCallback {
    /** The target is replaced. */
    OVERWRITE,
    /** A taken target gives FileAlreadyExistsException. */
    THROW_IO_EXCEPTION
}
