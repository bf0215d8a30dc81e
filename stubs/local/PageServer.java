/*
 * Stand-in for the web servers whose pages the app fetches (quote and capture pages): a small HTTP
 * server on 127.0.0.1 that answers GET with the text given to it for each path, and 404 otherwise.
 */
package local;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PageServer implements Closeable {
	private final Map<String, byte[]> pages = new ConcurrentHashMap<>();
	private final HttpServer server;

	public PageServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = pages.get(exchange.getRequestURI().getPath());
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			exchange.close();
		});
		server.start();
	}

	/** Serves text at path and returns its address. */
	public String serve(String path, String text) {
		pages.put(path, text.getBytes(StandardCharsets.UTF_8));
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
