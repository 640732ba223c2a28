// Stand-in for the maker's base library: hands the readable bytes on as a JDK stream.
package com.calnolio.base.io;

import java.io.InputStream;

public final class JdkIoBridge {
    private JdkIoBridge() {
    }

    public static InputStream asJdkInputStream(RByteTunnel bytes) {
        return bytes.in;
    }
}
