// Stand-in for the maker's base library: no proxy, or an HTTP proxy's host and port.
package com.calnolio.base.misc;

public record ProxySettings(String host, int port) {
    public static final ProxySettings NO_PROXY = new ProxySettings(null, 0);
}
