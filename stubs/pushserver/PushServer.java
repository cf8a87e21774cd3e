/*
 * Stand-in for the market's push servers, for the example and the tests: the CDN config and app
 * icons over HTTP on port 81, the push entries and the serial registration over HTTPS on 443, all
 * from the data files in stubs/data. The HTTPS key is self-signed, made with keytool at start.
 */
package pushserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;

public final class PushServer {
	public static final int HTTP_PORT = 81;
	public static final int HTTPS_PORT = 443;

	private final File dataDir;
	private HttpServer http;
	private HttpsServer https;

	private PushServer(File dataDir) {
		this.dataDir = dataDir;
	}

	/** Starts both servers on this machine's loopback address, serving files from dataDir. */
	public static PushServer start(File dataDir) throws Exception {
		PushServer server = new PushServer(dataDir);
		InetSocketAddress loopback = new InetSocketAddress("127.0.0.1", HTTP_PORT);
		server.http = HttpServer.create(loopback, 0);
		server.http.createContext("/", server::serveFile);
		server.http.start();
		server.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 0);
		server.https.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
		server.https.createContext("/push", server::servePushes);
		server.https.createContext("/skey", server::serveSerial);
		server.https.start();
		return server;
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
	}

	/** Any file of the data folder, with Last-Modified and ETag, and 304 when they match. */
	private void serveFile(HttpExchange exchange) throws IOException {
		File file = new File(dataDir, exchange.getRequestURI().getPath().substring(1));
		if (!file.isFile() || !file.getCanonicalPath().startsWith(dataDir.getCanonicalPath())) {
			send(exchange, 404, new byte[0]);
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		String lastModified = httpDate(file.lastModified());
		String etag = "\"" + md5(body) + "\"";
		putExact(exchange.getResponseHeaders(), "Last-Modified", lastModified);
		putExact(exchange.getResponseHeaders(), "ETag", etag);
		String ifModifiedSince = exchange.getRequestHeaders().getFirst("If-Modified-Since");
		String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
		boolean unchanged = ifNoneMatch != null ? ifNoneMatch.equals(etag)
				: lastModified.equals(ifModifiedSince);
		if (unchanged) {
			exchange.sendResponseHeaders(304, -1);
			exchange.close();
		} else {
			send(exchange, 200, body);
		}
	}

	/**
	 * Sends the header name in the case real servers use, which the plug-in matches exactly; the
	 * JDK's Headers would write "Etag" and "Last-modified" (needs --add-opens, set in pom.xml).
	 */
	@SuppressWarnings("unchecked")
	private static void putExact(Headers headers, String name, String value) throws IOException {
		try {
			Field map = Headers.class.getDeclaredField("map");
			map.setAccessible(true);
			((Map<String, List<String>>) map.get(headers)).put(name, Collections.singletonList(value));
		} catch (ReflectiveOperationException e) {
			throw new IOException(e);
		}
	}

	/** The entries of push.json whose pid is one of the query's pid list. */
	private void servePushes(HttpExchange exchange) throws IOException {
		List<String> pids = Arrays.asList(query(exchange).getOrDefault("pid", "").split(","));
		JSONArray asked = new JSONArray();
		try {
			JSONArray all = new JSONArray(new String(Files.readAllBytes(new File(dataDir,
					"push.json").toPath()), StandardCharsets.UTF_8));
			for (int i = 0; i < all.length(); i++) {
				if (pids.contains(String.valueOf(all.getJSONObject(i).getInt("pid")))) {
					asked.put(all.getJSONObject(i));
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		send(exchange, 200, asked.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** act=add registers a device: its serial is made from the imei and the mac. */
	private void serveSerial(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		if (!"add".equals(query.get("act"))) {
			send(exchange, 400, new byte[0]);
			return;
		}
		String seed = query.get("imei") + "/" + query.get("mac");
		String sn = UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
		send(exchange, 200, ("{\"sn\":\"" + sn + "\"}").getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, String> query(HttpExchange exchange) throws IOException {
		Map<String, String> map = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return map;
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String httpDate(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(millis / 1000 * 1000));
	}

	private static String md5(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static SSLContext selfSignedContext() throws Exception {
		File dir = Files.createTempDirectory("pushserver").toFile();
		File store = new File(dir, "key.p12");
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "push", "-keyalg", "RSA",
				"-keysize", "2048", "-validity", "2", "-dname", "CN=push.test.market.example",
				"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "stubpass",
				"-keypass", "stubpass").inheritIO().start();
		if (process.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			keyStore.load(in, "stubpass".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, "stubpass".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}
}
