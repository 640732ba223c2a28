// Stand-in for the maker's HTTP library: a request that cannot be made.
package com.calnolio.http.client;

public class ClientException extends Exception {
    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
