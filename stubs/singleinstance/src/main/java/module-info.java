// Stand-in for the maker's SingleInstance library: one owner per directory, activations sent to it over
// loopback, and locks held across threads and processes.
module SingleInstance {
    exports com.calnolio.singleinstance;
    exports com.calnolio.singleinstance.lock;
}
