/*
 * Downloads program resources in parallel from a set of hosts, each time asking a host selector
 * for the fastest remaining host and dropping hosts that fail. Configuration gathers the
 * installation context, proxy, host list, verifier, pool size and downloader, and build() turns
 * them into a host selector and a fixed thread pool. The batch download submits one pool task per
 * resource, and each task runs the single-resource download. That download fetches into a
 * temporary file beside the target, verifies it, moves it into place and records it with the
 * installation context. Finished results reach the caller's callback on the calling thread, in
 * completion order rather than input order.
 */
package com.calnolio.lnswmgr_update;

import com.calnolio.base.collection.list.IList;
import com.calnolio.base.misc.ProxySettings;
import com.calnolio.file.DirectoryPath;
import com.calnolio.file.FilePath;
import com.calnolio.file.JdkFileBridge;
import com.calnolio.file.RelativeFileSystemPath;
import com.calnolio.file.ShallOverwriteFileCallback;
import com.calnolio.lnswmgr_update._internal.CDNHostSelector;
import com.calnolio.lnswmgr_update._internal.DownloadHost;
import com.calnolio.lnswmgr_update.util.VerificationException;
import com.calnolio.program.ProgramResource;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.ClosedByInterruptException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.util.Objects;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Download files concurrently from multiple <code>Host</code>s.
 * Choose fastest host automatically.
 * The download method blocks while downloading.
 * <p>
 * Main class providing an API for downloading files from the content delivery network.
 * <p>
 * Configure the CDN by calling <code>connect</code>. Start downloading files by calling <code>download</code>.
 *
 */
final class CDN {
    private final Logger logger = LogManager.getLogger();

    /**
     * Initial preferredHost of a Configuration; connect replaces it at once with the context's
     * preferred download location, and build() passes the value on to the host selector.
     */
    public static final String DOWNLOAD_OPTION_AUTO_SELECT_HOST = "FastestDownloadOption";
    /**
     * Default pool size, i.e. how many resources are fetched at the same time unless
     * setConcurrentDownloads changes it.
     */
    public static final int CONCURRENT_DOWNLOADS = 3;
    /**
     * Number of timeouts allowed within one single-resource download call before a timing-out host
     * is removed; the counter is not reset when the host changes.
     */
    static final int MAX_DOWNLOAD_ATTEMPTS = 3;

    private final InstallationContext installationContext;
    private final StatusListener statusListener;
    private final ProxySettings proxySettings;

    private final CDNHostSelector hostSelector;
    private final ResourceVerifier resourceVerifier;
    /**
     * Owned by this instance and reused by every batch until shutdown is called.
     */
    private final ExecutorService executor;
    private final FileDownloader downloader;

    private CDN(@NotNull InstallationContext installationContext,
                @Nullable StatusListener statusListener,
                @NotNull ProxySettings proxySettings,
                @NotNull CDNHostSelector hostSelector,
                @NotNull ResourceVerifier resourceVerifier,
                int concurrentDownloads,
                @NotNull FileDownloader downloader) {
        this.installationContext = installationContext;
        this.statusListener = statusListener;
        this.proxySettings = proxySettings;
        this.hostSelector = hostSelector;
        this.resourceVerifier = resourceVerifier;
        // Executors.newFixedThreadPool throws IllegalArgumentException for a size of zero or less,
        // so the configured pool size must be at least 1.
        this.executor = Executors.newFixedThreadPool(concurrentDownloads);
        this.downloader = downloader;
    }

    /**
     * Starts a configuration for a CDN, preferring the installation's download location.
     *
     * @param installationContext The Context this CDN will download into
     */
    public static Configuration connect(InstallationContext installationContext) {
        Configuration configuration = new Configuration();
        configuration.installationContext = installationContext;
        // The context's preferred location becomes the starting preference; a later
        // setPreferredHost on the returned configuration overrides it.
        return configuration.setPreferredHost(installationContext.getPreferredDownloadLocation());
    }

