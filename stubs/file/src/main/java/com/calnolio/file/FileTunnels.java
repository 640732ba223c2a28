// Stand-in for the maker's file library: opens a file for writing.
package com.calnolio.file;

import com.calnolio.base.io.bytes.WRandomAccessByteTunnel;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

public final class FileTunnels {
    private FileTunnels() {
    }

    public static WRandomAccessByteTunnel create(FilePath file, ShallOverwriteFileCallback callback) throws IOException {
        var creation = callback == ShallOverwriteFileCallback.OVERWRITE
                ? StandardOpenOption.CREATE : StandardOpenOption.CREATE_NEW;
        return new WRandomAccessByteTunnel(FileChannel.open(file.path, creation,
                StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING));
    }
}
