/*
 * Sends and searches Gmail on behalf of the account held by GoogleAuthManager, using its OAuth
 * access token for both SMTP and IMAP. Both public entry points take one of three paths. With no
 * token, they post a sign-in notification. With an expired token, they refresh it and continue in
 * the success callback. Otherwise they continue at once. The network work then runs in an
 * AsyncTask. Searches report each match through the request's callback and always finish with a
 * null result, which marks the end of the results or a failure.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.norbetix.idid.AutomationActivity;
import com.norbetix.idid.R;
import com.norbetix.idid.iDidApplication;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Address;
import javax.mail.FetchProfile;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.search.AndTerm;
import javax.mail.search.ComparisonTerm;
import javax.mail.search.FromStringTerm;
import javax.mail.search.ReceivedDateTerm;
import javax.mail.search.SearchTerm;
import javax.mail.search.SubjectTerm;

public class GmailSender {
	private static final String TAG = GmailSender.class.getSimpleName();

	/**
	 * Shared singleton. It is also set by the constructor, so a subclass instance created directly
	 * replaces it.
	 */
	private static GmailSender instance = null;
	
	protected GmailSender() {
		instance = this;
	}

	/**
	 * Lazily creates the instance on first use, with no locking, so it is meant to be called from
	 * one thread.
	 */
	public static GmailSender getInstance() {
		if (instance == null) {
			instance = new GmailSender();
		}
		return instance;
	}
	
	/**
	 * When there is no token, the mail is not queued. Only the sign-in notification is shown, and
	 * the message is lost. When a refresh fails, the message is also dropped and only a log line
	 * remains.
	 */
	protected void sendMail(final String subject, final String body, final String to) {
		if (GoogleAuthManager.getInstance().getAccessToken() == null) {
			// Cannot send mail without an access token.
			// Prompt the user to log in to Google.
			showSignInNotification(iDidApplication.getInstance().getString(R.string.textAllowGoogleSendEmail), AutomationActivity.class);
		}
		else if (GoogleAuthManager.getInstance().isTokenExpired()) {
			// We have an expired access token. Refresh it then send mail.
			GoogleAuthManager.getInstance().refreshToken(new GoogleAuthManager.TokenCallback() {
				@Override
				public void onSuccess() {
					// Now we can send the message.
					sendMailAsync(subject, body, to);
				}
				@Override
				public void onFailure() {
					Log.e(TAG, "Unable to refresh Google access_token to send mail.");
				}
			});
		}
		else {
			// The token is still valid. Go ahead and send the mail.
			sendMailAsync(subject, body, to);
		}
	}
	
	/**
	 * Every path eventually calls request.callback.onResult(null). On the no-token and
	 * refresh-failure paths, that null arrives without any matches first, so a callback can treat
	 * null as "finished" in all cases.
	 */
	public void fetchMail(final MailSearchRequest request) {
		if (GoogleAuthManager.getInstance().getAccessToken() == null) {
			// Need to log in to google to be able to access mail.
			showSignInNotification(iDidApplication.getInstance().getString(R.string.textAllowGoogleReadEmail), AutomationActivity.class);
			if (request.callback != null) {
				request.callback.onResult(null);
			}
		}
		else if (GoogleAuthManager.getInstance().isTokenExpired()) {
			GoogleAuthManager.getInstance().refreshToken(new GoogleAuthManager.TokenCallback() {
				@Override
				public void onSuccess() {
					// We can open the mail.
					searchMailbox(request);
				}
				@Override
				public void onFailure() {
					Log.e(TAG, "Unable to refresh Google access_token to receive mail.");
					if (request.callback != null) {
						request.callback.onResult(null);
					}
				}
			});
		}
		else {
			// The token is still valid. Go ahead and try to receive mail.
			searchMailbox(request);
		}
	}
	
	/**
	 * Uses one fixed notification id, so a second prompt replaces the first instead of stacking.
	 * The action is set to the current time so each Intent is distinct, and FLAG_CANCEL_CURRENT
	 * drops any earlier PendingIntent. Tapping the notification opens the given activity in a
	 * fresh task.
	 */
	private void showSignInNotification(String msg, Class activity) {
		NotificationManager notif = (NotificationManager) iDidApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		notif.notify(986, new Notification.Builder(iDidApplication.getInstance()).setContentTitle(iDidApplication.getInstance().getString(R.string.titleGoogleSignIn))
				.setContentText(msg).setAutoCancel(true)
				.setWhen(System.currentTimeMillis())
				.setContentIntent(PendingIntent.getActivity(iDidApplication.getInstance(), 0, new Intent(iDidApplication.getInstance(), activity).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).setAction(Long.toString(System.currentTimeMillis())), PendingIntent.FLAG_CANCEL_CURRENT))
				.setSmallIcon(R.drawable.btn_google_signin_light_normal_hdpi)
				.setLights(0, 0, 0).build());
	}
	
	/**
	 * Runs the IMAP search on a background thread. The callback is therefore invoked off the main
	 * thread, once for each matching message and then once with null.
	 */
	private void searchMailbox(final MailSearchRequest request) {
		AsyncTask<Void, Void, Void> lookTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... param) {
				Store store = null;
				Folder folder = null;
				try {
					// First connect to GMail.
					store = connectImap("imap.gmail.com", GoogleAuthManager.getInstance().getEmail(), GoogleAuthManager.getInstance().getAccessToken(), false);
					
					// Open the requested folder, or all mail by default.
					folder = store.getFolder((request.folder == null) ? "[Gmail]/All Mail" : request.folder);
					folder.open(Folder.READ_ONLY);

					Date start = new Date();
					start.setTime(request.startTime);
					Date end = new Date();
					end.setTime(request.endTime);
					SearchTerm endTerm = new ReceivedDateTerm(ComparisonTerm.LE, end);
					SearchTerm startTerm = new ReceivedDateTerm(ComparisonTerm.GE, start);
					SearchTerm senderTerm = new FromStringTerm(request.from);
					SearchTerm subjectTerm = new SubjectTerm(request.subject);
					// All four terms are combined with AND, so a message must satisfy the date
					// bounds, the sender pattern and the subject pattern together.
					SearchTerm term = new AndTerm(endTerm, startTerm);
					term = new AndTerm(term, senderTerm);
					term = new AndTerm(term, subjectTerm);
					
					// Scan for matches.
					Message[] messages = folder.search(term);
					
					// Use a suitable FetchProfile
					FetchProfile fp = new FetchProfile();
					// Prefetches envelope data for every hit in one request, so the later calls to
					// getFrom, getSubject and getReceivedDate in the loop avoid one server round
					// trip per message.
					fp.add(FetchProfile.Item.ENVELOPE);
					folder.fetch(messages, fp);
					for (Message msg : messages) {
						// Only messages strictly inside the date range.
						if (msg.getReceivedDate().after(start) && msg.getReceivedDate().before(end)) {
							MailMessage result = new MailMessage();
							result.from = findMatchingAddress(msg.getFrom(), request.from);
							result.to = joinAddresses(msg.getAllRecipients());
							result.subject = msg.getSubject();
							
							// Read the message content.
							BufferedReader reader = new BufferedReader(new InputStreamReader(msg.getInputStream()));
							String line = null;
							StringBuilder sb = new StringBuilder();
							while ((line = reader.readLine()) != null) {
								sb.append(line);
							}
							result.body = sb.toString();
							
							if (request.callback != null) {
								// Invoke the callback.
								request.callback.onResult(result);
							}
						}
					}
					
					// Sent after all matches as the end-of-results marker.
					if (request.callback != null) {
						request.callback.onResult(null);
					}
					folder.close(true);
					store.close();
				} catch (Exception e) {
					IdidHelper.logException(TAG, e);
					closeMailbox(folder, store);

					if (request.callback != null) {
						request.callback.onResult(null);
					}
				}
				return null;
			}
		};
		lookTask.execute();
	}
	
	/**
	 * Each close has its own try block, so a failure closing the folder still lets the store be
	 * closed. The folder is closed with false, meaning no expunge.
	 */
	private static void closeMailbox(Folder folder, Store store) {
		try {
			if (folder != null && folder.isOpen()) folder.close(false);
		} catch (Exception e) {
			Log.e(TAG, "Unable to close mail folder.", e);
		}
		try {
			if (store != null && store.isConnected()) store.close();
		} catch (Exception e) {
			Log.e(TAG, "Unable to close mail store.", e);
		}
	}
	
	private String joinAddresses(Address[] addresses) {
		String addressString = null;
		if (addresses != null && addresses.length != 0) {
			StringBuilder builder = new StringBuilder();
			int i = 0;
			for (Address address : addresses) {
				if (address instanceof InternetAddress) {
					builder.append(((InternetAddress) address).getAddress());
					if (i < addresses.length - 1) builder.append(", ");
					i++;
				}
			}
			addressString = builder.toString();
		}
		return addressString;
	}
	
	private String findMatchingAddress(Address[] addresses, String matchPattern) {
		String addressString = null;
		if (addresses != null && addresses.length != 0) {
			for (Address address : addresses) {
				if (address instanceof InternetAddress) {
					addressString = ((InternetAddress) address).getAddress();
					if (addressString.toLowerCase().contains(matchPattern.toLowerCase())) {
						break;
					}
				}
			}
		}
		return addressString;
	}
	
	/**
	 * Return a store connected to an IMAP server
	 * @param host Server address (not used; always connects to imap.gmail.com)
	 * @param username Username
	 * @param oauthToken OAuth access token.
	 * @param debug Whether to enable debug logging
	 * @return An authenticated IMAP store
	 * @throws MessagingException
	 */
	private static Store connectImap(String host, String username, String oauthToken, boolean debug) throws MessagingException {
		// Session.getInstance builds a new session from these properties on each call, so settings
		// are never shared between connections. With XOAUTH2 as the mechanism, the access token is
		// sent in the password slot of connect.
		Properties props = new Properties();
		props.put("mail.imap.ssl.enable", "true");
		props.put("mail.imap.auth.mechanisms", "XOAUTH2");
		props.put("mail.imaps.auth.login.disable", "true");
		props.put("mail.imaps.auth.plain.disable", "true");
	    Session session = Session.getInstance(props);
	    session.setDebug(debug);
	    final Store store = session.getStore("imap");
	    store.connect("imap.gmail.com", username, oauthToken);
	    return store;
	}
	
	/**
	 * Connects to GMail and tries to send the message.
	 * @param subject The subject.
	 * @param body The body.
	 * @param recipient The recipient.
	 */
	private void sendMailAsync(final String subject, final String body, final String recipient) {
		// The task's outcome is never reported to the caller. Any failure in sendViaSmtp is only
		// logged.
		AsyncTask<Void, Void, Void> sendTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				sendViaSmtp(subject, body, recipient);
				return null;
			}
		};
		sendTask.execute();
	}
	
	/**
	 * Runs on the background thread. It connects, builds a single HTML message and sends it. The
	 * finally block closes the transport only if it is connected, because a failed connect leaves
	 * it unconnected.
	 */
	private void sendViaSmtp(final String subject, final String body, final String recipient) {
		Transport transport = null;
		try {
			Properties props = new Properties();
			props.put("mail.smtp.starttls.enable", "true");
			props.put("mail.smtp.starttls.required", "true");
			props.put("mail.smtp.ssl.enable", "true");
			props.put("mail.smtp.auth", "true");
			props.put("mail.smtp.auth.mechanisms", "XOAUTH2");
			Session session = Session.getInstance(props);
			session.setDebug(false);
			transport = session.getTransport("smtp");
			// The OAuth access token is passed as the password, and the XOAUTH2 mechanism set
			// above uses it for authentication.
			transport.connect("smtp.gmail.com", GoogleAuthManager.getInstance().getEmail(), GoogleAuthManager.getInstance().getAccessToken());
			
			// Construct the message.
			MimeMessage message = new MimeMessage(session);
			// The body is encoded with the platform default charset and sent as text/html.
			DataHandler handler = new DataHandler(new ByteArrayDataSource(body.getBytes(), "text/html"));
			message.setSender(new InternetAddress(GoogleAuthManager.getInstance().getEmail()));
			message.setSubject(subject);
			message.setDataHandler(handler);
			
			// A comma means several recipients.
			if (recipient.indexOf(',') > 0) {
				message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipient));
			}
			else {
				message.setRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
			}
			// Updates the message headers from its content before sending; the recipient list for
			// sendMessage is then read back from the message.
			message.saveChanges();
			transport.sendMessage(message, message.getAllRecipients());
		} catch (Exception e) {
			IdidHelper.logException(TAG, e);
			Log.e(TAG, "Unable to send message via SMTP.");
		} finally {
			if (transport != null && transport.isConnected()) {
				try {
					transport.close();
				} catch (MessagingException e) {
					Log.e(TAG, "Unable to close SMTP transport.", e);
				}
			}
		}
	}
	
	/**
	 * Used to hold the HTML of the outgoing GMail message.
	 */
	public class ByteArrayDataSource implements DataSource {
	    /**
	     * Keeps the caller's array as given, without copying it.
	     */
	    private byte[] data;
	    private String contentType;

	    public ByteArrayDataSource(byte[] data, String contentType) {
	        this.data = data;
	        this.contentType = contentType;
	    }

	    /**
	     * A null content type is reported as generic binary data.
	     */
	    public String getContentType() {
	        if (contentType == null) {
	            return "application/octet-stream";
	        } else {
	            return contentType;
	        }
	    }

	    /**
	     * Returns a fresh stream on each call, so the mail code can read the body more than once.
	     */
	    public InputStream getInputStream() {
	        return new ByteArrayInputStream(data);
	    }

	    public String getName() {
	        return "ByteArrayDataSource";
	    }

	    /**
	     * The source is read-only; writing through it always fails.
	     */
	    public OutputStream getOutputStream() throws IOException {
	        throw new IOException("Not Supported");
	    }
	}
}
