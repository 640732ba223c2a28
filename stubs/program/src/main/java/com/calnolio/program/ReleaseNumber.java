// Stand-in for the maker's program library: a version of dot-separated numbers with an optional "+build",
// such as 1.2.3+4, ordered by its numbers, then its build, and equal to one of its kind by its text.
package com.calnolio.program;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class ReleaseNumber<T extends ReleaseNumber<T>> implements Comparable<T> {
    private static final Pattern PATTERN = Pattern.compile("(\\d+(?:\\.\\d+)*)(?:\\+(\\d+))?");

    private final String text;
    final int[] version;
    final int build;

    ReleaseNumber(String text) {
        Matcher matcher = PATTERN.matcher(text);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("not a release number: " + text);
        }
        this.text = text;
        version = Arrays.stream(matcher.group(1).split("\\.")).mapToInt(Integer::parseInt).toArray();
        build = matcher.group(2) == null ? 0 : Integer.parseInt(matcher.group(2));
    }

    public static boolean isValid(String text) {
        return text != null && PATTERN.matcher(text).matches();
    }

    @Override
    public final int compareTo(T other) {
        int byVersion = Arrays.compare(version, other.version);
        return byVersion != 0 ? byVersion : Integer.compare(build, other.build);
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && text.equals(((ReleaseNumber<?>) other).text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
