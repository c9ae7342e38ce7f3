package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Properties;
import java.util.function.Function;

/**
 * Plays the https web services in tests: every https request is answered by the responder the
 * running test installed (null answers 404). Only https is routed, so plain http (local test
 * servers) keeps the JDK's handler. The factory can be set once per JVM and tests may run in
 * several class loaders, so the responder is kept in the system properties.
 */
public class FakeHttps {

	private static final String RESPONDER = "unnamed.FakeHttps.responder";

	public static void install(Function<URL, byte[]> responder) {
		Properties properties = System.getProperties();
		synchronized (properties) {
			if (!properties.containsKey(RESPONDER)) {
				URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Handler() : null);
			}
			properties.put(RESPONDER, responder);
		}
	}

	static class Handler extends URLStreamHandler {
		@Override
		protected URLConnection openConnection(URL url) {
			return new Connection(url);
		}
	}

	static class Connection extends HttpURLConnection {
		private byte[] body;

		Connection(URL url) {
			super(url);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void connect() {
			if (!connected) {
				body = ((Function<URL, byte[]>) System.getProperties().get(RESPONDER)).apply(url);
				responseCode = body != null ? HTTP_OK : HTTP_NOT_FOUND;
				connected = true;
			}
		}

		@Override
		public int getResponseCode() {
			connect();
			return responseCode;
		}

		@Override
		public InputStream getInputStream() throws IOException {
			connect();
			if (body == null) {
				throw new IOException("HTTP 404 for " + url);
			}
			return new ByteArrayInputStream(body);
		}

		@Override
		public void disconnect() {
		}

		@Override
		public boolean usingProxy() {
			return false;
		}
	}
}
