// Stand-in for the maker's base library: only the members that lnswmgr_update calls, over the JDK.
module com.calnolio.base {
    exports com.calnolio.base.collection.iterate;
    exports com.calnolio.base.collection.list;
    exports com.calnolio.base.collection.map;
    exports com.calnolio.base.collection.set;
    exports com.calnolio.base.io;
    exports com.calnolio.base.io.bytes;
    exports com.calnolio.base.io.zip;
    exports com.calnolio.base.misc;
    exports com.calnolio.base.time;
    exports com.calnolio.base.sugar;
}
