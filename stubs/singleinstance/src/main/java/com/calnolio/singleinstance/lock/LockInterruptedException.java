// Stand-in for the maker's SingleInstance library: interrupted while waiting for a lock.
package com.calnolio.singleinstance.lock;

public class LockInterruptedException extends Exception {
    public LockInterruptedException(String message, Throwable cause) {
        super(message, cause);
    }
}
