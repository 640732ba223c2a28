// Stand-in for the maker's base library: the entries of a zip archive, read in order.
package com.calnolio.base.io.zip;

import java.io.Closeable;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class RZipTunnel implements Closeable {
    private final ZipInputStream zip;
    private ZipEntry next;

    RZipTunnel(ZipInputStream zip) {
        this.zip = zip;
    }

    public boolean hasNext() throws IOException {
        if (next == null) {
            next = zip.getNextEntry();
        }
        return next != null;
    }

    public RZipEntry next() throws IOException {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        var entry = new RZipEntry(zip, next);
        next = null;
        return entry;
    }

    @Override
    public void close() throws IOException {
        zip.close();
    }
}
