package com.esri.arcgis.discovery.lock.filesystem;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.concurrent.Semaphore;

/**
 * A lock held on a lock file: a file lock against other processes and a semaphore against other threads of this process.
 */
public class FSLock {
    private final Semaphore threadLock;
    private final FileChannel channel;
    private final FileLock fileLock;
    private boolean released = false;

    FSLock(final Semaphore threadLock, final FileChannel channel, final FileLock fileLock) {
        this.threadLock = threadLock;
        this.channel = channel;
        this.fileLock = fileLock;
    }

    /**
     * Releases the lock; a second call does nothing.
     */
    public synchronized void release() {
        if (released) {
            return;
        }
        released = true;
        try {
            fileLock.release();
        } catch (IOException e) {
            // closing the channel below releases the file lock as well
        } finally {
            try {
                channel.close();
            } catch (IOException e) {
            }
            threadLock.release();
        }
    }
}
