package com.calnolio.lnswmgr_update;

/**
 * A service as the service control program reports it; pid -1 when not known.
 */
public record ServiceStatus(String name, boolean installed, ServiceState state, int pid) {

    public ServiceState getServiceState() {
        return state;
    }
}
