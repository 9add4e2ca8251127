// Stands in for every server the app calls: one dispatcher by Host header and path on port 80 (HTTP) and 443 (HTTPS) of the address in -Dstubs.ip.
package com.syrinex.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts once, then routes every request by host and path while holding one global lock. As a
 * result, the handlers' static state is touched by one request at a time.
 */
public class LocalServers {
	static final Gson G = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	/**
	 * Every route call holds this lock, so the handlers' unsynchronized maps and lists change one
	 * request at a time.
	 */
	static final Object LOCK = new Object();
	/**
	 * Any /api/ path on these hosts goes to Backend.handle.
	 */
	static final Set<String> BACKEND_HOSTS = new HashSet<>(Arrays.asList("api.mobility.example", "api.rides.example",
			"api.rideservice.example", "api.app-backend.example", "api.tutorial-host.example", "api.tripnest.example"));
	/**
	 * Static fields exist per class loader, but system properties are shared JVM-wide, so this
	 * flag is seen by every loader's copy. Its value is "here" or "elsewhere".
	 */
	private static final String STARTED = "com.syrinex.stubs.started";
	static File dir;
	static {
		String store = System.getProperty("javax.net.ssl.trustStore");
		// Data is looked up next to the trust store when that store is servers.jks, and otherwise
		// in ./stubs under the working directory.
		dir = store != null && store.endsWith("servers.jks") ? new File(store).getAbsoluteFile().getParentFile() : new File("stubs").getAbsoluteFile();
	}

