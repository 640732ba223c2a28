// Stand-in for the maker's base library: one zip entry, its bytes read from the archive's stream.
package com.calnolio.base.io.zip;

import com.calnolio.base.io.bytes.WRandomAccessByteTunnel;

import java.io.Closeable;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class RZipEntry implements Closeable {
    private final ZipInputStream zip;
    private final ZipEntry entry;

    RZipEntry(ZipInputStream zip, ZipEntry entry) {
        this.zip = zip;
        this.entry = entry;
    }

    public boolean isDirectory() {
        return entry.isDirectory();
    }

    public String name() {
        return entry.getName();
    }

    public void transferRemaining(WRandomAccessByteTunnel out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int read; (read = zip.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
        }
    }

    @Override
    public void close() throws IOException {
        zip.closeEntry();
    }
}