    /**
     * Download files using <code>Callback</code>.
     * Files are downloaded asynchronously.
     * Parallelism is used, if available.
     * <p>
     * This method blocks until all files are downloaded or an exception occurs.
     * <p>
     *
     * @param resources        the resources
     * @param destination      the destination directory, where downloaded files are stored into
     * @param downloadFinished the callback done for each downloaded file
     * @throws InterruptedException on interrupted
     * @throws IOException          on IOException
     */
    public synchronized void download(@NotNull Iterable<ProgramResource> resources,
                                      @NotNull DirectoryPath destination,
                                      @NotNull DownloadFinished downloadFinished)
            throws InterruptedException, IOException {
        // take() on the completion service returns whichever task finishes first, so a slow early
        // resource does not hold up callbacks for later ones.
        final CompletionService<DownloadResult> completionService = new ExecutorCompletionService<>(executor);
        final var startTime = System.currentTimeMillis();
        // Shared by all worker tasks, hence atomic; it only feeds the throughput log in finally.
        final var bytesCount = new AtomicLong();

        // Counts results already handed to the callback, for the log only.
        int finished = 0;
        try {
            for (var resource : resources) {
                // Each task downloads with processResource false, using the resource's own
                // relative path as the URL, and wraps the result for the calling thread.
                completionService.submit(() -> {
                    final @NotNull var destinationPath = destination.filePathOf(resource.relativePath);
                    final long bytesDownloaded = download(resource, resource.relativePath, false, destinationPath);
                    bytesCount.addAndGet(bytesDownloaded);
                    return new DownloadResult(resource, destinationPath);
                });
            }

            // Walks resources a second time only to call take() once per submitted task, so
            // resources must yield the same elements on each pass.
            for (ProgramResource ignored : resources) {
                try {
                    final var futureResult = completionService.take().get();
                    // The callback runs on this thread, not on a pool thread; if it throws, the
                    // loop ends while tasks already submitted stay in the pool.
                    downloadFinished.accept(futureResult.resource, futureResult.path);
                    ++finished;
                } catch (ExecutionException e) {
                    // An IOException from a worker is rethrown unchanged; any other failure,
                    // including an InterruptedException thrown in a worker, is wrapped in
                    // IllegalStateException.
                    final var cause = e.getCause();
                    logger.warn("concurrent download threw error: ", e);
                    if (cause instanceof IOException) {
                        throw (IOException) cause;
                    }
                    throw new IllegalStateException(e);
                }
            }
        } finally {
            final double megaBytes = bytesCount.get() / 1000. / 1000.;
            final double elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000.;
            // Decimal megabytes: 5,000,000 bytes over 2,500 ms gives 5.0 / 2.5 = 2.0 MB/s; when
            // elapsed time is exactly 0 the plain megabyte count is logged instead of dividing by
            // zero.
            final double megaBytesPerSecond = Double.compare(elapsedSeconds, 0) == 0 ? megaBytes : megaBytes / elapsedSeconds;

            // In finally, so the summary is logged after a failure as well.
            logger.info(String.format("download of '%d' programresources completed (~%.1f MB/s). active hosts: %s, failed hosts: :%s ",
                    finished, megaBytesPerSecond, this.hostSelector.drainHosts().toString(), this.hostSelector.getPermanentlyFailedHosts()));
        }
    }

