/*
 * Each public method takes the path's write lock through lock(), does one file operation and
 * releases the lock in finally, so the lock is freed even when the operation throws; the lock file
 * is the path plus .lock, so it keeps out only callers that take the same lock.
 */
package com.esri.arcgis.discovery.lock.filesystem;

import com.esri.arcgis.discovery.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Reads, writes and deletes a file under its write lock (see {@link FSLockManager#writeLock(String, long)}).
 */
public class LockUtil {
    /**
     * One minute: 60 times 1000 milliseconds.
     */
    private static final long LOCK_TIMEOUT_MILLIS = 60 * 1000;

    public static void lockAndWriteFile(final String text, final String path) throws IOException {
        final FSLock lock = lock(path);
        try {
            FileUtil.writeStringToFile(path, text, true);
        } finally {
            lock.release();
        }
    }

    /**
     * @return the file's text, or null when there is no file at path
     */
    public static String lockAndReadFileAsString(final String path) throws IOException {
        final FSLock lock = lock(path);
        try {
            final File file = new File(path);
            // This tests the data file and not the .lock file beside it, so taking the lock does
            // not make it true.
            if (!file.exists()) {
                return null;
            }
            return FileUtil.readFileAsString(path);
        } finally {
            lock.release();
        }
    }

    public static void lockAndDeleteFile(final File file) throws IOException {
        final FSLock lock = lock(file.getPath());
        try {
            // A missing file is no error, and the .lock file stays in place.
            Files.deleteIfExists(file.toPath());
        } finally {
            lock.release();
        }
    }

    private static FSLock lock(final String path) throws IOException {
        final FSLock lock = FSLockManager.writeLock(path, LOCK_TIMEOUT_MILLIS);
        // FSLockManager returns null both on timeout and when the waiting thread is interrupted,
        // and this turns either case into an exception.
        if (lock == null) {
            throw new IOException("Timed out waiting for the lock of " + path);
        }
        return lock;
    }
}
