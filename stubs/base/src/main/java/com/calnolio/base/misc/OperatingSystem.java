// Stand-in for the maker's base library: the operating system this JVM runs on, from os.name.
package com.calnolio.base.misc;

import java.util.Locale;

public enum OperatingSystem {
    WINDOWS, LINUX, MAC_OS, OTHER;

    public static OperatingSystem get() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.startsWith("windows")) {
            return WINDOWS;
        }
        if (name.startsWith("linux")) {
            return LINUX;
        }
        return name.startsWith("mac") ? MAC_OS : OTHER;
    }
}
