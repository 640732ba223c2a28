package com.calnolio.lnswmgr_update.util;

/**
 * A file that is not the resource it should be.
 */
public class VerificationException extends Exception {

    public VerificationException(String message) {
        super(message);
    }

    public VerificationException(String message, Throwable cause) {
        super(message, cause);
    }
}
