package com.esri.arcgis.discovery.lock.filesystem;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Hands out locks on lock files that hold against other processes and against other threads of this process.
 */
public class FSLockManager {
    private static final String WRITE_LOCK_SUFFIX = ".lock";
    private static final long RETRY_MILLIS = 50;
    private static final FSLockManager instance = new FSLockManager();

    // one semaphore per canonical lock file path: a file lock alone does not keep out other threads of this process
    private final ConcurrentHashMap<String, Semaphore> threadLocks = new ConcurrentHashMap<String, Semaphore>();

    private FSLockManager() {
    }

    public static FSLockManager getInstance() {
        return instance;
    }

    /**
     * Takes an exclusive lock on the given lock file (made when missing; its folder must exist).
     *
     * @return the lock, or null when it could not be had within timeoutMillis
     */
    public FSLock globalExclusiveLock(final String lockFile, final long timeoutMillis) throws IOException {
        final File file = new File(lockFile).getCanonicalFile();
        final long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(timeoutMillis, 0));
        final Semaphore threadLock = threadLocks.computeIfAbsent(file.getPath(), k -> new Semaphore(1));

        try {
            if (!threadLock.tryAcquire(Math.max(timeoutMillis, 0), TimeUnit.MILLISECONDS)) {
                return null;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }

        FileChannel channel = null;
        FSLock lock = null;
        try {
            channel = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            while (lock == null) {
                final FileLock fileLock = channel.tryLock();
                if (fileLock != null) {
                    lock = new FSLock(threadLock, channel, fileLock);
                } else {
                    final long leftMillis = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
                    if (leftMillis <= 0) {
                        break;
                    }
                    Thread.sleep(Math.min(RETRY_MILLIS, leftMillis));
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            if (lock == null) {
                if (channel != null) {
                    channel.close();
                }
                threadLock.release();
            }
        }
        return lock;
    }

    /**
     * Takes an exclusive lock for writing the file at path, on the lock file path + ".lock" beside it.
     *
     * @return the lock, or null when it could not be had within timeoutMillis
     */
    public static FSLock writeLock(final String path, final long timeoutMillis) throws IOException {
        return getInstance().globalExclusiveLock(path + WRITE_LOCK_SUFFIX, timeoutMillis);
    }
}
