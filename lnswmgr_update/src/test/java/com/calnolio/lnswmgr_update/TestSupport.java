/*
 * Shared helpers for these tests. Paths come from ProgramPaths and are converted to JDK paths.
 * resetDirectories recreates both directories with the folders of an installation, and
 * ProgramDirectoriesTest calls it before each test. The descriptor and zip helpers write the
 * inputs a test needs, and descriptor reads its file straight back as a ProgramDescriptor.
 * FileServer serves a test's folder over HTTP, and Recorder keeps the steps, events and byte
 * counts that the update code reports.
 */
package com.calnolio.lnswmgr_update;

import com.calnolio.file.DirectoryPath;
import com.calnolio.file.FilePath;
import com.calnolio.file.JdkFileBridge;
import com.calnolio.program.ProgramDescriptor;
import com.calnolio.program.ProgramPaths;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program's directories (set by the build, below target/it), emptied for each test, and what the
 * tests serve and write into them.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static Path programDir() {
        return JdkFileBridge.toJdkPath(ProgramPaths.get().programDirectory.path);
    }

    public static Path dataDir() {
        return JdkFileBridge.toJdkPath(ProgramPaths.get().programDataDirectory.path);
    }

    public static Path path(DirectoryPath directory) {
        return JdkFileBridge.toJdkPath(directory);
    }

    /** Empties both directories; the program directory keeps the folders an installation has. */
    public static void resetDirectories() throws IOException {
        // Each directory is deleted with everything below it and then recreated empty.
        for (Path dir : List.of(programDir(), dataDir())) {
            DirectoryPath.of(dir.toString()).deleteIfExists();
            Files.createDirectories(dir);
        }
        // The program directory starts with bin, jdk, resource and computer present.
        for (String folder : List.of("bin", "jdk", "resource", "computer")) {
            Files.createDirectories(programDir().resolve(folder));
        }
    }

    public static Path write(Path file, String content) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, content);
    }

    public static String sha256(String content) throws Exception {
        // Lowercase hex of the SHA-256 of the content's bytes in the platform's default charset.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content.getBytes()));
    }

    /** A resource line of a descriptor for a file with this content. */
    public static String resource(int number, String name, String content, String more) throws Exception {
        // For example, resource(1, "a.jar", "content of a.jar", "") gives "resource.1=a.jar;16;"
        // followed by the hash and a newline. The length is the character count, which equals the
        // byte count only for single-byte text.
        return "resource." + number + "=" + name + ";" + content.length() + ";" + sha256(content) + more + "\n";
    }

    public static ProgramDescriptor descriptor(Path file, String type, String jdkId, String resources) throws IOException {
        // Every descriptor has the program id "demo" and release "1.0+1"; only the type, JDK id
        // and resource lines vary.
        write(file, "programId=demo\nswReleaseId=1.0+1\nprogramType=" + type + "\njdkId=" + jdkId
                + "\nminSoftwareManagerSwReleaseId=1+1\n" + resources);
        return ProgramDescriptor.read(FilePath.of(file.toString()), ProgramPaths.get().resourceVerifierLookup());
    }

    /** A zip archive, with an entry for each folder. */
    public static Path zip(Path file, Map<String, String> entries) throws IOException {
        Files.createDirectories(file.getParent());
        var folders = new TreeSet<String>();
        entries.keySet().forEach(name -> {
            // Adds every parent folder with its trailing slash: "a/b/c.txt" gives "a/" and "a/b/".
            // A name that starts with "/" stops the loop at once and adds none.
            for (int slash = name.indexOf('/'); slash > 0; slash = name.indexOf('/', slash + 1)) {
                folders.add(name.substring(0, slash + 1));
            }
        });
        try (var zip = new ZipOutputStream(Files.newOutputStream(file))) {
            // The TreeSet sorts each parent before its children and drops duplicates, so folder
            // entries come first and appear once.
            for (String folder : folders) {
                zip.putNextEntry(new ZipEntry(folder));
            }
            for (var entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue().getBytes());
            }
        }
        return file;
    }

    /**
     * A loopback HTTP server that serves the files below a folder, and answers 404 for anything else.
     */
    public static final class FileServer implements AutoCloseable {
        public final List<String> requests = new CopyOnWriteArrayList<>();
        private final HttpServer server;

        public FileServer(Path root) throws IOException {
            // Port 0 lets the system choose a free port; url() reads it back.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                // The path without its leading slash, resolved against the served folder.
                String name = exchange.getRequestURI().getPath().substring(1);
                requests.add(name);
                Path file = root.resolve(name);
                // A missing file gets "no " plus its name as the body, with status 404.
                byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : ("no " + name).getBytes();
                exchange.sendResponseHeaders(Files.isRegularFile(file) ? 200 : 404, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
        }

        public URL url() throws IOException {
            return new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }

    /** A test on the program's directories, emptied before each test, with a folder to serve and a recorder. */
    public abstract static class ProgramDirectoriesTest {
        @TempDir
        protected Path served;
        /**
         * A new recorder for each test instance, so steps and events never carry over between
         * tests.
         */
        protected final Recorder recorder = new Recorder();

        @BeforeEach
        protected void emptyProgramDirectories() throws IOException {
            resetDirectories();
        }
    }

    /** A listener, context and progress access that record what they are told. */
    public static class Recorder implements StatusListener, InstallationContext, com.calnolio.lnswmgr_update.progress.ProgressAccess {
        public final List<String> events = new ArrayList<>();
        public final List<Object> steps = new ArrayList<>();
        /**
         * The total passed to started; bytes sums what is reported through both progress and skip.
         */
        public long started;
        public long bytes;
        /**
         * Starts with the automatic host choice; a test may set another location.
         */
        public String preferredLocation = ProgramResourceDownloader.DOWNLOAD_OPTION_AUTO_SELECT_HOST;

        @Override
        public synchronized void started(long total) {
            started = total;
            events.add("started");
        }

        @Override
        public synchronized void progress(long read) {
            bytes += read;
        }

        @Override
        public synchronized void skip(long skipped) {
            bytes += skipped;
        }

        @Override
        public synchronized void finished() {
            events.add("finished");
        }

        @Override
        public String getPreferredDownloadLocation() {
            return preferredLocation;
        }

        @Override
        public void checkUserAborted() {
        }

        @Override
        public void addCreatedFile(FilePath file) {
        }

        @Override
        public void addCreatedDirectory(DirectoryPath directory) {
        }

        /**
         * Every abort reported through this context ends the call with InterruptedException.
         */
        @Override
        public void abortedByException(Exception exception) throws InterruptedException {
            throw new InterruptedException();
        }

        /**
         * The recorder is also the download listener, so download progress adds to the same
         * fields.
         */
        @Override
        public StatusListener getDownloadStatusListener() {
            return this;
        }

        @Override
        public void setProgressStep(com.calnolio.lnswmgr_update.progress.ProgressStep step) {
            // Kept in call order, so a test can compare the exact sequence of steps.
            steps.add(step);
        }
    }
}
