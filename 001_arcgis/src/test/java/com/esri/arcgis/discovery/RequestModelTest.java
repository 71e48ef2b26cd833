/*
 * Checks that a RestRequest needs a target, gets a start time and its own ID, and keeps what
 * setRestRequest sets. It also checks that a request and a WebResponse keep their parts after a
 * Java serialization round trip.
 */
package com.esri.arcgis.discovery;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

/** The request / response model. */
public class RequestModelTest {

	@Test
	public void restRequestAndResponse() throws Exception {
		// A request without a target must fail at once with a NullPointerException; reaching
		// fail() means the constructor accepted null.
		try {
			new RestRequest(null);
			fail();
		} catch (NullPointerException expected) {
		}

		// Read before the constructor runs, so a start time taken from the clock at creation is at
		// least this value.
		long before = System.currentTimeMillis();
		RestRequest request = new RestRequest(new RequestTarget());
		RestRequest other = new RestRequest(new RequestTarget());
		assertTrue(request.getStartTime() >= before);
		assertNotNull(request.getRequestID());
		assertNotEquals(request.getRequestID(), other.getRequestID());

		// Only the first, third and fourth arguments are checked below: capabilities, operation
		// name and operation input.
		request.setRestRequest("Query,Map", "layers/0", "query", "{\"where\":\"1=1\"}", "json", "{}");
		assertEquals("Query,Map", request.getCapabilities());
		assertEquals("query", request.getOperationName());

		// requests and responses cross process boundaries: both must serialize with their parts
		SecurityCredential credential = new SecurityCredential();
		credential.setUsername("ann");
		request.setSecurityCredential(credential);
		request.setEnvProperty("k", "v");
		RestRequest copy = roundTrip(request);
		assertEquals(request.getRequestID(), copy.getRequestID());
		assertEquals("Query,Map", copy.getCapabilities());
		assertEquals("{\"where\":\"1=1\"}", copy.getOperationInput());
		assertEquals("ann", copy.getSecurityCredential().getUsername());
		assertEquals("v", copy.getAllEnvProperties().get("k"));
		assertNotNull(copy.getRequestTarget());

		WebResponse response = roundTrip(new WebResponse(new byte[] { 1, 2 }, "image/png", WebResponseDataType.BINARY));
		assertArrayEquals(new byte[] { 1, 2 }, response.getResponse());
		assertEquals("image/png", response.getResponseContentType());
		assertEquals(WebResponseDataType.BINARY, response.getResponseDataType());
	}

	@SuppressWarnings("unchecked")
	private static <T> T roundTrip(T object) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			return (T) in.readObject();
		}
	}
}
