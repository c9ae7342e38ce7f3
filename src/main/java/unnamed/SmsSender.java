/*
 * Sends a text message through the default SmsManager, skipping a send that repeats the last sent
 * number and text within one second.
 */
package unnamed;

import android.telephony.SmsManager;

public class SmsSender {

	private static final String	TAG				= SmsSender.class.getSimpleName();
	private static SmsSender	instance		= null;

	private String				lastNumber		= "";
	private String				lastMessage		= "";
	private long				lastSentTime	= 0;

	public static SmsSender getInstance() {
		if (instance == null) {
			instance = new SmsSender();
		}

		return instance;
	}

	/**
	 * Example: a send at 5000 ms blocks the same number and text at 5600 ms, but not at 6200 ms;
	 * text matches ignoring case.
	 */
	public void sendSms(String number, String text) {
		boolean isDuplicate = this.lastNumber.equals(number)
				&& this.lastMessage.equalsIgnoreCase(text)
				&& System.currentTimeMillis() - this.lastSentTime < 1000;
		
		if (!isDuplicate) {
			try {
				SmsManager.getDefault().sendTextMessage(number, null, text, null, null);
				
				// State changes only after a send that didn't throw, so a failed send doesn't
				// block an immediate retry.
				this.lastSentTime = System.currentTimeMillis();
				this.lastNumber = number;
				this.lastMessage = text;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

}
