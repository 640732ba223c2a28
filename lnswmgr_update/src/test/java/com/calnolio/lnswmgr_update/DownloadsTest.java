/*
 * Tests resource downloads: ProgramResourceDownloader against a local FileServer serving the
 * inherited served directory, downloadFile's error messages against a bare HttpServer, CDN retries
 * on a read timeout, and nesting of CurrentRequestHost. The inherited recorder collects progress
 * events, byte counts and the preferred location.
 */
package com.calnolio.lnswmgr_update;

import com.calnolio.base.misc.ProxySettings;
import com.calnolio.file.FilePath;
import com.calnolio.file.RelativeFileSystemPath;
import com.calnolio.lnswmgr_update.TestSupport.FileServer;
import com.calnolio.lnswmgr_update.proxy.CurrentRequestHost;
import com.calnolio.program.ProgramDescriptor;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.calnolio.lnswmgr_update.TestSupport.dataDir;
import static com.calnolio.lnswmgr_update.TestSupport.descriptor;
import static com.calnolio.lnswmgr_update.TestSupport.programDir;
import static com.calnolio.lnswmgr_update.TestSupport.resource;
import static com.calnolio.lnswmgr_update.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DownloadsTest extends TestSupport.ProgramDirectoriesTest {


    /**
     * Writes each named file into served with the content "content of <name>" and lists it as
     * resource 1, 2, …; the downloadLocations line is added only when locations is non-empty.
     */
    private ProgramDescriptor serveResources(String locations, String... names) throws Exception {
        var resources = new StringBuilder(locations.isEmpty() ? "" : "downloadLocations=" + locations + "\n");
        for (int i = 0; i < names.length; i++) {
            write(served.resolve(names[i]), "content of " + names[i]);
            resources.append(resource(i + 1, names[i], "content of " + names[i], ""));
        }
        return descriptor(served.resolve("demo.ln6"), "ONLINE", "17.0.15+6", resources.toString());
    }

    /**
     * The filter accepts every resource, and the consumer records the file name of each path
     * handed over, including resources that are not downloaded.
     */
    private void download(URL launchURL, ProgramDescriptor descriptor, List<String> consumed) throws Exception {
        ProgramResourceDownloader.downloadProgramResources(recorder, launchURL, ProxySettings.NO_PROXY, resource -> true,
                (resource, path) -> consumed.add(path.name()), descriptor, recorder, true);
    }

    @Test
    void downloadsTheResourcesNotInTheProgramDirectoryAndReportsAllTheirBytes() throws Exception {
        // c.jar is placed in the program directory beforehand, so it must not be downloaded into
        // the data directory but is still consumed and counted.
        var descriptor = serveResources("", "a.jar", "lib/b c.jar", "c.jar");
        write(programDir().resolve("resource/c.jar"), "content of c.jar");
        var consumed = new ArrayList<String>();
        try (var server = new FileServer(served)) {
            download(server.url(), descriptor, consumed);
        }
        assertEquals("content of a.jar", Files.readString(dataDir().resolve("resource/a.jar")));
        assertEquals("content of lib/b c.jar", Files.readString(dataDir().resolve("resource/lib/b c.jar")));
        assertFalse(Files.exists(dataDir().resolve("resource/c.jar")));
        assertEquals(3, consumed.size());
        // The expected total is 16 + 22 + 16 = 54 characters, so the bytes of the file already
        // present in the program directory also count.
        assertEquals(("content of a.jar" + "content of lib/b c.jar" + "content of c.jar").length(), recorder.started);
        assertEquals(recorder.started, recorder.bytes);
        assertEquals(List.of("started", "finished"), recorder.events);
    }

    @Test
    void aFailingHostIsDroppedAWrongFileDownloadedAgainAndNoHostLeftFails(@TempDir Path empty) throws Exception {
        // The failing server serves an empty directory, so it has no a.jar to return.
        try (var failing = new FileServer(empty); var serving = new FileServer(served)) {
            var descriptor = serveResources(failing.url().toString(), "a.jar");
            // A cached copy with the wrong content must be detected and downloaded again.
            write(dataDir().resolve("resource/a.jar"), "content of x.jar");
            download(serving.url(), descriptor, new ArrayList<>());
            // The failing location is asked exactly once and then dropped, and the installation
            // host supplies the file.
            assertEquals(List.of("a.jar"), failing.requests);
            assertEquals("content of a.jar", Files.readString(dataDir().resolve("resource/a.jar")));

            // With the source file and the cached copy both gone, no host can serve a.jar and the
            // download must fail.
            Files.delete(served.resolve("a.jar"));
            Files.delete(dataDir().resolve("resource/a.jar"));
            assertThrows(IOException.class, () -> download(serving.url(), descriptor, new ArrayList<>()));
        }
    }

    @Test
    void onlyThePreferredLocationAndTheInstallationHostServe() throws Exception {
        write(served.resolve("one/a.jar"), "content of two/a.jar");
        write(served.resolve("two/a.jar"), "content of two/a.jar");
        var descriptor = descriptor(served.resolve("demo.ln6"), "ONLINE", "17.0.15+6",
                "downloadLocations=one/,two/\n" + resource(1, "a.jar", "content of two/a.jar", ""));
        // Both locations hold valid content, but only the preferred location two/ may be asked.
        recorder.preferredLocation = "two/";
        try (var server = new FileServer(served)) {
            download(server.url(), descriptor, new ArrayList<>());
            assertEquals(List.of("two/a.jar"), server.requests);
        }
    }

    @Test
    void downloadFileReportsTheServersErrors() throws Exception {
        var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The status is taken from the request path, e.g. /404 answers 404; only 404 gets a
            // body, and -1 means no body.
            int status = Integer.parseInt(exchange.getRequestURI().getPath().substring(1));
            // Added to every response; the 407 case reports this header's value, Basic, in its
            // message.
            exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic");
            byte[] body = status == 404 ? "not found here".getBytes() : new byte[0];
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        var target = FilePath.of(served.resolve("file").toString());
        try {
            // For 404 the exception message is the server's body text.
            assertEquals("not found here", assertThrows(IOException.class, () -> ProgramResourceDownloader.downloadFile(
                    new URL(base + "404"), true, ProxySettings.NO_PROXY, target, recorder)).getMessage());
            assertTrue(assertThrows(IOException.class, () -> ProgramResourceDownloader.downloadFile(
                    new URL(base + "500"), true, ProxySettings.NO_PROXY, target, recorder)).getMessage().endsWith("error code HTTP 500"));
            assertEquals("Proxy authentication failed! Authentication method: Basic", assertThrows(IOException.class,
                    () -> ProgramResourceDownloader.downloadFile(new URL(base + "407"), true, ProxySettings.NO_PROXY, target, recorder)).getMessage());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void aReadTimeoutIsRetriedOnTheSameHost() throws Exception {
        var calls = new ArrayList<URL>();
        // Port 9 is never contacted because the downloader lambda replaces network access: its
        // first call throws a read timeout, and its second writes "bytes".
        var cdn = CDN.connect(recorder).setHost(new URL("http://127.0.0.1:9/")).setProxy(ProxySettings.NO_PROXY)
                .setDownloader((url, process, proxy, file, listener) -> {
                    calls.add(url);
                    if (calls.size() == 1) {
                        throw new SocketTimeoutException("read timed out");
                    }
                    Files.writeString(Path.of(file.toString()), "bytes");
                    return 1;
                }).build();
        try {
            var target = FilePath.of(served.resolve("a.jar").toString());
            // The result 5 is the length of the written "bytes", not the lambda's return value 1,
            // and both calls go to the same URL.
            assertEquals(5, cdn.download(null, RelativeFileSystemPath.of("a.jar"), false, target));
            assertEquals(List.of(new URL("http://127.0.0.1:9/a.jar"), new URL("http://127.0.0.1:9/a.jar")), calls);
        } finally {
            cdn.shutdown();
        }
    }

    @Test
    void currentRequestHostIsTheInnermostAndRestoredAfterwards() throws Exception {
        // The inner call sees its own host, and a relative URI without a host leaves the outer
        // host in place; after each nested call the outer host is restored.
        List<String> seen = CurrentRequestHost.sendTo(URI.create("http://outer/"), () -> {
            var inner = CurrentRequestHost.sendTo(URI.create("http://inner/"), CurrentRequestHost::get);
            var relative = CurrentRequestHost.sendTo(URI.create("relative"), CurrentRequestHost::get);
            return List.of(inner.get(0), relative.get(0), CurrentRequestHost.get().get(0));
        });
        assertEquals(List.of("inner", "outer", "outer"), seen);
        // Once every sendTo has returned, no request host is set.
        assertTrue(CurrentRequestHost.get().isEmpty());
    }
}
