// Stand-in for the maker's program library: a JDK's id, such as 17.0.15+6, which is also its folder name
// under the program's jdk directory.
package com.calnolio.program;

public final class JdkId extends ReleaseNumber implements Comparable<JdkId> {

    private JdkId(String text) {
        super(text);
    }

    public static JdkId of(String text) {
        return new JdkId(text);
    }

    public static boolean isValid(String text) {
        return isValidNumber(text);
    }

    public int featureVersion() {
        return version[0];
    }

    @Override
    public int compareTo(JdkId other) {
        return compareNumbers(other);
    }
}
