// Stand-in for the maker's file library: paths, files and directories over java.nio.file.
module com.calnolio.file {
    requires transitive com.calnolio.base;
    exports com.calnolio.file;
}
