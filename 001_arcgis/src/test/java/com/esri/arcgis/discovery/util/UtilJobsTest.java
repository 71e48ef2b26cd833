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
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.rmi.ConnectException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// J22
	@Test
	public void retryUntilStopsOnSuccessAndFailsAfterMaxRetries() throws Exception {
		final AtomicInteger calls = new AtomicInteger();
		CallableUtil.retryUntil(5, 1, "never", () -> calls.incrementAndGet() == 3);
		assertEquals(3, calls.get());

		calls.set(0);
		try {
			CallableUtil.retryUntil(3, 1, "gave up", () -> {
				calls.incrementAndGet();
				throw new IllegalStateException("counts as not yet");
			});
			fail();
		} catch (Exception e) {
			assertEquals("gave up", e.getMessage());
		}
		assertEquals(3, calls.get());
	}

	// J26
	@Test
	public void exceptionCauseHelpers() {
		InterruptedException interrupted = new InterruptedException("stop");
		ConnectException refused = new ConnectException("refused");
		Exception chain = new RuntimeException("outer", new IOException("Middle Text", refused));

		assertTrue(ExceptionUtil.getExceptionString(chain).contains("Middle Text"));
		assertSame(refused, ExceptionUtil.getRootCause(chain));
		assertTrue(ExceptionUtil.isConnectException(chain));
		assertSame(refused, ExceptionUtil.getConnectException(chain));
		assertFalse(ExceptionUtil.isInterruptedException(chain));
		assertNull(ExceptionUtil.getInterruptedException(chain));
		assertSame(interrupted, ExceptionUtil.getInterruptedException(new Exception(interrupted)));
		assertTrue(ExceptionUtil.contains(chain, IOException.class));
		assertNull(ExceptionUtil.getContained(chain, IllegalStateException.class));
		assertTrue(ExceptionUtil.containsMessage(chain, "middle TEXT"));
		assertFalse(ExceptionUtil.containsMessage(chain, "absent"));

		ExecutionException wrapped = new ExecutionException(refused);
		assertSame(refused, ExceptionUtil.getActualCause(wrapped));
		assertSame(chain, ExceptionUtil.getActualCause(chain));
	}

	// J27
	@Test
	public void expiringMapPurgesEntriesAndTellsTheListener() throws Exception {
		final List<String> purged = new CopyOnWriteArrayList<String>();
		final CountDownLatch latch = new CountDownLatch(2);
		ExpiringMap<String, String> map = new ExpiringMap<String, String>(300L, v -> {
			purged.add(v);
			latch.countDown();
		});
		try {
			map.put("a", "1");
			map.putIfAbsent("b", "2");
			assertEquals("1", map.get("a"));
			assertTrue(latch.await(5, TimeUnit.SECONDS));
			assertTrue(map.isEmpty());
			assertTrue(purged.containsAll(Arrays.asList("1", "2")));
		} finally {
			map.shutdown();
		}
		try {
			new ExpiringMap<String, String>(-1L, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	// J29
	@Test
	public void jsonHelpers() {
		JSONObject o = new JSONObject("{\"s\":\"v\",\"b\":true,\"i\":7}");
		assertEquals("v", JSONUtil.toMap(new JSONObject("{\"s\":\"v\"}")).get("s"));
		assertTrue(JSONUtil.getBooleanProperty(o, "b"));
		assertFalse(JSONUtil.getBooleanProperty(o, "none"));
		assertEquals(7, JSONUtil.getIntProperty(o, "i"));
		assertEquals(-1, JSONUtil.getIntProperty(o, "none"));
		assertEquals("", JSONUtil.getStringProperty(o, "none"));

		JSONArray array = JSONUtil.convertStringArrayToJsonArray(new String[] {" x ", null, " ", "y"});
		assertEquals("x;y", JSONUtil.formatArray(array, ";"));
		Collection<String> back = JSONUtil.fromStringJsonArray(JSONUtil.toStringJsonArray(Arrays.asList("p", "q")));
		assertEquals(Arrays.asList("p", "q"), back);
	}

	// J31
	@Test
	public void lruMapDropsTheLeastRecentlyUsedEntry() {
		LRUMap<String, String> map = new LRUMap<String, String>(2);
		map.put("a", "1");
		map.put("b", "2");
		map.get("a");
		map.put("c", "3");
		assertEquals(2, map.size());
		assertTrue(map.containsKey("a"));
		assertFalse(map.containsKey("b"));
	}

	// J32
	@Test
	public void pidFileAndCommands() throws Exception {
		String pidsDir = tmp.newFolder("pids").getPath();
		String pid = ProcessUtil.writePidFile("context", pidsDir);
		File pidFile = new File(pidsDir, pid);
		assertEquals("context", FileUtil.readFileAsString(pidFile.getPath()));
		assertTrue(ProcessUtil.deletePidFile(pidsDir));
		assertFalse(pidFile.exists());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Pipe pipe = ProcessUtil.execProcess(tmp.getRoot().getPath(), "echo", new String[] {"piped"}, true, out);
		pipe.join(10000);
		assertEquals("piped", out.toString().trim());
		assertEquals("run", ProcessUtil.runCommand(new String[] {"echo", "run"}).trim());
		assertEquals(42, ProcessUtil.runIntCommand(new String[] {"echo", "42"}, -1));
		assertEquals(-1, ProcessUtil.runIntCommand(new String[] {"echo", "x"}, -1));
	}

	// J34
	@Test
	public void smallHelpers() throws Exception {
		Stopwatch watch = new Stopwatch();
		watch.startMillis();
		Thread.sleep(20);
		watch.stopMillis();
		assertTrue(watch.elapsedTime() >= 20);
		watch.storeElapsedTime("one");
		assertEquals(watch.elapsedTime(), watch.avgOfStoredValues(), 0.0);

		final CountDownLatch closed = new CountDownLatch(1);
		InputStream in = new ByteArrayInputStream(new byte[1]) {
			@Override
			public void close() {
				closed.countDown();
			}
		};
		StreamCloser closer = new StreamCloser(1);
		closer.close(in);
		assertTrue(closed.await(5, TimeUnit.SECONDS));
		closer.stop();

		assertTrue(ThreadUtil.getStackTrace().contains("smallHelpers"));

		byte[] data = "bytes".getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(data, StreamUtil.readBytesFromStream(new ByteArrayInputStream(data)));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamUtil.writeToStream(new ByteArrayInputStream(data), out);
		assertArrayEquals(data, out.toByteArray());
	}
}
