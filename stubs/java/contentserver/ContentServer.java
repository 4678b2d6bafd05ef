/*
 * Stand-in for the app's content servers (www.stories.example and www.content.tales.example),
 * which can't be had here. It serves the files under a root folder, root/<host>/<path>, to the
 * app's fixed URLs when Java's http.proxyHost and http.proxyPort point at it on this machine.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ContentServer {
	/** Starts serving root on the loopback address; port 0 takes a free one. */
	public static HttpServer start(final File root, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// A proxied request names the site in its Host header, possibly with a port.
				String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
				File file = new File(new File(root, host), exchange.getRequestURI().getPath());
				if (!file.isFile()) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					exchange.sendResponseHeaders(200, file.length());
					OutputStream out = exchange.getResponseBody();
					out.write(Files.readAllBytes(file.toPath()));
					out.close();
				}
				exchange.close();
			}
		});
		server.start();
		return server;
	}
}
