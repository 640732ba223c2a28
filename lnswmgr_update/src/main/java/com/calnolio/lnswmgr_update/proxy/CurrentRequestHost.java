/*
 * Records the host of the request being sent on the current thread, so that code run inside sendTo
 * can read it through get. sendTo sets the host from the URI, runs the supplier, and then puts the
 * enclosing call's host back. Nested calls therefore see their own host, and the outer host
 * returns afterwards.
 */
package com.calnolio.lnswmgr_update.proxy;

import java.net.URI;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class CurrentRequestHost {
    private static final ThreadLocal<String> currentHost = new ThreadLocal<>();

    private CurrentRequestHost() {
        throw new UnsupportedOperationException("not meant to be instantiated");
    }

    public static <T, E extends Exception> T sendTo(@NotNull URI uri, @NotNull ThrowingSupplier<T, E> force) throws E {
        var outerHost = currentHost.get();
        // A URI without a host, such as a relative one, keeps the host of the enclosing sendTo
        // call.
        var host = uri.getHost() != null ? uri.getHost() : outerHost;
        try {
            if (host != null) {
                currentHost.set(host);
            } else {
                currentHost.remove();
            }
            return force.get();
        } finally  {
            if (outerHost != null) {
                currentHost.set(outerHost);
            } else {
                currentHost.remove();
            }
        }
    }

    public static @NotNull List<String> get() {
        var host = currentHost.get();
        // A missing or blank host yields an empty list rather than a list holding null or an empty
        // string.
        return host != null && !host.isBlank() ? List.of(host) : List.of();
    }

    @FunctionalInterface
    public interface ThrowingSupplier<T, E extends Exception> {
        T get() throws E;
    }
}
