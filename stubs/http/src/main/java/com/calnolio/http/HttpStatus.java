// Stand-in for the maker's HTTP library: a response status; one instance per code, so statuses compare with ==.
package com.calnolio.http;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HttpStatus {
    private static final Map<Integer, HttpStatus> STATUSES = new ConcurrentHashMap<>();
    public static final HttpStatus PROXY_UNAUTHORIZED = of(407);

    private final int code;

    private HttpStatus(int code) {
        this.code = code;
    }

    public static HttpStatus of(int code) {
        return STATUSES.computeIfAbsent(code, HttpStatus::new);
    }

    public boolean isError() {
        return code >= 400;
    }

    @Override
    public String toString() {
        return "HTTP " + code;
    }
}
