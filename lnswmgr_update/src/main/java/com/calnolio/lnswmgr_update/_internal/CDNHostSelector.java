package com.calnolio.lnswmgr_update._internal;

import com.calnolio.base.collection.list.IList;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The hosts a CDN downloads from: the download locations, resolved against the installation host,
 * then the installation host itself. Thread-safe, as the CDN's download threads share it.
 */
public final class CDNHostSelector {
    private final List<DownloadHost> pool = new ArrayList<>();
    private final List<DownloadHost> liveHosts = new ArrayList<>();
    private final List<DownloadHost> permanentlyFailedHosts = new ArrayList<>();
    /** Fastest first, untested ahead of all; among equals, pool order. */
    private final Comparator<DownloadHost> order = Comparator.<DownloadHost>naturalOrder().thenComparingInt(pool::indexOf);

    private CDNHostSelector() {
    }

    /**
     * @param preferredHost a location that is then the only one used beside the installation host;
     *                      any other value keeps every location
     * @throws IllegalArgumentException for a location that is no URL
     */
    public static CDNHostSelector init(URL installationHost, String preferredHost, IList<String> locations) {
        var selector = new CDNHostSelector();
        boolean preferredListed = locations.filter(preferredHost::equals).iterator().hasNext();
        for (String location : locations) {
            if (!preferredListed || location.equals(preferredHost)) {
                selector.pool.add(new DownloadHost(resolve(installationHost, location), location, false));
            }
        }
        selector.pool.add(new DownloadHost(installationHost, installationHost.toString(), true));
        selector.liveHosts.addAll(selector.pool);
        return selector;
    }

    private static URL resolve(URL installationHost, String location) {
        try {
            return new URL(installationHost, location);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("not a download location: " + location, e);
        }
    }

    /**
     * @return the first live host in order, left in the pool; null when none is left
     */
    public synchronized DownloadHost getFastestHost() {
        return liveHosts.isEmpty() ? null : liveHosts.get(0);
    }

    /**
     * Puts a live host back in order after its speed changed.
     */
    public synchronized void hostAvailable(DownloadHost host) {
        if (liveHosts.remove(host)) {
            int position = 0;
            while (position < liveHosts.size() && order.compare(liveHosts.get(position), host) <= 0) {
                position++;
            }
            liveHosts.add(position, host);
        }
    }

    public synchronized void removePermanently(DownloadHost host) {
        liveHosts.remove(host);
        permanentlyFailedHosts.add(host);
    }

    public synchronized boolean isHostAvailable() {
        return !liveHosts.isEmpty();
    }

    /**
     * @return the live hosts, fastest first
     */
    public synchronized List<DownloadHost> drainHosts() {
        return List.copyOf(liveHosts);
    }

    public synchronized List<DownloadHost> getPermanentlyFailedHosts() {
        return List.copyOf(permanentlyFailedHosts);
    }
}
