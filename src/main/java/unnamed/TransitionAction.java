/*
 * Holds one transition rule's name, trigger distance, repeat and active flags and its Actions. It
 * converts itself to and from JSON with Gson and prints a short summary of the call, text and
 * email actions.
 */
package unnamed;

import com.google.gson.Gson;

import com.norbetix.idid.Actions;

public class TransitionAction {
	public String	name;
	public String	description;
	public int		triggerDistance;

	/**
	 * Package-private and deprecated, yet Gson still reads and writes it; the migrator copies it
	 * into actions when actions is null.
	 */
	@Deprecated
	Actions			legacyActions	= new Actions();

	public Actions	actions			= new Actions();

	public boolean	repeating		= false;
	public boolean	active			= false;

	/**
	 * Returns null when Gson throws, after printing the stack trace.
	 */
	public String toJson() {
		String result = null;
		try {
			Gson mapper = new Gson();
			result = mapper.toJson(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	public static TransitionAction fromJson(String json) {
		TransitionAction result = null;
		try {
			Gson mapper = new Gson();
			result = mapper.fromJson(json, TransitionAction.class);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	@Override
	public String toString() {
		String result = "Transition Action:" + "\r\n" + callNumber() + "\r\n" + text() + "\r\n"
				+ emails() + "\r\n" + trigger() + "\r\n";

		return result;
	}

	private String callNumber() {
		String result = "  Call Number: " + this.actions.callNumber;
		return result;
	}

	private String text() {
		String result = "  Text Number: " + this.actions.textNumber + ", " + "Text: "
				+ this.actions.text;
		return result;
	}

	/**
	 * IdidHelper joins the recipients into one comma-separated string before formatting.
	 */
	private String emails() {
		String recipients = IdidHelper.joinCommaList(this.actions.emails, true);

		String result = "  Email emails: " + recipients + ", " + "Text: " + this.actions.emailText;
		return result;
	}

	private String trigger() {
		String result = "  Trigger Distance: " + this.triggerDistance;
		return result;
	}

}
