/*
 * Runs one service in this process without a server context. It builds a configuration naming
 * TextObject as the server object, with a greeting service property, and inits a RemoteServiceImpl
 * with it. Each argument is then sent as a REST request and the JSON answer printed. Finally the
 * service is shut down, which reaches TextObject.shutdown, and unexported so the RMI runtime
 * releases it.
 */
package example;

import java.nio.charset.StandardCharsets;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.RequestTarget;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.RestRequest;
import com.esri.arcgis.discovery.WebResponse;
import com.esri.arcgis.discovery.servicelib.ServerDirectory;
import com.esri.arcgis.discovery.servicelib.ServiceConfigProperties;
import com.esri.arcgis.discovery.servicelib.UtilityObject;
import com.esri.arcgis.discovery.servicelib.impl.RemoteServiceImpl;

/**
 * Does for one service what a server context does: inits a service whose server object is
 * {@link TextObject}, hands it two requests and shuts it down.
 * Arguments: two requests, each "operation:input"; the operations are "upper" and "reverse".
 */
public class Main {

	/** The service author's server object: answers a REST request from its operation and input. */
	public static class TextObject implements UtilityObject {
		private Map<String, String> props;

		public void init(Map<String, String> startProps) {
			this.props = startProps;
		}

		public Response handleRequest(Request request) {
			RestRequest rest = (RestRequest) request;
			String input = rest.getOperationInput();
			String result;
			// For example, "reverse" on "abc" gives "cba", "upper" on "ab" gives "AB", and any
			// other operation puts its name in the result text.
			if ("upper".equals(rest.getOperationName())) {
				result = input.toUpperCase();
			} else if ("reverse".equals(rest.getOperationName())) {
				result = new StringBuilder(input).reverse().toString();
			} else {
				result = "unknown operation " + rest.getOperationName();
			}
			// The answer for "upper:ab" is {"result":"AB","greeting":"hello from the service
			// properties"}, with the greeting read from the service properties given at init.
			byte[] body = ("{\"result\":\"" + result + "\",\"greeting\":\"" + props.get("greeting") + "\"}")
					.getBytes(StandardCharsets.UTF_8);
			return new WebResponse(body, "application/json", null);
		}

		public String getID() {
			return "text";
		}

		public void shutdown() {
			System.out.println("server object shut down");
		}
	}

	public static void main(String[] args) throws Exception {
		// Exactly two arguments are needed; otherwise the usage line is printed and the process
		// ends with status 2.
		if (args.length != 2) {
			System.err.println("usage: Main operation:input operation:input");
			System.exit(2);
		}
		ServiceConfigProperties config = new ServiceConfigProperties(null, "Text", "TextServer",
				TextObject.class.getName());
		Map<String, String> props = new HashMap<String, String>();
		props.put("greeting", "hello from the service properties");
		config.setServiceProperties(props);

		RemoteServiceImpl service = new RemoteServiceImpl();
		// No callback is passed and no parent context is set, since no server context runs here.
		service.init(config, new ArrayList<ServerDirectory>(), new HashMap<String, String>(), null);
		for (String arg : args) {
			// Split at the first colon, so "upper:a:b" has input "a:b"; an argument without a
			// colon gives -1, and substring throws StringIndexOutOfBoundsException.
			int colon = arg.indexOf(':');
			RestRequest request = new RestRequest(new RequestTarget());
			request.setRestRequest(null, "", arg.substring(0, colon), arg.substring(colon + 1), "json", null);
			WebResponse response = (WebResponse) service.handleRequest(request);
			System.out.println(arg + " -> " + new String(response.getResponse(), StandardCharsets.UTF_8));
		}
		service.shutdown();
		UnicastRemoteObject.unexportObject(service, true);
	}
}
