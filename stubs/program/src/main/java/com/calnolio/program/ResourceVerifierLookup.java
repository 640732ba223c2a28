// Stand-in for the maker's program library: where the real one finds the keys that sign descriptors and
// packages. Nothing here is signed, so it holds none.
package com.calnolio.program;

public final class ResourceVerifierLookup {
    ResourceVerifierLookup() {
    }
}
