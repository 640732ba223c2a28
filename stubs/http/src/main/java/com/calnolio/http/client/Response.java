// Stand-in for the maker's HTTP library: a response whose body is read as it is consumed.
package com.calnolio.http.client;

import com.calnolio.base.io.RByteTunnel;
import com.calnolio.http.HttpStatus;
import com.calnolio.http.RHttpHeader;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;

public final class Response implements Closeable {
    private final HttpStatus status;
    private final RHttpHeader header;
    private final InputStream body;
    private final HttpURLConnection connection;

    Response(HttpStatus status, RHttpHeader header, InputStream body, HttpURLConnection connection) {
        this.status = status;
        this.header = header;
        this.body = body;
        this.connection = connection;
    }

    public HttpStatus status() {
        return status;
    }

    public RHttpHeader httpHeader() {
        return header;
    }

    public RByteTunnel body() {
        return new RByteTunnel(body);
    }

    public String bodyAsString(Charset charset) throws IOException {
        return new String(body.readAllBytes(), charset);
    }

    @Override
    public void close() throws IOException {
        try {
            body.close();
        } finally {
            connection.disconnect();
        }
    }
}
