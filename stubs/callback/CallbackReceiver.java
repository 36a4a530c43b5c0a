package callback;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the callers' own server, which receives the training callbacks and is not
 * available here: prints the query and body of each request it gets and answers 200.
 * Usage: java -cp <jar> callback.CallbackReceiver [port] (default 8099, on 127.0.0.1).
 */
public class CallbackReceiver {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n" + body);
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		System.out.println("Receiving callbacks on http://127.0.0.1:" + port + "/");
	}
}
