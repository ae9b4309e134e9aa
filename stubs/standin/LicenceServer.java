// Stand-in for the online licence server: a small HTTP server on 127.0.0.1 that refuses every request with "X"
// (the app's "invalid key" reply). It never hands out wheel codes.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class LicenceServer {

	private static HttpServer server;

	/** Starts the server once, on any free port, and returns its URL. */
	public static synchronized String url() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", exchange -> {
				exchange.getRequestBody().readAllBytes();
				exchange.sendResponseHeaders(200, 1);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write('X');
				}
			});
			server.start();
		}
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/lic/lic_silent.php";
	}
}
