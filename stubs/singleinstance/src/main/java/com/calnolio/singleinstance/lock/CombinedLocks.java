// Stand-in for the maker's SingleInstance library: shared and exclusive locks on a path, across the threads
// of this process (a read-write lock) and across processes (a file lock on a file in the temporary directory).
package com.calnolio.singleinstance.lock;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class CombinedLocks {
    private static final Map<Path, PathLock> LOCKS = new ConcurrentHashMap<>();

    private CombinedLocks() {
    }

    public static LockGuard sharedLock(Path path, Duration timeout) throws IOException, LockTimeoutException, LockInterruptedException {
        return lock(path, timeout, true);
    }

    public static LockGuard exclusiveLock(Path path, Duration timeout) throws IOException, LockTimeoutException, LockInterruptedException {
        return lock(path, timeout, false);
    }

    private static LockGuard lock(Path path, Duration timeout, boolean shared)
            throws IOException, LockTimeoutException, LockInterruptedException {
        long deadline = System.nanoTime() + timeout.toNanos();
        String name = path.toAbsolutePath().normalize().toString();
        PathLock pathLock = LOCKS.computeIfAbsent(Path.of(System.getProperty("java.io.tmpdir"),
                "combinedlock-" + UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)) + ".lock"), PathLock::new);
        Lock threadLock = shared ? pathLock.threads.readLock() : pathLock.threads.writeLock();
        try {
            if (!threadLock.tryLock(timeout.toNanos(), TimeUnit.NANOSECONDS)) {
                throw new LockTimeoutException("lock on " + path + " not had in " + timeout);
            }
            pathLock.lockFile(shared, deadline);
        } catch (InterruptedException e) {
            threadLock.unlock();
            throw new LockInterruptedException("interrupted while locking " + path, e);
        } catch (IOException | LockTimeoutException | RuntimeException e) {
            threadLock.unlock();
            throw e;
        }
        return () -> {
            try {
                pathLock.unlockFile(shared);
            } finally {
                threadLock.unlock();
            }
        };
    }

    /**
     * The file lock is held once per process: by the one exclusive holder, or by the first of the shared
     * holders until the last one releases it.
     */
    private static final class PathLock {
        final ReentrantReadWriteLock threads = new ReentrantReadWriteLock();
        private final Path file;
        private FileChannel channel;
        private FileLock fileLock;
        private int sharedHolders;

        PathLock(Path file) {
            this.file = file;
        }

        synchronized void lockFile(boolean shared, long deadline) throws IOException, LockTimeoutException, InterruptedException {
            if (shared && sharedHolders++ > 0) {
                return;
            }
            try {
                if (channel == null) {
                    channel = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
                }
                while ((fileLock = channel.tryLock(0, Long.MAX_VALUE, shared)) == null) {
                    if (System.nanoTime() > deadline) {
                        throw new LockTimeoutException("lock file " + file + " held by another process");
                    }
                    Thread.sleep(20);
                }
            } catch (IOException | LockTimeoutException | InterruptedException e) {
                if (shared) {
                    sharedHolders--;
                }
                throw e;
            }
        }

        synchronized void unlockFile(boolean shared) throws IOException {
            if (!shared || --sharedHolders == 0) {
                fileLock.release();
                fileLock = null;
            }
        }
    }
}
