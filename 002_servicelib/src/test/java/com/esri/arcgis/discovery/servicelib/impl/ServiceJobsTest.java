/*
 * Drives RemoteServiceImpl and RemoteConfigFactoryImpl directly, without a server process, through
 * two test doubles: EchoObject as the server object and RecordingFactory as a type's config
 * factory. Both doubles append to the shared calls list, which the tests that check it clear
 * first. Every remote object made here is unexported with force in a finally block, so a failing
 * assertion does not leave it exported.
 */
package com.esri.arcgis.discovery.servicelib.impl;

import static org.junit.Assert.*;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.RequestTarget;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.RestRequest;
import com.esri.arcgis.discovery.WebResponse;
import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.servicelib.AGSUsageTimeoutException;
import com.esri.arcgis.discovery.servicelib.ConfigFactory;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerContext;
import com.esri.arcgis.discovery.servicelib.ServerDirectory;
import com.esri.arcgis.discovery.servicelib.ServiceConfigProperties;
import com.esri.arcgis.discovery.servicelib.UtilityObject;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** A service through RemoteServiceImpl, and a type's config factory through RemoteConfigFactoryImpl. */
public class ServiceJobsTest {

	/**
	 * Static because the objects under test create the doubles themselves from their class names,
	 * so the test holds no reference to them.
	 */
	static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	/** A server object: answers with its operation, input and the "suffix" service property. */
	public static class EchoObject implements UtilityObject {
		private Map<String, String> props;

		public void init(Map<String, String> startProps) throws AGSException {
			// A "fail" service property makes init throw with that property's value as the
			// message; failedStartupIsKept uses it with "no data".
			if (startProps.containsKey("fail")) {
				throw new AGSException(startProps.get("fail"));
			}
			props = startProps;
		}

		public Response handleRequest(Request request) throws AGSUsageTimeoutException {
			RestRequest rest = (RestRequest) request;
			// The "slow" operation throws AGSUsageTimeoutException, so the test can check the
			// exception's class on the way out.
			if ("slow".equals(rest.getOperationName())) {
				throw new AGSUsageTimeoutException("too slow");
			}
			// For example, operation "upper", input "a" and suffix "!" give "upper(a)!".
			String text = rest.getOperationName() + "(" + rest.getOperationInput() + ")" + props.get("suffix");
			return new WebResponse(text.getBytes(StandardCharsets.UTF_8), "text/plain", null);
		}

		public String getID() {
			return "echo";
		}

		public void shutdown() {
			calls.add("shutdown");
		}
	}

	/** A type's config factory that records each call. */
	public static class RecordingFactory implements ConfigFactory {
		public void setProductCode(EsriProductCode productCode) { calls.add("product " + productCode); }
		public void init(String folder, String name, String type, String cfClsid, List<ServerDirectory> dirs,
				Map<String, String> logTokens) { calls.add("init " + folder + "/" + name + "." + type); }
		public Map<String, String> onAdd(Map<String, String> dir) {
			// Copied because the test passes an immutable singletonMap, where put would throw
			// UnsupportedOperationException.
			Map<String, String> out = new HashMap<String, String>(dir);
			out.put("added", "yes");
			return out;
		}
		public void onRemove(ServiceConfigProperties props) { calls.add("onRemove"); }
		public void beforeStart(ServiceConfigProperties props) { calls.add("beforeStart"); }
		public void onStart(ServiceConfigProperties props) { calls.add("onStart"); }
		/**
		 * Ignores its input and returns a new map, so the test can tell a delegated result from a
		 * passed-through one.
		 */
		public Map<String, String> onRename(Map<String, String> desc) { return Collections.singletonMap("renamed", "yes"); }
		public void test() { calls.add("test"); }
		public void beforeStop(ServiceConfigProperties props) { calls.add("beforeStop"); }
		public void onStop(ServiceConfigProperties props) { calls.add("onStop"); }
		public void shutdown() { calls.add("shutdown"); }
	}

	private static RestRequest request(String operation, String input) {
		RestRequest request = new RestRequest(new RequestTarget());
		// The third and fourth arguments come back from getOperationName and getOperationInput, as
		// EchoObject's output shows.
		request.setRestRequest(null, "", operation, input, "json", null);
		return request;
	}

	private static ServiceConfigProperties config(String soClsid, String key, String value) {
		// soClsid names the server object class; the one service property becomes the server
		// object's init map.
		ServiceConfigProperties config = new ServiceConfigProperties("folder", "Echo", "EchoServer", soClsid);
		Map<String, String> props = new HashMap<String, String>();
		props.put(key, value);
		config.setServiceProperties(props);
		return config;
	}