    /**
     * Fetches one file, trying hosts from the selector until one succeeds, and returns the size of
     * the downloaded file in bytes. resource may be null, which skips verification;
     * processResource and the status listener go to the FileDownloader unchanged.
     */
    public long download(@Nullable ProgramResource resource,
                      @NotNull RelativeFileSystemPath url,
                      boolean processResource,
                      @NotNull FilePath destinationPath) throws InterruptedException, IOException {
        assert resource == null || resource.relativePath.equals(url);
        int attempt = 0;
        // Each pass takes the currently fastest host; a timeout or IOException from the download
        // step just starts the next pass, while success or a verification or move error leaves the
        // loop.
        while (this.hostSelector.isHostAvailable()) { // exits upon error or success
            final DownloadHost currentHost = this.hostSelector.getFastestHost();

            installationContext.checkUserAborted();

            FilePath temporaryFile = null;
            // Each segment of the relative path is URL-encoded before being resolved against the
            // host URL, so "a/b c.jar" becomes "a/b%20c.jar".
            final var hostLocation = new URL(currentHost.host, URLEncoder.encode(url.toString(), StandardCharsets.UTF_8).replace("%2F", "/").replace("+", "%20"));
            long downloadedBytes;
            try {
                // The temp file lives in the target's own directory, so the later move stays
                // within that directory.
                temporaryFile = createDownloadTempFile(destinationPath.parent());
                long downloadSpeed = this.downloader.download(hostLocation, processResource, proxySettings, temporaryFile, statusListener);
                // The byte count is the size of the written temp file, not a value from the
                // downloader; it is stored on the host together with the speed the downloader
                // returned.
                currentHost.setDownloadSpeed(downloadSpeed).downloadedBytes(downloadedBytes = Files.size(JdkFileBridge.toJdkPath(temporaryFile)));
                // Gives the host back to the selector so later downloads can pick it again.
                this.hostSelector.hostAvailable(currentHost);
                logger.trace("download completed from host: " + currentHost);
            } catch (SocketTimeoutException e) {
                deleteQuietly(temporaryFile);
                // attempt counts timeouts across all hosts in this call: with
                // MAX_DOWNLOAD_ATTEMPTS at 3, the first and second timeouts keep the host, the
                // third removes it, and any further timeout in the same call removes its host at
                // once.
                if (++attempt < MAX_DOWNLOAD_ATTEMPTS) {
                    this.hostSelector.hostAvailable(currentHost);
                    logger.warn(String.format("read of '%s' timed out, downloading it again (attempt %d of %d), msg: '%s'",
                            hostLocation, attempt + 1, MAX_DOWNLOAD_ATTEMPTS, e.getMessage()));
                } else {
                    currentHost.setDownloadSpeed(DownloadHost.HOST_NOT_AVAILABLE);
                    this.hostSelector.removePermanently(currentHost);
                    logger.warn(String.format("read of '%s' timed out %d times, removing the host from selection, msg: '%s'",
                            hostLocation, attempt, e.getMessage()));
                }
                continue;
            } catch (IOException e) {
                // Covers any other IOException from creating the temp file, downloading or reading
                // its size; the host is removed for good in every such case.
                currentHost.setDownloadSpeed(DownloadHost.HOST_NOT_AVAILABLE);
                this.hostSelector.removePermanently(currentHost);
                logger.warn(String.format("resource not found '%s', removing it from selection, cause class '%s', msg: '%s'",
                        hostLocation, e.getClass().getSimpleName(), e.getMessage()));
                deleteQuietly(temporaryFile);
                continue;
            }

            try {
                // resourceVerifier defaults to NONE; a null resource skips the check because there
                // is nothing to verify against.
                if (this.resourceVerifier != null && resource != null) {
                    this.resourceVerifier.accept(temporaryFile, resource);
                }

                temporaryFile.moveTo(destinationPath, ShallOverwriteFileCallback.OVERWRITE);
            } catch (ClosedByInterruptException e) {
                // Interruption during verification or the move is surfaced as InterruptedException
                // rather than as an I/O error.
                throw new InterruptedException();
            } catch (FileAlreadyExistsException | AccessDeniedException e) {
                // renaming failing is tolerated as long as the target exists
                if (!destinationPath.exists()) {
                    throw new IOException("Renaming of target failed, but file does not exist!", e);
                }

            } catch (VerificationException e) {
                // A failed check ends the host loop, so no other host is tried for this resource.
                throw new IOException(String.format("validation failed for file '%s'", destinationPath.name()), e);
            } finally {
                // After a failed check or move this removes the leftover temp file.
                deleteQuietly(temporaryFile);
            }

            // Also reached when a tolerated move failure left an existing target, which is then
            // recorded as created too.
            this.installationContext.addCreatedFile(destinationPath);
            return downloadedBytes;
        }

        // Reached once the selector reports no available host.
        throw new IOException(String.format("Permanent error, could not download resource '%s' from any host. hosts tried: %s ", url, this.hostSelector.getPermanentlyFailedHosts()));
    }

    /**
     * A null path means the temp file was never created; a delete failure is only logged so it
     * cannot replace the exception already being handled.
     */
    private void deleteQuietly(FilePath path) {
        if (path == null) {
            return;
        }
        try {
            path.deleteIfExists();
        } catch (IOException ex) {
            logger.warn(ex);
        }
    }

    /**
     * Create a file in destination to store the downloaded temporary file under.
     * The directory is created if it does not exist yet, and the file gets a unique name in it.
     *
     * @param destination the directory where downloaded files are stored. Note, that
     *                    while downloading, a temporary file will be created in this same directory.
     * @return the temporary file
     */
    @NotNull
    private static FilePath createDownloadTempFile(DirectoryPath destination) throws IOException {
        // The directory is created first so the temp file can be made inside it; temp names get
        // the "$new" prefix and no suffix.
        destination.createIfNotExists();
        return destination.createTempFile("$new", "");
    }

    /**
     * Performs the same steps as shutdown.
     */
    private void shutdownExecutor() throws InterruptedException {
        executor.shutdownNow();
        executor.awaitTermination(10, TimeUnit.SECONDS); // wait 10s
    }

    /**
     * Shutdown downloading thread.
     *
     * @throws InterruptedException when shutdown is interrupted
     */
    public void shutdown() throws InterruptedException {
        // shutdownNow interrupts running downloads and drops queued ones; the wait ends at
        // termination or after 10 seconds, whichever comes first, and its result is not checked.
        executor.shutdownNow();
        executor.awaitTermination(10, TimeUnit.SECONDS); // wait 10s
    }

