package com.calnolio.lnswmgr_update;

/**
 * The states of a Windows service, by their numbers, and UNKNOWN for any other.
 */
public enum ServiceState {
    STOPPED(1), START_PENDING(2), STOP_PENDING(3), RUNNING(4), CONTINUE_PENDING(5), PAUSE_PENDING(6), PAUSED(7), UNKNOWN(-1);

    private final int windowsState;

    ServiceState(int windowsState) {
        this.windowsState = windowsState;
    }

    public static ServiceState fromWindowsStateInt(int windowsState) {
        for (ServiceState state : values()) {
            if (state.windowsState == windowsState) {
                return state;
            }
        }
        return UNKNOWN;
    }
}
