// Stand-in for the maker's program library: a JDK's id, such as 17.0.15+6, which is also its folder name
// under the program's jdk directory.
package com.calnolio.program;

public final class JdkId extends ReleaseNumber<JdkId> {

    private JdkId(String text) {
        super(text);
    }

    public static JdkId of(String text) {
        return new JdkId(text);
    }

    public int featureVersion() {
        return version[0];
    }
}
