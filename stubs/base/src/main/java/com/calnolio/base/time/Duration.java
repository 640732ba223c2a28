// Stand-in for the maker's base library: a length of time in whole seconds.
package com.calnolio.base.time;

public record Duration(long seconds) {
    public static Duration of(long seconds) {
        return new Duration(seconds);
    }
}
