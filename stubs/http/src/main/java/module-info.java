// Stand-in for the maker's HTTP library: real HTTP over java.net.HttpURLConnection.
module com.calnolio.http {
    requires transitive com.calnolio.base;
    exports com.calnolio.http;
    exports com.calnolio.http.client;
}
