package unnamed;

import com.sun.mail.smtp.SMTPTransport;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.URLName;

/**
 * Tests only: plays smtp.gmail.com for GmailSender, as LocalImap plays imap.gmail.com. Registered
 * as the "smtp" provider (src/test/resources/META-INF/services/javax.mail.Provider), it sends the
 * connection to the test's local mail server on the port the test sets, in plain SMTP, signing in
 * with the address and access token GmailSender gives.
 */
public class LocalSmtp extends SMTPTransport {
	public static int port;

	public LocalSmtp(Session session, URLName url) {
		super(session, new URLName("localsmtp", null, -1, null, null, null), "localsmtp", false);
	}

	@Override
	protected synchronized boolean protocolConnect(String host, int pport, String user, String password) throws MessagingException {
		return super.protocolConnect("127.0.0.1", port, user, password);
	}

	public static class Provider extends javax.mail.Provider {
		public Provider() {
			super(Type.TRANSPORT, "smtp", LocalSmtp.class.getName(), "test", "1");
		}
	}
}
