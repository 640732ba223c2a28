// Stand-in for the maker's SingleInstance library. The first to init on a directory owns it: it holds a file
// lock and answers activations on a loopback port. Any later one, in this or another process, gets a handle
// that sends its activations there. Both files sit in the temporary directory, named after the guarded one.
package com.calnolio.singleinstance;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

public final class SingleInstanceManager {
    private static final Map<Path, SingleInstance> OWNED = new HashMap<>();
    private static final int CONNECT_ATTEMPTS = 50;

    private SingleInstanceManager() {
    }

    public static synchronized boolean isSingleInstanceRunning(Path directory) throws IOException {
        Path key = key(directory);
        if (OWNED.containsKey(key)) {
            return true;
        }
        try (FileChannel channel = openLockFile(key); FileLock lock = channel.tryLock()) {
            return lock == null;
        }
    }

    public static SingleInstance initSingleInstance(Path directory, Consumer<Throwable> errorHandler) throws IOException {
        return initSingleInstance(directory, errorHandler, activation -> new String[0]);
    }

    public static SingleInstance initSingleInstance(Path directory, Consumer<Throwable> errorHandler,
                                                    Function<String[], String[]> activationHandler) throws IOException {
        Path key = key(directory);
        synchronized (SingleInstanceManager.class) {
            if (!OWNED.containsKey(key)) {
                FileChannel channel = openLockFile(key);
                FileLock lock = channel.tryLock();
                if (lock != null) {
                    var server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
                    Path portFile = portFile(key);
                    Path written = Files.writeString(Files.createTempFile(portFile.getParent(), "singleinstance", ".tmp"),
                            String.valueOf(server.getLocalPort()));
                    Files.move(written, portFile, StandardCopyOption.REPLACE_EXISTING);
                    var owner = SingleInstance.owner(server, activationHandler, errorHandler, () -> release(key, channel, portFile));
                    OWNED.put(key, owner);
                    return owner;
                }
                channel.close();
            }
        }
        return SingleInstance.remote(connectablePort(key), errorHandler);
    }

    /** The owner may still be writing its port: tried for a few seconds, -1 when nobody answers. */
    private static int connectablePort(Path key) {
        for (int attempt = 0; attempt < CONNECT_ATTEMPTS; attempt++) {
            try {
                int port = Integer.parseInt(Files.readString(portFile(key), StandardCharsets.UTF_8).trim());
                new Socket(InetAddress.getLoopbackAddress(), port).close();
                return port;
            } catch (IOException | NumberFormatException e) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return -1;
                }
            }
        }
        return -1;
    }

    private static synchronized void release(Path key, FileChannel channel, Path portFile) throws IOException {
        OWNED.remove(key);
        Files.deleteIfExists(portFile);
        channel.close();
    }

    private static Path key(Path directory) {
        String name = directory.toAbsolutePath().normalize().toString();
        return Path.of(System.getProperty("java.io.tmpdir"),
                "singleinstance-" + UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)));
    }

    private static FileChannel openLockFile(Path key) throws IOException {
        return FileChannel.open(Path.of(key + ".lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
    }

    private static Path portFile(Path key) {
        return Path.of(key + ".port");
    }
}
