// Stand-in for the maker's program library: paths, descriptors and release ids of the manager's programs.
module com.calnolio.program {
    requires transitive com.calnolio.base;
    requires transitive com.calnolio.file;
    exports com.calnolio.program;
}
