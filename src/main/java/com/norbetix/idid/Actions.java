/*
 * Groups the contact, message and reminder fields with nested Settings and Automations objects.
 * The constructor creates both nested objects so callers can assign into their fields directly.
 * Serialization errors are printed and turn into a null result. describe joins the non-empty
 * actions into one comma-separated phrase built from string resources, while toString gives a
 * multi-line dump that includes null fields.
 */
package com.norbetix.idid;

import java.util.Collection;
import java.util.regex.Matcher;

import unnamed.IdidHelper;
import com.google.gson.Gson;

/**
 * Actions run for a place or an alert, converted to and from JSON with Gson.
 */
public class Actions {

	public String notes;
	public String text;
	public String textNumber;
	public String callNumber;
	public String emailText;
	public Collection<String> emails;
	public Settings settings;
	public Automations automations;
	public String launchAppPackage;
	
	public Actions() {
		settings = new Settings();
		automations = new Automations();
		launchAppPackage = null;
	}

	public String toJson() {
		String json = null;

		try {
			Gson json_mapper = new Gson();
			json = json_mapper.toJson(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return json;
	}

	public static Actions fromJson(String json) {
		Actions actions = null;

		try {
			Gson json_mapper = new Gson();
			// Gson calls the no-argument constructor, so settings and automations stay non-null
			// when the JSON omits them. Malformed input is caught and yields null.
			actions = json_mapper.fromJson(json, Actions.class);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return actions;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();

		// first line
		text.append("Action:\r\n");

		// call
		text.append("  Call Number: ").append(this.callNumber).append("\r\n");

		// text
		text.append("  Text Number: ").append(this.textNumber).append(", ")
				.append("Text: ").append(this.text).append("\r\n");

		// email
		text.append("  Email emails: ")
				.append(IdidHelper.joinCommaList(this.emails, true)).append(", ")
				.append("Text: ").append(this.emailText).append("\r\n");

		// notes
		text.append("  Notes: ").append(this.notes).append("\r\n");

		return text.toString();
	}
	
	public String describe() {
		StringBuilder text = new StringBuilder();

		// Parts come in a fixed order (call, text, reminder, email), and each adds ", " only when
		// something precedes it. For example, a call number plus notes gives the call phrase, ",
		// ", then the reminder phrase.
		if (this.callNumber != null && this.callNumber.isEmpty() == false) {
			text.append(iDidApplication.getInstance().getString(R.string.sayCall).replaceFirst("nnn", IdidHelper.formatPhoneNumber(this.callNumber)));
		}

		if (this.textNumber != null && this.textNumber.isEmpty() == false) {
			if(text.length() > 0) {
				text.append(", ");
			}
			// The nnn and ttt placeholders are replaced in order. quoteReplacement keeps any $ or
			// \ in the message literal inside replaceFirst, and a null message becomes empty.
			text.append(iDidApplication.getInstance().getString(R.string.sayText).replaceFirst("nnn", IdidHelper.formatPhoneNumber(this.textNumber)).replaceFirst("ttt", Matcher.quoteReplacement(this.text == null ? "" : this.text)));
		}

		if(this.notes != null && this.notes.isEmpty() == false) {
			if(text.length() > 0) {
				text.append(", ");
			}
			text.append(iDidApplication.getInstance().getString(R.string.sayReminder).replaceFirst("nnn", Matcher.quoteReplacement(this.notes)));
		}

		// Recipients are not listed; the fixed email phrase is added only when the collection is
		// non-empty.
		if(this.emails != null && this.emails.isEmpty() == false) {
			if(text.length() > 0) {
				text.append(", ");
			}
			text.append(iDidApplication.getInstance().getString(R.string.sayEmail));
		}
		
		return text.toString();
	}
	
}