	@Test
	public void serviceHandsRequestsToItsServerObject() throws Exception {
		calls.clear();
		final List<String> removed = new ArrayList<String>();
		// A proxy parent context that records each call as its method name plus first argument and
		// returns null.
		ServerContext parent = (ServerContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ServerContext.class }, (proxy, method, args) -> {
					removed.add(method.getName() + " " + args[0]);
					return null;
				});
		RemoteServiceImpl service = new RemoteServiceImpl();
		try {
			service.setProductCode(EsriProductCode.SERVER);
			service.init(config(EchoObject.class.getName(), "suffix", "!"), new ArrayList<ServerDirectory>(),
					new HashMap<String, String>(), null);
			service.setParentContext(parent);
			assertNull(service.getStartupErrors());

			WebResponse first = (WebResponse) service.handleRequest(request("upper", "a"));
			WebResponse second = (WebResponse) service.handleRequest(request("lower", "b"));
			assertEquals("upper(a)!", new String(first.getResponse(), StandardCharsets.UTF_8));
			assertEquals("lower(b)!", new String(second.getResponse(), StandardCharsets.UTF_8));
			// The timeout must arrive as AGSUsageTimeoutException itself, checked by exact class,
			// not wrapped in another AGSException.
			try {
				service.handleRequest(request("slow", "c"));
				fail();
			} catch (AGSException e) {
				assertEquals(AGSUsageTimeoutException.class, e.getClass());
			}

			// Shutdown must reach the server object's shutdown once and tell the parent to remove
			// the object keyed by the service's ID.
			service.shutdown();
			assertEquals(Collections.singletonList("shutdown"), calls);
			assertEquals(Collections.singletonList("removeObject " + service.getID()), removed);
		} finally {
			UnicastRemoteObject.unexportObject(service, true);
		}
	}

	@Test
	public void failedStartupIsKept() throws Exception {
		// Each case gives the server object class, the property key, the property value and the
		// text the startup errors must hold. String does not implement UtilityObject, so its error
		// names the class; EchoObject with "fail" throws with "no data".
		String[][] cases = { { String.class.getName(), "x", "y", String.class.getName() },
				{ EchoObject.class.getName(), "fail", "no data", "no data" } };
		for (String[] c : cases) {
			RemoteServiceImpl service = new RemoteServiceImpl();
			try {
				service.init(config(c[0], c[1], c[2]), new ArrayList<ServerDirectory>(),
						new HashMap<String, String>(), null);
				fail(c[0]);
			} catch (AGSException e) {
				// The kept startup error text doubles as the assertion message.
				assertTrue(service.getStartupErrors(), service.getStartupErrors().contains(c[3]));
			} finally {
				UnicastRemoteObject.unexportObject(service, true);
			}
		}
	}

	@Test
	public void configFactoryLifecycle() throws Exception {
		calls.clear();
		ServiceConfigProperties props = config(EchoObject.class.getName(), "k", "v");
		Map<String, String> dir = Collections.singletonMap("name", "Echo");
		RemoteConfigFactoryImpl factory = new RemoteConfigFactoryImpl();
		RemoteConfigFactoryImpl noTypeFactory = new RemoteConfigFactoryImpl();
		try {
			// setProductCode is never called here, yet the first recorded call is "product
			// SERVER", so the remote factory passes SERVER to the type factory before its init.
			factory.init("folder", "Echo", "EchoServer", RecordingFactory.class.getName(),
					new ArrayList<ServerDirectory>(), new HashMap<String, String>());
			// onAdd and onRename record nothing; their returned maps show they reached
			// RecordingFactory.
			assertEquals("yes", factory.onAdd(dir).get("added"));
			assertEquals(Collections.singletonMap("renamed", "yes"), factory.onRename(dir));
			factory.onRemove(props);
			factory.beforeStart(props);
			factory.onStart(props);
			factory.test();
			factory.beforeStop(props);
			factory.onStop(props);
			factory.shutdown();
			assertEquals(Arrays.asList("product SERVER", "init folder/Echo.EchoServer", "onRemove",
					"beforeStart", "onStart", "test", "beforeStop", "onStop", "shutdown"), calls);

			calls.clear();
			// An empty class name gives no type factory: onAdd and onRename must return the same
			// map instance, and no call may be recorded.
			noTypeFactory.init("folder", "Echo", "EchoServer", "", new ArrayList<ServerDirectory>(),
					new HashMap<String, String>());
			assertSame(dir, noTypeFactory.onAdd(dir));
			assertSame(dir, noTypeFactory.onRename(dir));
			noTypeFactory.onStart(props);
			noTypeFactory.shutdown();
			assertTrue(calls.isEmpty());
		} finally {
			UnicastRemoteObject.unexportObject(factory, true);
			UnicastRemoteObject.unexportObject(noTypeFactory, true);
		}
	}
}
