// Stand-in for the taxi web API and the other servers the app talks to (taxiapp.example, taxi-api.example,
// server.example, payments.example, maps.googleapis.com): one small in-memory HTTP server on port 80 of
// ${server.ip}, answering each task from what earlier tasks stored.
package com.evsabex.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

public class TaxiServer {

	/** One task of the web API: reads the request, answers a JSON value or text. */
	public interface Task {
		Object handle(Request request) throws Exception;
	}

	/** One path of a host (pages, Google's web services, the push service). */
	public interface Page {
		Response handle(Request request) throws Exception;
	}

	public static class Response {
		final int status;
		final String type;
		final byte[] body;
		final String location;

		public Response(int status, String type, byte[] body, String location) {
			this.status = status;
			this.type = type;
			this.body = body;
			this.location = location;
		}

		public static Response text(String type, String body) {
			return new Response(200, type, body.getBytes(StandardCharsets.UTF_8), null);
		}

		public static Response redirect(String location) {
			return new Response(302, "text/plain", new byte[0], location);
		}
	}

	/** The parameters of a request: form fields and query, with PHP-style repeated "name[]" keys kept as lists. */
	public static class Request {
		public final String host;
		public final String path;
		public final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();

		Request(String host, String path) {
			this.host = host;
			this.path = path;
		}

		void parse(String encoded, String charset) throws IOException {
			if (encoded == null || encoded.isEmpty()) {
				return;
			}
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset);
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset);
				if (key.endsWith("[]")) {
					key = key.substring(0, key.length() - 2);
				}
				List<String> values = params.get(key);
				if (values == null) {
					values = new ArrayList<String>();
					params.put(key, values);
				}
				values.add(value);
			}
		}

		/** The (first) value of a field, "" when absent. */
		public String get(String name) {
			// Gives the first value of a plain key sent more than once; PHP keeps the last one for
			// a repeated key without "[]".
			List<String> values = params.get(name);
			return values == null || values.isEmpty() ? "" : values.get(0);
		}

		/** Every value of a repeated field ("name[]"), in the order sent. */
		public List<String> list(String name) {
			List<String> values = params.get(name);
			return values == null ? new ArrayList<String>() : values;
		}

		public int getInt(String name, int fallback) {
			try {
				return Integer.parseInt(get(name).trim());
			} catch (NumberFormatException e) {
				return fallback;
			}
		}

		public double getDouble(String name, double fallback) {
			try {
				return Double.parseDouble(get(name).trim());
			} catch (NumberFormatException e) {
				return fallback;
			}
		}
	}

	private static TaxiServer running;

	public final Store store = new Store();
	private final Map<String, Task> tasks = new HashMap<String, Task>();
	private final Map<String, Page> pages = new HashMap<String, Page>();
	private HttpServer http;

	/** Starts the server once per JVM (tests and the start command share it). */
	public static synchronized TaxiServer start() throws Exception {
		if (running == null) {
			TaxiServer server = new TaxiServer();
			server.listen(System.getProperty("server.ip", "127.0.0.1"), 80);
			running = server;
		}
		return running;
	}

	public TaxiServer() throws Exception {
		Push.register(this);
		GoogleApis.register(this);
		AccountTasks.register(this);
		HomeTasks.register(this);
		OthersTasks.register(this);
		ServiceTasks.register(this);
		FleetTasks.register(this);
		RideNowTasks.register(this);
		LaterTasks.register(this);
		PrivateTasks.register(this);
		PaymentTasks.register(this);
		PaymentPages.register(this);
		TripTasks.register(this);
	}

	public void task(String name, Task task) {
		tasks.put(name, task);
	}

	/** Serves a path of a host, e.g. page("maps.googleapis.com", "/maps/api/geocode/json", ...). */
	public void page(String host, String path, Page page) {
		pages.put(host + path, page);
	}

	void listen(String ip, int port) throws Exception {
		http = HttpServer.create(new InetSocketAddress(ip, port), 50);
		http.createContext("/", this::serve);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "taxi-server");
			t.setDaemon(true);
			return t;
		}));
		http.start();
		// Google's web services and the payment pages are also asked over https: TLS with the key of javax.net.ssl.keyStore.
		HttpsServer https = HttpsServer.create(new InetSocketAddress(ip, 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		https.createContext("/", this::serve);
		https.setExecutor(http.getExecutor());
		https.start();
	}

	private void serve(HttpExchange exchange) throws IOException {
		Response response;
		try {
			String host = exchange.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
			Request request = new Request(host, exchange.getRequestURI().getPath());
			request.parse(exchange.getRequestURI().getRawQuery(), "UTF-8");
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			String charset = type != null && type.toLowerCase().contains("charset=utf-8") ? "UTF-8" : "ISO-8859-1";
			if (type != null && type.toLowerCase().contains("charset=")) {
				charset = type.substring(type.toLowerCase().indexOf("charset=") + 8).split(";")[0].trim();
			}
			request.parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1), charset);
			response = dispatch(request);
		} catch (Exception e) {
			e.printStackTrace();
			response = new Response(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
		}
		if (response.location != null) {
			exchange.getResponseHeaders().add("Location", response.location);
		}
		exchange.getResponseHeaders().add("Content-Type", response.type);
		exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(response.body);
		out.close();
	}

	Response dispatch(Request request) throws Exception {
		Page page = pages.get(request.host + request.path);
		if (page != null) {
			return page.handle(request);
		}
		if (request.path.endsWith("/webapi/webservice_api.php") || request.path.endsWith("/webapi/webserviceos_api.php")) {
			Task task = tasks.get(request.get("task"));
			if (task == null) {
				return new Response(404, "text/plain", ("no task " + request.get("task")).getBytes(StandardCharsets.UTF_8), null);
			}
			Object answer;
			synchronized (store) {
				answer = task.handle(request);
			}
			return Response.text("application/json", String.valueOf(answer));
		}
		byte[] file = store.file(request.path);
		if (file != null) {
			return new Response(200, "image/jpeg", file, null);
		}
		return new Response(404, "text/plain", ("not found " + request.host + request.path).getBytes(StandardCharsets.UTF_8), null);
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
