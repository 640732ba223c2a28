// Stand-in for the maker's HTTP library: a GET request over java.net.HttpURLConnection. The timeout is the
// connect and the read timeout, so a stalled read throws java.net.SocketTimeoutException.
package com.calnolio.http.client;

import com.calnolio.base.misc.ProxySettings;
import com.calnolio.base.time.Duration;
import com.calnolio.http.HttpStatus;
import com.calnolio.http.RHttpHeader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public final class Request {
    private final URI uri;
    private ProxySettings proxySettings = ProxySettings.NO_PROXY;
    private Duration timeout = Duration.of(0);

    private Request(URI uri) {
        this.uri = uri;
    }

    public static Request GET(URI uri) {
        return new Request(uri);
    }

    public Request proxy(ProxySettings proxySettings) {
        this.proxySettings = proxySettings;
        return this;
    }

    public Request timeout(Duration timeout) {
        this.timeout = timeout;
        return this;
    }

    /**
     * The exchange runs before this returns; its failure comes out of the future's get().
     */
    public Future<Response> send() throws ClientException {
        HttpURLConnection connection = open();
        int timeoutMs = Math.toIntExact(timeout.seconds() * 1000);
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        try {
            int code = connection.getResponseCode();
            InputStream body = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return CompletableFuture.completedFuture(new Response(HttpStatus.of(code),
                    new RHttpHeader(connection.getHeaderFields()), body == null ? InputStream.nullInputStream() : body,
                    connection));
        } catch (IOException e) {
            connection.disconnect();
            return CompletableFuture.failedFuture(e);
        }
    }

    private HttpURLConnection open() throws ClientException {
        try {
            URL url = uri.toURL();
            var connection = proxySettings.host() == null ? url.openConnection()
                    : url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.host(), proxySettings.port())));
            if (connection instanceof HttpURLConnection httpConnection) {
                return httpConnection;
            }
            throw new ClientException("not an HTTP URL: " + uri, null);
        } catch (IOException | IllegalArgumentException e) {
            throw new ClientException("cannot request " + uri, e);
        }
    }
}
