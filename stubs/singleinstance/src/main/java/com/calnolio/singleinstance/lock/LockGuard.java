// Stand-in for the maker's SingleInstance library: a held lock, released on close.
package com.calnolio.singleinstance.lock;

import java.io.IOException;

public interface LockGuard extends AutoCloseable {
    @Override
    void close() throws IOException;
}
