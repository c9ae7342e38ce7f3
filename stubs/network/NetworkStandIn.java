// Stands in for the network (the web services the app calls by URL) in runs and tests: a
// URLStreamHandlerFactory whose http/https connections never leave the JVM. Each request (method,
// URL, headers, body) goes to the small service of its host in this package, which computes the
// answer from it; unknown hosts answer 404. Loopback addresses (a test's own local server) keep the
// JDK's handler. Install once per JVM, before the app runs: network.NetworkStandIn.install();
package network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public final class NetworkStandIn {

	/** One web service: computes the answer to a request sent to its host. */
	interface Service {
		Response answer(Request request) throws Exception;
	}

	private static final Map<String, Service> SERVICES = new HashMap<String, Service>();
	static {
		SERVICES.put("maps.googleapis.com", new GoogleMaps());
		GoogleAccounts accounts = new GoogleAccounts();
		SERVICES.put("www.googleapis.com", accounts);
		SERVICES.put("accounts.google.com", accounts);
		TripCase tripCase = new TripCase();
		SERVICES.put("www.tripcase.com", tripCase);
		SERVICES.put("dharma.tripcase.com", tripCase);
		FirebaseCloudMessaging push = new FirebaseCloudMessaging();
		SERVICES.put("fcm.googleapis.com", push);
		SERVICES.put("auth.example", new SharingBackend(push));
		SERVICES.put("api.8coupons.com", new CouponDeals());
		SmartHome smartHome = new SmartHome();
		SERVICES.put("api.home.nest.com", smartHome);
		SERVICES.put("developer-api.nest.com", smartHome);
		SERVICES.put("winkapi.quirky.com", smartHome);
		SERVICES.put("connect.insteon.com", smartHome);
	}

	// URLs made with the JDK's own handlers before the factory is set: loopback requests go on
	// through them.
	private static URL jdkHttp;
	private static URL jdkHttps;

	private NetworkStandIn() {
	}

	/**
	 * Sets the factory for this JVM, once. URL.setURLStreamHandlerFactory is JVM-wide and may be
	 * called only once, while Robolectric loads this class again in every sandbox class loader: so
	 * the copy of the system class loader installs it (one factory, one set of statics), and a
	 * second call from any loader finds it installed and returns.
	 */
	public static void install() {
		ClassLoader system = ClassLoader.getSystemClassLoader();
		if (NetworkStandIn.class.getClassLoader() != system) {
			try {
				system.loadClass(NetworkStandIn.class.getName()).getMethod("install").invoke(null);
				return;
			} catch (ClassNotFoundException e) {
				// Not on the system class path: this copy installs itself.
			} catch (java.lang.reflect.InvocationTargetException e) {
				throw new IllegalStateException(e.getCause());
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		synchronized (NetworkStandIn.class) {
			if (isInstalled()) {
				return;
			}
			try {
				jdkHttp = new URL("http://localhost/");
				jdkHttps = new URL("https://localhost/");
				// Loaded before the factory is set: the factory is also asked about "jar" URLs
				// while class loaders load classes, and must then load nothing itself.
				Handler handler = new Handler();
				URL.setURLStreamHandlerFactory(new Factory(handler));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			} catch (Error e) {
				throw new IllegalStateException("another URLStreamHandlerFactory is already set in this JVM", e);
			}
		}
	}

	/** True when http URLs of this JVM open the stand-in's connections (from whichever loader). */
	public static boolean isInstalled() {
		try {
			return new URL("http://stand-in.invalid/").openConnection().getClass().getName().equals(Connection.class.getName());
		} catch (IOException e) {
			return false;
		}
	}

	static final class Factory implements URLStreamHandlerFactory {
		private final Handler handler;

		Factory(Handler handler) {
			this.handler = handler;
		}

		@Override
		public URLStreamHandler createURLStreamHandler(String protocol) {
			// Any other protocol (jar, file...) keeps the JDK's handler.
			return "http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol) ? handler : null;
		}
	}

	static final class Handler extends URLStreamHandler {
		@Override
		protected URLConnection openConnection(URL url) throws IOException {
			String host = url.getHost();
			if ("localhost".equalsIgnoreCase(host) || host.startsWith("127.") || "[::1]".equals(host) || "::1".equals(host)) {
				return new URL("https".equalsIgnoreCase(url.getProtocol()) ? jdkHttps : jdkHttp, url.toExternalForm()).openConnection();
			}
			return new Connection(url);
		}
	}

	/**
	 * The connection of one request. It subclasses HttpsURLConnection (an HttpURLConnection) so
	 * that callers may cast it to either; the request is answered when it is first read.
	 */
	static final class Connection extends HttpsURLConnection {
		private final ByteArrayOutputStream body = new ByteArrayOutputStream();
		private Response response;

		Connection(URL url) {
			super(url);
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			if (!doOutput) {
				throw new ProtocolException("cannot write to a URLConnection if doOutput=false - call setDoOutput(true)");
			}
			if (connected) {
				throw new ProtocolException("Cannot write output after reading input.");
			}
			if ("GET".equals(method)) {
				// As the JDK's connection does, a body turns a GET into a POST.
				method = "POST";
			}
			return body;
		}

		@Override
		public void connect() throws IOException {
			if (connected) {
				return;
			}
			Request request = new Request(method, url, getRequestProperties(), body.toByteArray());
			Service service = SERVICES.get(url.getHost().toLowerCase());
			try {
				response = service == null ? Response.text(404, "No such host: " + url.getHost()) : service.answer(request);
			} catch (Exception e) {
				response = Response.text(500, String.valueOf(e));
			}
			responseCode = response.code;
			connected = true;
		}

		@Override
		public int getResponseCode() throws IOException {
			connect();
			return response.code;
		}

		@Override
		public String getResponseMessage() throws IOException {
			connect();
			return response.message();
		}

		@Override
		public InputStream getInputStream() throws IOException {
			connect();
			if (response.code >= 400) {
				String message = "Server returned HTTP response code: " + response.code + " for URL: " + url;
				throw response.code == 404 || response.code == 410 ? new FileNotFoundException(url.toString()) : new IOException(message);
			}
			return new ByteArrayInputStream(response.body);
		}

		@Override
		public InputStream getErrorStream() {
			return connected && response.code >= 400 ? new ByteArrayInputStream(response.body) : null;
		}

		@Override
		public String getHeaderField(String name) {
			try {
				connect();
			} catch (IOException e) {
				return null;
			}
			List<String> values = response.headers().get(name);
			return values == null ? null : values.get(values.size() - 1);
		}

		@Override
		public Map<String, List<String>> getHeaderFields() {
			try {
				connect();
			} catch (IOException e) {
				return Collections.emptyMap();
			}
			return response.headers();
		}

		@Override
		public void disconnect() {
		}

		@Override
		public boolean usingProxy() {
			return false;
		}

		@Override
		public String getCipherSuite() {
			return "TLS_AES_128_GCM_SHA256";
		}

		@Override
		public Certificate[] getLocalCertificates() {
			return null;
		}

		@Override
		public Certificate[] getServerCertificates() {
			return new Certificate[0];
		}
	}

	/** A request as the service sees it: method, URL with its query, headers and body. */
	static final class Request {
		final String method;
		final URL url;
		final String path;
		final Map<String, String> query;
		final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		final byte[] body;

		Request(String method, URL url, Map<String, List<String>> headers, byte[] body) {
			this.method = method;
			this.url = url;
			this.path = url.getPath();
			this.query = decodeForm(url.getQuery());
			for (Map.Entry<String, List<String>> header : headers.entrySet()) {
				if (header.getKey() != null && !header.getValue().isEmpty()) {
					this.headers.put(header.getKey(), header.getValue().get(0));
				}
			}
			this.body = body;
		}

		String bodyText() {
			return new String(body, StandardCharsets.UTF_8);
		}

		/** The body's form fields (application/x-www-form-urlencoded). */
		Map<String, String> form() {
			return decodeForm(bodyText());
		}

		/** The body as JSON, or null when it is none. */
		JsonElement json() {
			try {
				return JsonParser.parseString(bodyText());
			} catch (RuntimeException e) {
				return null;
			}
		}

		/** The token of an "Authorization: Bearer ..." header, or null. */
		String bearer() {
			String authorization = headers.get("Authorization");
			return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : null;
		}

		static Map<String, String> decodeForm(String text) {
			Map<String, String> fields = new LinkedHashMap<String, String>();
			if (text == null || text.isEmpty()) {
				return fields;
			}
			for (String pair : text.split("&")) {
				int equals = pair.indexOf('=');
				String name = equals < 0 ? pair : pair.substring(0, equals);
				String value = equals < 0 ? "" : pair.substring(equals + 1);
				try {
					fields.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
				} catch (UnsupportedEncodingException | IllegalArgumentException e) {
					fields.put(name, value);
				}
			}
			return fields;
		}
	}

	/** An answer: status code, content type and body. */
	static final class Response {
		final int code;
		final String type;
		final byte[] body;

		Response(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}

		static Response json(int code, JsonElement json) {
			return new Response(code, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
		}

		static Response text(int code, String text) {
			return new Response(code, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
		}

		static Response xml(int code, String xml) {
			return new Response(code, "application/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
		}

		String message() {
			switch (code) {
				case 200: return "OK";
				case 400: return "Bad Request";
				case 401: return "Unauthorized";
				case 404: return "Not Found";
				default: return code < 400 ? "OK" : "Error";
			}
		}

		Map<String, List<String>> headers() {
			Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
			headers.put("Content-Type", Collections.singletonList(type));
			headers.put("Content-Length", Collections.singletonList(String.valueOf(body.length)));
			return headers;
		}
	}
}
