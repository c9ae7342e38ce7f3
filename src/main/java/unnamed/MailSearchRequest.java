package unnamed;

/**
 * A mailbox search that GmailSender.fetchMail runs: messages from a sender (a part of the
 * address, e.g. a domain) with a subject, received between two times (epoch milliseconds). Each
 * match is handed to the callback, then null once the search is over or has failed.
 */
public class MailSearchRequest {
	public String from = null;
	public String subject = null;
	public long startTime = 0;
	public long endTime = 0;
	/** The folder to search; null searches all mail. */
	public String folder = null;
	public PlaceResultListener callback = null;
}
