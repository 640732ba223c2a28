/*
 * Holds a download source URL with a resource location, a flag for whether it is an installation
 * host, a measured speed and a running byte total. The speed and the total are kept in
 * AtomicLongs, so different threads can update them. Instances sort fastest first, with untested
 * hosts ahead of all measured ones and unavailable hosts last.
 */
package com.calnolio.lnswmgr_update._internal;

import java.net.URL;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;

public final class DownloadHost implements Comparable<DownloadHost> {

    /**
     * Marks a host whose speed has not been measured; as the largest long it sorts ahead of every
     * measured speed in compareTo.
     */
    public static final long SPEED_NOT_TESTED = Long.MAX_VALUE;
    /**
     * Marks a host whose download failed; as the smallest long it sorts after every measured
     * speed.
     */
    public static final long HOST_NOT_AVAILABLE = Long.MIN_VALUE;

    public final URL host;
    public final String resourceLocation;

    private AtomicLong downloadSpeed;
    private final AtomicLong totalDownloaded = new AtomicLong(0);
    private final boolean installationHost;

    public DownloadHost(URL host,
                        String resourceLocation,
                        boolean installationHost) {
        this.host = host;
        this.resourceLocation = resourceLocation;
        this.installationHost = installationHost;
        downloadSpeed = new AtomicLong(SPEED_NOT_TESTED);
    }

    /**
     * The copy carries the host, the resource location, the flag and the current speed, but its
     * byte total restarts at zero.
     */
    public DownloadHost createCopy() {
        return new DownloadHost(host, resourceLocation, installationHost).setDownloadSpeed(downloadSpeed.get());
    }

    public boolean isInstallationHost() {
        return this.installationHost;
    }

    public long getTotalDownloaded() {
        return totalDownloaded.get();
    }

    @Override
    public boolean equals(Object testee) {
        if (this == testee) {
            return true;
        }
        if (!(testee instanceof DownloadHost testeeHost)) {
            return false;
        }
        // Equality goes by the URL's string form only, so two hosts with the same URL but
        // different resource locations or speeds are equal.
        return Objects.equals(host.toString(), testeeHost.host.toString());
    }

    @Override
    public int hashCode() {
        return Objects.hash(host);
    }

    @Override
    public String toString() {
        return "DownloadHost{" +
                "host=" + host +
                ", resourceLocation=" + resourceLocation +
                ", download speed=" + formatSpeed(downloadSpeed.get()) +
                ", total downloaded bytes=" + totalDownloaded.get() +
                '}';
    }


    @Override
    public int compareTo(@NotNull DownloadHost o) {
        // The arguments are swapped to sort in descending order: with speeds 500 and 900 the 900
        // host compares as smaller and comes first.
        return Long.compare(o.downloadSpeed.get(), downloadSpeed.get());
    }

    private String formatSpeed(long dlSpeed) {
        if (dlSpeed == HOST_NOT_AVAILABLE) {
            return "download aborted";
        }
        if (dlSpeed == SPEED_NOT_TESTED) {
            return "not tested, yet";
        }
        // Integer division truncates to whole KBytes, so 2047 bytes/s prints as 1 KBytes/s.
        return dlSpeed / 1024 + " KBytes/s";
    }

    public DownloadHost setDownloadSpeed(long dlSpeed) {
        this.downloadSpeed.set(dlSpeed);
        return this;
    }

    public DownloadHost downloadedBytes(long byteCount) {
        // Adds to the total rather than replacing it, so repeated calls accumulate, and returns
        // this for chaining.
        this.totalDownloaded.addAndGet(byteCount);
        return this;
    }

    public long getDownloadSpeed() {
        return this.downloadSpeed.get();
    }
}
