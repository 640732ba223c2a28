// Stand-in for the maker's SingleInstance library: a lock not had in time.
package com.calnolio.singleinstance.lock;

public class LockTimeoutException extends Exception {
    public LockTimeoutException(String message) {
        super(message);
    }
}
