/*
 * Input stream wrapper that reports byte counts to a StatusListener as data passes through. Reads
 * and skips both go to progress, never to skip, so a listener sees one growing total.
 */
package com.calnolio.lnswmgr_update._internal;

import com.calnolio.lnswmgr_update.StatusListener;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reports each read and skip of the stream to the listener's progress.
 */
public class StatusInputStream extends FilterInputStream {
    private final StatusListener listener;

    public StatusInputStream(InputStream in, StatusListener listener) {
        super(in);
        this.listener = listener;
    }

    @Override
    public int read() throws IOException {
        int read = super.read();
        // -1 marks end of stream and is not counted; each real byte reports 1.
        if (read >= 0) {
            listener.progress(1);
        }
        return read;
    }

    @Override
    public int read(byte[] bytes, int offset, int length) throws IOException {
        int read = super.read(bytes, offset, length);
        // Zero and -1 are not reported; read(byte[]) also lands here through FilterInputStream, so
        // it is counted once.
        if (read > 0) {
            listener.progress(read);
        }
        return read;
    }

    @Override
    public long skip(long length) throws IOException {
        // Skipped bytes are reported as progress, so listener.skip is never called from this
        // stream.
        long skipped = super.skip(length);
        if (skipped > 0) {
            listener.progress(skipped);
        }
        return skipped;
    }
}
