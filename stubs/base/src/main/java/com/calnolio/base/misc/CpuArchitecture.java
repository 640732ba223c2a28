// Stand-in for the maker's base library: the processor architecture this JVM runs on, from os.arch.
package com.calnolio.base.misc;

import java.util.Locale;

public enum CpuArchitecture {
    X86_64, AARCH64, X86, OTHER;

    public static CpuArchitecture get() {
        return switch (System.getProperty("os.arch", "").toLowerCase(Locale.ROOT)) {
            case "amd64", "x86_64" -> X86_64;
            case "aarch64", "arm64" -> AARCH64;
            case "x86", "i386", "i486", "i586", "i686" -> X86;
            default -> OTHER;
        };
    }
}
