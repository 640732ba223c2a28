// Stand-in for the maker's base library: readable bytes, as an HTTP body or a program resource gives them.
package com.calnolio.base.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public final class RByteTunnel implements Closeable {
    final InputStream in;

    public RByteTunnel(InputStream in) {
        this.in = in;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