	/** Starts both servers once per JVM on -Dstubs.ip (default 127.0.0.1); a server already up (from another class loader) is kept. */
	public static synchronized void start() {
		// The flag is set only when startServers succeeds or finds port 80 taken, so start can be
		// retried after a failure.
		if (System.getProperty(STARTED) != null) return;
		// A one-element array lets the Runnable hand its exception back to the calling thread.
		final Exception[] failure = new Exception[1];
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					startServers();
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		});
		t.setDaemon(true); // the servers' own threads inherit it, so they never keep the JVM alive
		t.start();
		try {
			// join makes start block until the servers are bound or have failed.
			t.join();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		if (failure[0] != null) throw new IllegalStateException("local servers did not start", failure[0]);
	}

	private static void startServers() throws Exception {
		String ip = System.getProperty("stubs.ip", "127.0.0.1");
		// All data is loaded before binding, so a missing or bad data file fails start.
		Fleet.load();
		Backend.load();
		Providers.load();
		Registration.load();
		HttpServer http = HttpServer.create();
		try {
			// Port 80 already in use is taken to mean the servers run elsewhere. Nothing more is
			// started, and port 443 is not tried.
			http.bind(new InetSocketAddress(ip, 80), 50);
		} catch (BindException e) {
			System.setProperty(STARTED, "elsewhere");
			return;
		}
		// A bind failure on 443 is not caught, so it reaches start as a failure.
		HttpsServer https = HttpsServer.create(new InetSocketAddress(ip, 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		for (HttpServer s : new HttpServer[] {http, https}) {
			// A single handler covers every path, and route does the dispatching.
			s.createContext("/", LocalServers::serve);
			// Request threads are daemons too, so they never keep the JVM alive.
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread th = new Thread(r);
				th.setDaemon(true);
				return th;
			}));
			s.start();
		}
		System.setProperty(STARTED, "here");
	}

	/** The servers' certificate; a test's own https server uses it too. */
	public static SSLContext sslContext() throws Exception {
		char[] pw = "syrinex".toCharArray();
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(new File(dir, "servers.jks"))) {
			ks.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ctx = SSLContext.getInstance("TLS");
		// Only key managers are set; null trust managers and random source take the defaults. The
		// context therefore presents the certificate but requests no client certificate.
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	static void serve(HttpExchange x) throws IOException {
		Res res;
		try {
			Req r = new Req(x);
			// The lock covers routing only; reading the request above and writing the reply below
			// happen outside it.
			synchronized (LOCK) {
				res = route(r);
			}
		} catch (Exception e) {
			// Any exception, such as bad JSON or a missing field, becomes a 500 carrying the
			// exception text.
			e.printStackTrace();
			res = text(500, "text/plain", "error: " + e);
		}
		if (res.location != null) x.getResponseHeaders().set("Location", res.location);
		x.getResponseHeaders().set("Content-Type", res.type);
		// For HttpServer, -1 means no body, while 0 would mean chunked encoding.
		x.sendResponseHeaders(res.code, res.body.length == 0 ? -1 : res.body.length);
		if (res.body.length > 0) x.getResponseBody().write(res.body);
		x.close();
	}

	static Res route(Req r) throws Exception {
		String h = r.host, p = r.path;
		// /img/ paths are served for any host, ahead of the host checks.
		if (p.startsWith("/img/")) return Pages.image(r);
		// what the app backend has received, for the tests: the servers may run in another test class's class loader
		if (p.equals("/received")) return json(o("feedback", Backend.feedback, "regions", Backend.regions));
		// A host listed here and also in the switch sends its /api/ paths here first, so only its
		// other paths reach the switch.
		if (BACKEND_HOSTS.contains(h) && p.startsWith("/api/")) return Backend.handle(r);
		// Hosts arrive lower-cased with the port stripped, as set in Req. Cases that break fall
		// through to Pages.page, which answers 404 for unknown pages.
		switch (h) {
			case "api.app-backend.example":
				if (p.startsWith(Registration.BASE)) return Registration.handle(r);
				break;
			case "enjoy.mycarfleet.it":
			case "www.mycarfleet.it":
			case "www.icsprenoto.it":
				return Providers.ics(r);
			case "www.car2go.com":
				return Car2Go.handle(r);
			case "api.twist.example":
				return Providers.twist(r);
			case "www.zegoapp.com":
				return Providers.zego(r);
			case "maps.googleapis.com":
				if (p.equals("/maps/api/directions/json")) return Directions.handle(r);
				break;
		}
		return Pages.page(r);
	}

	static long now() {
		return Instant.now().toEpochMilli();
	}

	static String newId() {
		// Gives 32 hex characters with the dashes removed.
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * Reads dir/data/name as UTF-8, and the file must hold a JSON object.
	 */
	static JsonObject load(String name) throws IOException {
		return JsonParser.parseString(new String(Files.readAllBytes(new File(dir, "data/" + name).toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	/** A JSON object from key/value pairs; values go through Gson (null gives JSON null). */
	static JsonObject o(Object... kv) {
		JsonObject j = new JsonObject();
		// Keys must be Strings at even positions; an odd count throws. For example, o("a", 1, "b",
		// null) gives {"a":1,"b":null}.
		for (int i = 0; i < kv.length; i += 2) j.add((String) kv[i], G.toJsonTree(kv[i + 1]));
		return j;
	}

	static String str(JsonObject j, String k) {
		JsonElement e = j == null ? null : j.get(k);
		// A missing key, JSON null or a null object gives null, and a number gives its text.
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	static Res json(Object o) {
		return json(200, o);
	}

	static Res json(int code, Object o) {
		// A String is sent unchanged, as text that is already JSON; anything else is serialized
		// with G.
		return text(code, "application/json; charset=UTF-8", o instanceof String ? (String) o : G.toJson(o));
	}

	static Res text(int code, String type, String s) {
		return new Res(code, type, s.getBytes(StandardCharsets.UTF_8));
	}

	static class Res {
		final int code;
		final String type;
		final byte[] body;
		/**
		 * The optional redirect target; serve sets the Location header only when this is non-null.
		 */
		String location;

		Res(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	static class Req {
		final String host, path, method, body;
		final com.sun.net.httpserver.Headers headers;
		final Map<String, List<String>> params = new LinkedHashMap<>();

		Req(HttpExchange x) throws IOException {
			method = x.getRequestMethod();
			headers = x.getRequestHeaders();
			String h = headers.getFirst("Host");
			// A Host ending in ":443" loses that suffix and is lower-cased; with no Host header
			// the host is "".
			host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
			path = x.getRequestURI().getPath();
			String type = headers.getFirst("Content-Type");
			Charset cs = null;
			// The charset name comes from Content-Type, so "...; charset=utf-8" gives utf-8. An
			// unknown name throws, and serve answers 500.
			if (type != null && type.toLowerCase(Locale.ROOT).contains("charset=")) cs = Charset.forName(type.replaceFirst("(?i).*charset=([^;\\s]+).*", "$1"));
			byte[] b = x.getRequestBody().readAllBytes();
			// With no charset named, the body is read as UTF-8 when valid, and otherwise as
			// ISO-8859-1 byte for byte.
			body = cs != null ? new String(b, cs) : decode(b);
			// Query parameters always decode as UTF-8 and are added first, so p returns a query
			// value ahead of a form value with the same name.
			parse(x.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
			// Without a charset, the raw bytes are read as ISO-8859-1 so that unescape can rebuild
			// them exactly. The type prefix test is case-sensitive.
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) parse(cs != null ? body : new String(b, StandardCharsets.ISO_8859_1), cs);
		}

		private static String decode(byte[] b) {
			try {
				// REPORT makes malformed bytes throw instead of becoming replacement characters,
				// and that is what triggers the fallback.
				return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b)).toString();
			} catch (CharacterCodingException e) {
				return new String(b, StandardCharsets.ISO_8859_1);
			}
		}

		private void parse(String s, Charset cs) {
			if (s == null || s.isEmpty()) return;
			// For example, "x=1&x=2&y" gives x→[1, 2] and y→[""], and an empty pair gives key "".
			for (String pair : s.split("&")) {
				int i = pair.indexOf('=');
				String k = unescape(i < 0 ? pair : pair.substring(0, i), cs);
				String v = i < 0 ? "" : unescape(pair.substring(i + 1), cs);
				params.computeIfAbsent(k, key -> new ArrayList<>()).add(v);
			}
		}

		/** With no charset named, the bytes are UTF-8 when they are valid UTF-8, else ISO-8859-1 (HttpClient's default). */
		private static String unescape(String s, Charset cs) {
			// URLDecoder turns + into a space. Decoding through ISO-8859-1 maps each %XX to one
			// char of that byte, so getBytes recovers the exact bytes: %C3%A9 gives bytes C3 A9,
			// which are valid UTF-8 for é.
			return cs != null ? URLDecoder.decode(s, cs) : decode(URLDecoder.decode(s, StandardCharsets.ISO_8859_1).getBytes(StandardCharsets.ISO_8859_1));
		}

		String p(String k) {
			List<String> l = params.get(k);
			// Returns only the first value; the repeats are reachable through all.
			return l == null ? null : l.get(0);
		}

		List<String> all(String k) {
			List<String> l = params.get(k);
			// A missing key gives a new empty list, while an existing key gives the stored list
			// itself.
			return l == null ? new ArrayList<String>() : l;
		}

		JsonObject json() {
			// Throws when the body is not a JSON object, and serve then answers 500.
			return JsonParser.parseString(body).getAsJsonObject();
		}
	}
}
