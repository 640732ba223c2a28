// Stand-in for the maker's program library: the name of a release folder in the offline tree, a product
// name followed by its release id, such as Udk1.2.3.
package com.calnolio.program;

public final class SwReleaseDirectory {
    private SwReleaseDirectory() {
    }

    public static boolean isValid(String name) {
        int versionStart = 0;
        while (versionStart < name.length() && !Character.isDigit(name.charAt(versionStart))) {
            versionStart++;
        }
        return versionStart > 0 && SwReleaseId.isValid(name.substring(versionStart));
    }
}
