// Stand-in for the maker's base library: a closeable writer over a seekable channel.
package com.calnolio.base.io.bytes;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

public final class WRandomAccessByteTunnel implements Closeable {
    private final SeekableByteChannel channel;

    public WRandomAccessByteTunnel(SeekableByteChannel channel) {
        this.channel = channel;
    }

    public void write(byte[] bytes, int offset, int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, length);
        while (buffer.hasRemaining()) {
            channel.write(buffer);
        }
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}