    /**
     * Step-wise construction of the CDN object.
     * Allows to configure host-list, host-selection, preferences (threading, validate- and download callback)
     */
    public static class Configuration {
        private InstallationContext installationContext = null;
        private StatusListener statusListener = null;
        private ProxySettings proxySettings = null;

        @NotNull
        private String preferredHost = DOWNLOAD_OPTION_AUTO_SELECT_HOST;
        /**
         * Installation host for the selector; build() rejects null, so setHost or setHosts must be
         * called.
         */
        private URL host = null;
        /**
         * Extra host names; setHost leaves this as an empty list, which still passes the null
         * check in build().
         */
        private IList<String> hosts = null;
        private ResourceVerifier resourceVerifier = ResourceVerifier.NONE;
        private int concurrentDownloads = CONCURRENT_DOWNLOADS;
        /**
         * Default downloader; setDownloader is package-private, so only code in this package can
         * replace it.
         */
        private FileDownloader downloader = ProgramResourceDownloader::downloadFile;


        /**
         * Private, so connect is the only way to obtain a configuration; every setter returns this
         * for chaining.
         */
        private Configuration() {
        }

        public Configuration setHosts(@NotNull URL host, @NotNull IList<String> hosts) {
            this.host = host;
            this.hosts = hosts;
            return this;
        }

        public Configuration setHost(@NotNull URL host) {
            this.host = host;
            this.hosts = IList.of();
            return this;
        }

        public Configuration setPreferredHost(@NotNull String option) {
            this.preferredHost = option;
            return this;
        }

        public Configuration setResourceVerifier(@NotNull ResourceVerifier resourceVerifier) {
            this.resourceVerifier = resourceVerifier;
            return this;
        }

        public Configuration setStatusListener(@Nullable StatusListener statusListener) {
            this.statusListener = statusListener;
            return this;
        }

        Configuration setDownloader(@NotNull FileDownloader downloader) {
            this.downloader = downloader;
            return this;
        }

        /**
         * Goes straight to newFixedThreadPool, so values below 1 make build() throw.
         */
        public Configuration setConcurrentDownloads(int concurrentDownloads) {
            this.concurrentDownloads = concurrentDownloads;
            return this;
        }

        public Configuration setProxy(ProxySettings proxySettings) {
            this.proxySettings = proxySettings;
            return this;
        }

        /**
         * Creates a CDN object using this configuration.
         *
         * @return a CDN object configured accordingly
         */
        public CDN build() {
            // statusListener may remain null, but these four values must be set.
            Objects.requireNonNull(installationContext, " installation context must not be null");
            Objects.requireNonNull(proxySettings, " proxyconfig callback must not be null");
            Objects.requireNonNull(hosts, " hosts configuration must not be null");
            Objects.requireNonNull(host, " installtion host must not be null");

            // All host ranking and failure state lives in the selector created here.
            final var hostSelector = CDNHostSelector.init(host, preferredHost, hosts);

            return new CDN(installationContext, statusListener,
                    proxySettings, hostSelector, resourceVerifier,
                    concurrentDownloads, downloader);
        }
    }

    @FunctionalInterface
    public interface ResourceVerifier {
        /**
         * Accepts every file.
         */
        ResourceVerifier NONE = (resourcePath, resource) -> {
        };

        /**
         * Callback function for resource validation.
         * Downloaded files are validated before they are moved into the destination directory.
         *
         * @param resourcePath the downloaded file
         * @param resource     the <code>ProgramResource</code> associated with the file that needs to be verified.
         */
        void accept(@NotNull FilePath resourcePath, @NotNull ProgramResource resource) throws VerificationException, ClosedByInterruptException;
    }

    @FunctionalInterface
    public interface DownloadFinished {
        /**
         * Ignores every finished file.
         */
        DownloadFinished NOTHING = (installation, resource) -> {
        };

        void accept(@NotNull ProgramResource resource, @NotNull FilePath jar) throws IOException, InterruptedException;
    }

    @FunctionalInterface
    interface FileDownloader {
        /**
         * The returned value is stored on the host as its download speed; the content must be
         * written to toFile.
         */
        long download(URL resourcePath, boolean processResource, ProxySettings proxyConfig, FilePath toFile, @Nullable StatusListener status) throws IOException, InterruptedException;
    }

    /* callback helper */
    private static class DownloadResult {
        /**
         * Carries a finished resource and its destination from the worker task back to the calling
         * thread.
         */
        private final ProgramResource resource;
        @NotNull
        private final FilePath path;

        public DownloadResult(@NotNull ProgramResource resource, @NotNull FilePath path) {
            this.resource = resource;
            this.path = path;
        }
    }
}
