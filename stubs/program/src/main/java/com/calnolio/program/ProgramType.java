// Stand-in for the maker's program library: how a program is installed.
package com.calnolio.program;

public enum ProgramType {
    ONLINE, OFFLINE
}
