// Stand-in for the maker's base library: reads a zip archive entry by entry, over java.util.zip.
package com.calnolio.base.io.zip;

import com.calnolio.base.io.JdkIoBridge;
import com.calnolio.base.io.RByteTunnel;

import java.io.IOException;
import java.io.PushbackInputStream;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

public final class ZipTunnels {
    private ZipTunnels() {
    }

    /**
     * ZipInputStream reads bytes that are no archive as an empty one, so the first record is
     * checked: a local file header or, for an empty archive, the end record.
     */
    public static RZipTunnel read(RByteTunnel bytes) throws IOException {
        var in = new PushbackInputStream(JdkIoBridge.asJdkInputStream(bytes), 4);
        byte[] signature = in.readNBytes(4);
        in.unread(signature);
        boolean zip = signature.length == 4 && signature[0] == 'P' && signature[1] == 'K'
                && ((signature[2] == 3 && signature[3] == 4) || (signature[2] == 5 && signature[3] == 6));
        if (!zip) {
            in.close();
            throw new ZipException("not a zip archive");
        }
        return new RZipTunnel(new ZipInputStream(in));
    }
}
