/*
 * A plain stand-in for the miteRix ad server, an ad service that is not rebuilt here. It answers
 * every update-status request with "OK", prints each click report it got as one line of its
 * key=value pairs, and keeps the reports for a test to read.
 *
 * Start it with: java stubs/MiteRixAdServer.java [port]   (port 8080 when none is given)
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpServer;

public class MiteRixAdServer {
	/** The click reports received, each its key=value pairs of the request path. */
	public final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
	private final HttpServer server;

	public MiteRixAdServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", exchange -> {
			Map<String, String> report = new LinkedHashMap<>();
			for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
				int eq = segment.indexOf('=');
				if (eq > 0) {
					report.put(segment.substring(0, eq),
							URLDecoder.decode(segment.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
			System.out.println(report.entrySet().stream().map(Object::toString).collect(Collectors.joining(" ")));
			reports.add(report);
			byte[] body = "OK".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	/** The port it listens on, chosen by the system when 0 was asked for. */
	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		MiteRixAdServer server = new MiteRixAdServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("miteRix ad server stand-in listening on port " + server.getPort());
	}
}
