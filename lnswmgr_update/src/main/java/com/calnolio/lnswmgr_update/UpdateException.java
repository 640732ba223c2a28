/*
 * Update failure whose message is just its type's name, e.g. "ERROR_DURING_UPDATE".
 */
package com.calnolio.lnswmgr_update;

public class UpdateException extends Exception {

    public enum Type { ERROR_DURING_UPDATE }

    public UpdateException(Type type) {
        super(type.name());
    }

    public UpdateException(Type type, Throwable cause) {
        super(type.name(), cause);
    }
}
