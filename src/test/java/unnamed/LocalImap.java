package unnamed;

import com.sun.mail.imap.IMAPStore;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.URLName;

/**
 * Tests only: plays imap.gmail.com for GmailSender. Registered as the "imap" provider
 * (src/test/resources/META-INF/services/javax.mail.Provider), it sends the connection to the test's
 * local mail server on the port the test sets, in plain IMAP (Robolectric's TLS provider can't serve
 * a test certificate): its settings are read under another protocol name than GmailSender's.
 */
public class LocalImap extends IMAPStore {
	public static int port;

	public LocalImap(Session session, URLName url) {
		super(session, new URLName("localimap", null, -1, null, null, null), "localimap", false);
	}

	@Override
	protected synchronized boolean protocolConnect(String host, int pport, String user, String password) throws MessagingException {
		return super.protocolConnect("127.0.0.1", port, user, password);
	}

	public static class Provider extends javax.mail.Provider {
		public Provider() {
			super(Type.STORE, "imap", LocalImap.class.getName(), "test", "1");
		}
	}
}
