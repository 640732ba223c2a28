// Stand-in for the maker's program library: a software release id, version "+" build, such as 1+1.
package com.calnolio.program;

public final class SwReleaseId extends ReleaseNumber implements Comparable<SwReleaseId> {

    private SwReleaseId(String text) {
        super(text);
    }

    public static SwReleaseId of(String text) {
        return new SwReleaseId(text);
    }

    public static boolean isValid(String text) {
        return isValidNumber(text);
    }

    @Override
    public int compareTo(SwReleaseId other) {
        return compareNumbers(other);
    }
}
