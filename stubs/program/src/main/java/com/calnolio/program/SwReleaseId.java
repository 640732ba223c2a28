// Stand-in for the maker's program library: a software release id, version "+" build, such as 1+1.
package com.calnolio.program;

public final class SwReleaseId extends ReleaseNumber<SwReleaseId> {

    private SwReleaseId(String text) {
        super(text);
    }

    public static SwReleaseId of(String text) {
        return new SwReleaseId(text);
    }
}
