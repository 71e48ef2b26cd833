/*
 * Tests that FSLockManager's global exclusive lock keeps out a second taker for the length of its
 * timeout, whether it waits in another thread or another process. It also tests that the lock
 * passes to a waiter once released. The cross-process test runs this class's main in a child JVM
 * and drives it through its standard streams.
 */
package com.esri.arcgis.discovery.lock.filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LockJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Child process of the cross-process test: holds the lock on args[0] until its input ends. */
    public static void main(final String[] args) throws Exception {
        // The child prints "locked" or "timeout" so the parent knows when to try, then holds the
        // lock until the parent closes its input, which ends the read loop.
        final FSLock lock = FSLockManager.getInstance().globalExclusiveLock(args[0], 10000);
        System.out.println(lock != null ? "locked" : "timeout");
        System.out.flush();
        while (System.in.read() != -1) {
        }
        lock.release();
    }

    @Test(timeout = 30000)
    public void lockHeldByAnotherThreadIsNotHadInTime() throws Exception {
        final String lockFile = new File(tmp.getRoot(), "table.lock").getPath();
        final FSLock held = FSLockManager.getInstance().globalExclusiveLock(lockFile, 1000);
        assertNotNull(held);

        final AtomicReference<FSLock> other = new AtomicReference<FSLock>();
        final Thread thread = new Thread(() -> {
            try {
                other.set(FSLockManager.getInstance().globalExclusiveLock(lockFile, 200));
            } catch (Exception e) {
            }
        });
        final long start = System.nanoTime();
        thread.start();
        thread.join(10000);
        assertNull(other.get());
        // The attempt gave up with null, and only after about its 200 ms timeout, so it waited
        // rather than failing at once.
        assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) >= 150);

        // a waiter gets the lock once the holder releases it within its timeout
        final Thread waiter = new Thread(() -> {
            try {
                other.set(FSLockManager.getInstance().globalExclusiveLock(lockFile, 10000));
            } catch (Exception e) {
            }
        });
        waiter.start();
        // Gives the waiter time to start waiting, so that in most runs the lock is released to a
        // thread already blocked on it.
        Thread.sleep(100);
        held.release();
        waiter.join(10000);
        assertNotNull(other.get());
        other.get().release();
    }

    @Test(timeout = 60000)
    public void lockHeldByAnotherProcessIsNotHadInTime() throws Exception {
        final String lockFile = new File(tmp.getRoot(), "table.lock").getPath();
        final String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Uses the same java binary and class path as this JVM, so the child can run
        // LockJobsTest.main.
        final Process child = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                LockJobsTest.class.getName(), lockFile).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try {
            final BufferedReader out = new BufferedReader(new InputStreamReader(child.getInputStream()));
            // Reading the child's line first means the child holds the lock before this process
            // tries for it.
            assertEquals("locked", out.readLine());
            assertNull(FSLockManager.getInstance().globalExclusiveLock(lockFile, 200));
        } finally {
            // Closing the child's input ends its read loop, so it releases the lock and exits; a
            // child still running after 20 seconds is killed.
            child.getOutputStream().close();
            if (!child.waitFor(20, TimeUnit.SECONDS)) {
                child.destroyForcibly();
            }
        }
        // With the child gone, the lock is free again and must be had within 5 seconds.
        final FSLock lock = FSLockManager.getInstance().globalExclusiveLock(lockFile, 5000);
        assertNotNull(lock);
        lock.release();
    }
}
