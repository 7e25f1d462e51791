package net.sourceforge.soldefen;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;

/**
 * Loopback HTTP server for the tests. Serves the byte arrays in files by path, with HEAD,
 * Accept-Ranges, Range (206) and Last-Modified; guards /auth/ with Basic user:secret; echoes POST
 * bodies; declares ten bytes more than it sends on /short; sends 2 GiB and one byte on /huge. Absolute-form request lines are
 * answered too, as a proxy would. Each request is recorded as "METHOD uri Range Authorization
 * Proxy-Authorization" in requests.
 */
class TestServer {

	static final String LAST_MODIFIED = "Tue, 01 Dec 2020 10:00:00 GMT";
	static final String CREDENTIALS = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes());

	final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer server;

	TestServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} finally {
				exchange.close();
			} // end finally
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	} // end constructor

	URI uri(String path) {
		return URI.create("http://127.0.0.1:" + port() + path);
	}

	int port() {
		return server.getAddress().getPort();
	}

	void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Headers in = exchange.getRequestHeaders();
		Headers out = exchange.getResponseHeaders();
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String range = in.getFirst("Range");
		requests.add(method + " " + exchange.getRequestURI() + " " + range + " "
				+ in.getFirst("Authorization") + " " + in.getFirst("Proxy-Authorization"));

		byte[] body = files.get(path);
		if(path.startsWith("/auth/") && !CREDENTIALS.equals(in.getFirst("Authorization"))) {
			out.set("WWW-Authenticate", "Basic realm=\"test\"");
			exchange.sendResponseHeaders(401, -1);
			return;
		} else if("/huge".equals(path)) {
			// 2 GiB and one byte of zeros, without Accept-Ranges
			long length = "HEAD".equals(method) ? -1 : (1L << 31) + 1;
			exchange.sendResponseHeaders(200, length);
			byte[] zeros = new byte[1 << 16];
			for(long left = length; left > 0; left -= zeros.length) {
				exchange.getResponseBody().write(zeros, 0, (int) Math.min(left, zeros.length));
			} // end for
			return;
		} else if("POST".equals(method)) {
			body = IOUtils.toByteArray(exchange.getRequestBody());
		} else if(null == body) {
			exchange.sendResponseHeaders(404, -1);
			return;
		} // end if

		int status = 200, start = 0, end = body.length - 1;
		if(null != range) {
			String[] bounds = range.substring("bytes=".length()).split("-");
			start = Integer.parseInt(bounds[0]);
			end = Integer.parseInt(bounds[1]);
			status = 206;
			out.set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
		} // end if
		int length = end - start + 1 + ("/short".equals(path) ? 10 : 0);
		out.set("Accept-Ranges", "bytes");
		out.set("Last-Modified", LAST_MODIFIED);
		if("HEAD".equals(method)) {
			out.set("Content-Length", Integer.toString(length));
			exchange.sendResponseHeaders(status, -1);
			return;
		} // end if
		exchange.sendResponseHeaders(status, length);
		OutputStream os = exchange.getResponseBody();
		os.write(body, start, end - start + 1);
		// On /short, close throws and the server drops the connection
		os.close();
	}

	static byte[] randomBytes(int length) {
		byte[] bytes = new byte[length];
		new java.util.Random(length).nextBytes(bytes);
		return bytes;
	}

}
