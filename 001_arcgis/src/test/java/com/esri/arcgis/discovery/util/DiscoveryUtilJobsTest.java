/*
 * Exercises the discovery utility classes one by one, each test driving a helper through its
 * normal path and its edge cases. CallableUtil.retryUntil repeats a condition until it holds or
 * the tries run out. The ExceptionUtil checks search cause chains. ExpiringMap purges entries
 * after a time and reports them to a listener, and LRUMap evicts by recent use. The remaining
 * tests cover JSON conversions, pid files and external commands, the Stopwatch, StreamCloser,
 * thread stack dumps and stream copies. Tests that start timers or threads stop them in finally
 * blocks, and temporary files live under the TemporaryFolder rule.
 */
package com.esri.arcgis.discovery.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiscoveryUtilJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void retryUntilConditionHolds() throws Exception {
        final AtomicInteger calls = new AtomicInteger();
        // Call 1 throws, which counts as false, call 2 returns false and call 3 returns true. So
        // retrying stops after exactly three calls.
        CallableUtil.retryUntil(5, 1, "never", () -> {
            int n = calls.incrementAndGet();
            if (n == 1) {
                throw new IllegalStateException("a failing check counts as false");
            }
            return n == 3;
        });
        assertEquals(3, calls.get());
    }

    @Test
    public void retryUntilGivesUpAfterMaxRetries() {
        final AtomicInteger calls = new AtomicInteger();
        try {
            // The condition never holds, so after the third call the given text comes back as the
            // thrown exception's message.
            CallableUtil.retryUntil(3, 1, "gave up", () -> calls.incrementAndGet() < 0);
            fail();
        } catch (Exception e) {
            assertEquals("gave up", e.getMessage());
        }
        assertEquals(3, calls.get());
    }

    @Test
    public void exceptionCauseHelpers() {
        InterruptedException interrupted = new InterruptedException("stop");
        ConnectException refused = new ConnectException("Refused");
        // A three-level chain, outer RuntimeException to IllegalStateException to
        // InterruptedException, so every lookup below must search past the top level.
        Exception chain = new RuntimeException("outer", new IllegalStateException("Middle Part", interrupted));
        assertTrue(ExceptionUtil.isInterruptedException(chain));
        assertSame(interrupted, ExceptionUtil.getInterruptedException(chain));
        assertSame(interrupted, ExceptionUtil.getRootCause(chain));
        assertTrue(ExceptionUtil.contains(chain, IllegalStateException.class));
        // getContained returns the matching link in the chain, not the outer exception that was
        // passed in.
        assertSame(chain.getCause(), ExceptionUtil.getContained(chain, IllegalStateException.class));
        // The message search ignores case: "middle PART" matches "Middle Part".
        assertTrue(ExceptionUtil.containsMessage(chain, "middle PART"));
        assertTrue(ExceptionUtil.getExceptionString(chain).contains("Middle Part"));

        Exception wrapped = new Exception(refused);
        assertTrue(ExceptionUtil.isConnectException(wrapped));
        assertSame(refused, ExceptionUtil.getConnectException(wrapped));
        // getActualCause unwraps an ExecutionException to its cause, but returns any other
        // exception as it is, even one that has a cause.
        assertSame(refused, ExceptionUtil.getActualCause(new ExecutionException(refused)));
        assertSame(wrapped, ExceptionUtil.getActualCause(wrapped));
    }

    @Test
    public void exceptionHelpersOnChainsWithoutTheCause() {
        Exception plain = new RuntimeException("a", new IOException("b"));
        assertFalse(ExceptionUtil.isInterruptedException(plain));
        assertNull(ExceptionUtil.getInterruptedException(plain));
        assertFalse(ExceptionUtil.isConnectException(plain));
        assertNull(ExceptionUtil.getConnectException(plain));
        assertFalse(ExceptionUtil.contains(plain, InterruptedException.class));
        assertNull(ExceptionUtil.getContained(plain, InterruptedException.class));
        assertFalse(ExceptionUtil.containsMessage(plain, "c"));
        // With no cause of the asked type, the lookups give false or null, and the root cause is
        // still the deepest link, the IOException.
        assertSame(plain.getCause(), ExceptionUtil.getRootCause(plain));
    }

    @Test
    public void expiringMapPurgesAndNotifies() throws Exception {
        final List<String> purged = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch done = new CountDownLatch(1);
        // The expiry time is 100 and the listener gets each purged value. The latch lets the test
        // wait for the first purge instead of sleeping a fixed time.
        ExpiringMap<String, String> map = new ExpiringMap<String, String>(100, v -> { purged.add(v); done.countDown(); });
        try {
            assertNull(map.put("k", "v"));
            // putIfAbsent on a present key returns the existing value and leaves it in place.
            assertEquals("v", map.putIfAbsent("k", "other"));
            assertNull(map.putIfAbsent("gone", "removed early"));
            map.remove("gone");
            assertEquals("v", map.get("k"));
            assertTrue(done.await(5, TimeUnit.SECONDS));
            assertFalse(map.containsKey("k"));
            // Leaves time for any late purge of the removed entry to reach the listener before the
            // list is checked.
            Thread.sleep(200);
            // an entry removed before its time is not reported
            assertEquals(Arrays.asList("v"), purged);
        } finally {
            map.shutdown();
        }
    }

    @Test
    public void expiringMapClearCancelsPendingPurgesAndRejectsNegativeTime() throws Exception {
        final long[] purgedAt = new long[1];
        final CountDownLatch done = new CountDownLatch(1);
        ExpiringMap<String, String> map = new ExpiringMap<String, String>(600, v -> {
            purgedAt[0] = System.nanoTime();
            done.countDown();
        });
        try {
            // Timeline with expiry 600 ms: put at 0, put again at 300, still present at 750.
            // Without the restart the entry would have been purged at 600.
            map.put("a", "old");
            Thread.sleep(300);
            // a second put starts the entry's time again
            assertEquals("old", map.put("a", "again"));
            Thread.sleep(450);
            assertEquals("again", map.get("a"));
            // If the cleared entry's old task fired, it would do so about 150 ms after the new
            // put, at 900 ms from the first put. The 550 ms bound, 600 less some slack, catches
            // that.
            map.clear();
            long putAt = System.nanoTime();
            map.put("a", "new");
            assertTrue(done.await(10, TimeUnit.SECONDS));
            // the task of the cleared entry must not purge the new one before its own time
            assertTrue(TimeUnit.NANOSECONDS.toMillis(purgedAt[0] - putAt) >= 550);
        } finally {
            map.shutdown();
        }
        try {
            // A negative expiry time is rejected in the constructor with IllegalArgumentException.
            new ExpiringMap<String, String>(-1, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void jsonHelpers() {
        Map<String, String> map = JSONUtil.toMap(new JSONObject("{\"a\":\"x\",\"b\":\"y\"}"));
        assertEquals(2, map.size());
        assertEquals("y", map.get("b"));
        // A null JSONObject gives an empty map rather than an exception.
        assertTrue(JSONUtil.toMap(null).isEmpty());

        JSONArray arr = JSONUtil.toStringJsonArray(Arrays.asList("p", "q", "r"));
        assertEquals(Arrays.asList("p", "q", "r"), new ArrayList<String>(JSONUtil.fromStringJsonArray(arr)));
        assertEquals("p, q, r", JSONUtil.formatArray(arr, ", "));
        assertEquals("", JSONUtil.formatArray(new JSONArray(), ","));
        assertTrue(JSONUtil.fromStringJsonArray(null).isEmpty());
        assertEquals(0, JSONUtil.toStringJsonArray(null).length());

        // Each string is trimmed, and null and blank entries are dropped, so four inputs leave two
        // elements. A null array gives null.
        JSONArray trimmed = JSONUtil.convertStringArrayToJsonArray(new String[] { " a ", null, "  ", "b" });
        assertEquals("[\"a\",\"b\"]", trimmed.toString());
        assertNull(JSONUtil.convertStringArrayToJsonArray(null));

        JSONObject props = new JSONObject("{\"on\":true,\"n\":7,\"s\":\"t\"}");
        // Missing properties fall back to false, -1 and "" in turn, with no exception.
        assertTrue(JSONUtil.getBooleanProperty(props, "on"));
        assertFalse(JSONUtil.getBooleanProperty(props, "missing"));
        assertEquals(7, JSONUtil.getIntProperty(props, "n"));
        assertEquals(-1, JSONUtil.getIntProperty(props, "missing"));
        assertEquals("t", JSONUtil.getStringProperty(props, "s"));
        assertEquals("", JSONUtil.getStringProperty(props, "missing"));
    }

    @Test
    public void lruMapDropsTheLeastRecentlyUsedEntry() {
        // Capacity 2. Reading "a" makes it the most recently used, so adding "c" evicts "b".
        // Later, re-putting "c" makes it newer than "a", so adding "d" evicts "a" and leaves {c,
        // d}.
        LRUMap<String, Integer> map = new LRUMap<String, Integer>(2);
        map.put("a", 1);
        map.put("b", 2);
        assertEquals(Integer.valueOf(1), map.get("a"));
        map.put("c", 3);
        assertEquals(2, map.size());
        assertFalse(map.containsKey("b"));
        assertEquals(Integer.valueOf(1), map.get("a"));
        map.put("c", 30);
        map.put("d", 4);
        assertEquals(new java.util.HashSet<String>(Arrays.asList("c", "d")), map.keySet());
    }

    @Test
    public void pidFileAndRunCommands() throws Exception {
        String dir = tmp.getRoot().getPath();
        // The returned pid is the start of the runtime bean name, and the pid file's name starts
        // with it too. The file holds exactly the text passed in.
        String pid = ProcessUtil.writePidFile("port=4000", dir);
        assertTrue(java.lang.management.ManagementFactory.getRuntimeMXBean().getName().startsWith(pid));
        File[] pidFiles = tmp.getRoot().listFiles();
        assertEquals(1, pidFiles.length);
        assertTrue(pidFiles[0].getName().startsWith(pid));
        assertEquals("port=4000", FileUtil.readFileAsString(pidFiles[0].getPath()));
        assertTrue(ProcessUtil.deletePidFile(dir));
        assertFalse(pidFiles[0].exists());
        // Deleting again when no pid file is left still returns true.
        assertTrue(ProcessUtil.deletePidFile(dir));
        // a missing pids folder holds no pid files
        ProcessUtil.killProcessesFromPidFiles("port=4000", new File(dir, "none").getPath(), null);

        // runCommand returns standard output with its trailing newline, while runIntCommand trims
        // the output before parsing, so " 42 " gives 42.
        assertEquals("hi there\n", ProcessUtil.runCommand(new String[] { "echo", "hi", "there" }));
        assertEquals(42, ProcessUtil.runIntCommand(new String[] { "echo", " 42 " }, -1));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Runs pwd in the temporary folder and waits on the pipe that copies its output. The
        // result is compared with the canonical path because the temporary root may be reached
        // through a symbolic link.
        Pipe pipe = ProcessUtil.execProcess(dir, "pwd", null, true, out);
        pipe.join(10000);
        assertEquals(tmp.getRoot().getCanonicalPath(), out.toString().trim());
    }

    @Test
    public void commandFailuresAndEnvironment() throws Exception {
        // Output that is not a number, and a program that cannot start, both give back the
        // caller's default. runCommand gives "" both for a missing program and for a command with
        // no output.
        assertEquals(-1, ProcessUtil.runIntCommand(new String[] { "echo", "not a number" }, -1));
        assertEquals(-2, ProcessUtil.runIntCommand(new String[] { "/no/such/program" }, -2));
        assertEquals("", ProcessUtil.runCommand(new String[] { "/no/such/program" }));
        assertEquals("", ProcessUtil.runCommand(new String[] { "true" }));

        // The builder gets a working folder, a program, its arguments and extra environment
        // entries. The expected text shows the variable reaching the shell, and standard error
        // landing in the same stream after standard output.
        ProcessBuilder pb = ProcessUtil.generateShellProcessBuilder(tmp.getRoot().getPath(), "sh",
                new String[] { "-c", "echo $JOB_VAR; echo err 1>&2" }, Collections.singletonMap("JOB_VAR", "v1"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ProcessUtil.waitForProcessExec(pb, out);
        assertEquals("v1\nerr\n", out.toString());
    }

    @Test
    public void stopwatchTimesAndAverages() throws Exception {
        Stopwatch watch = new Stopwatch();
        watch.startNano();
        Thread.sleep(20);
        watch.stopNano();
        // elapsedTime is in nanoseconds: a 20 ms sleep must measure at least 20,000,000.
        long first = watch.elapsedTime();
        assertTrue(first >= 20000000L);
        watch.storeElapsedTime("first");
        long second;
        int tries = 0;
        // Times again until the sum of the two samples is odd, giving up after 10000 tries, so a
        // correct average ends in .5 and integer division would be caught.
        do {
            watch.startNano();
            watch.stopNano();
            second = watch.elapsedTime();
        } while ((first + second) % 2 == 0 && ++tries < 10000);
        watch.storeElapsedTime("second");
        // the average keeps its fraction
        assertEquals((first + second) / 2.0, watch.avgOfStoredValues(), 0.0);
        // reset clears both the current elapsed time and the stored samples, so the average then
        // reads 0.0.
        watch.reset();
        assertEquals(0, watch.elapsedTime());
        assertEquals(0.0, watch.avgOfStoredValues(), 0.0);
    }

    @Test
    public void streamCloserAndThreadStacks() throws Exception {
        final CountDownLatch closed = new CountDownLatch(2);
        // Closing is asynchronous, so the latch waits until both overridden close methods have run
        // before the closer is stopped.
        StreamCloser closer = new StreamCloser(1);
        try {
            closer.close(new ByteArrayInputStream(new byte[1]) {
                @Override
                public void close() {
                    closed.countDown();
                }
            });
            closer.close(new ByteArrayOutputStream() {
                @Override
                public void close() {
                    closed.countDown();
                }
            });
            assertTrue(closed.await(5, TimeUnit.SECONDS));
        } finally {
            closer.stop();
        }
        assertTrue(ThreadUtil.getStackTrace().contains("streamCloserAndThreadStacks"));
        // The dump of all threads must name the current thread and include this test method in its
        // frames.
        String all = ThreadUtil.getStackTraceForAllThreads();
        assertTrue(all.contains(Thread.currentThread().getName()));
        assertTrue(all.contains("streamCloserAndThreadStacks"));
    }

    @Test
    public void streamCopies() throws Exception {
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        File file = tmp.newFile("data.bin");
        StreamUtil.writeBytesToStream(data, new java.io.FileOutputStream(file));
        try (InputStream in = new FileInputStream(file)) {
            assertArrayEquals(data, StreamUtil.readBytesFromStream(in));
        }
        // The second argument 7 does not divide 5000, yet all bytes come back, while 0 gives an
        // empty array.
        assertArrayEquals(data, StreamUtil.readBytesFromStream(new ByteArrayInputStream(data), 7));
        assertEquals(0, StreamUtil.readBytesFromStream(new ByteArrayInputStream(data), 0).length);
        try (InputStream in = new FileInputStream(tmp.newFile("empty.bin"))) {
            assertEquals(0, StreamUtil.readBytesFromStream(in).length);
        }

        // The three copy variants each move the whole 5000 bytes from an in-memory source.
        ByteArrayOutputStream a = new ByteArrayOutputStream();
        StreamUtil.writeToStream(new ByteArrayInputStream(data), a);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        StreamUtil.writeToStreamNoBuffer(new ByteArrayInputStream(data), b);
        ByteArrayOutputStream c = new ByteArrayOutputStream();
        StreamUtil.writeToStreamNoClose(new ByteArrayInputStream(data), c);
        assertArrayEquals(data, a.toByteArray());
        assertArrayEquals(data, b.toByteArray());
        assertArrayEquals(data, c.toByteArray());

        // Null arguments surface as NullPointerException rather than being ignored.
        try {
            StreamUtil.readBytesFromStream(null);
            fail();
        } catch (NullPointerException expected) {
        }
        try {
            StreamUtil.writeBytesToStream(null, new ByteArrayOutputStream());
            fail();
        } catch (NullPointerException expected) {
        }
    }
}
