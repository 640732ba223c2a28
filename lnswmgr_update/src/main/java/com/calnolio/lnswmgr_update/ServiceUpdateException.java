/*
 * Failure of a service action, tagged with a Type that callers read through getType; the message
 * joins type, service name and numeric code.
 */
package com.calnolio.lnswmgr_update;

public class ServiceUpdateException extends Exception {
    /** Windows' ERROR_SERVICE_ALREADY_RUNNING. */
    private static final int SERVICE_ALREADY_RUNNING_CODE = 1056;

    public enum Type { SERVICE_ALREADY_RUNNING, SERVICE_ACCESS_ERROR, UNKNOWN_SERVICE_ACCESS_ERROR }

    private final Type type;

    public ServiceUpdateException(Type type, String service, int code) {
        this(type, service, code, null);
    }

    public ServiceUpdateException(Type type, String service, int code, Throwable cause) {
        super(String.format("%s for service '%s', code %d", type, service, code), cause);
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    /**
     * Always throws: code 1056 becomes SERVICE_ALREADY_RUNNING, any other code, such as 5, becomes
     * UNKNOWN_SERVICE_ACCESS_ERROR; SERVICE_ACCESS_ERROR is never chosen here.
     */
    public static void throwFromErrorCode(int code, String service) throws ServiceUpdateException {
        throw new ServiceUpdateException(code == SERVICE_ALREADY_RUNNING_CODE ? Type.SERVICE_ALREADY_RUNNING
                : Type.UNKNOWN_SERVICE_ACCESS_ERROR, service, code);
    }
}
