/*
 * Answers expense questions by totalling the expense amounts on calendar events for one day. It
 * also listens for place-entered broadcasts and attaches a charge amount, parsed from mail, to a
 * recent event. Construction stores the object as the static instance and registers it for two
 * place actions on the service; release unregisters it and clears the instance. reportsEnabled
 * gates mail lookups and adds a reports-off sentence to every description. queryExpenses hands
 * each found message to a ChargeCollector, which parses bodies with ChargeParser and reports one
 * combined charge to the listener when it is called with a null message.
 */
package com.norbetix.idid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CalendarEvent2;
import unnamed.CalendarEvents;
import unnamed.CalendarManager;
import unnamed.CurrencySymbols;
import unnamed.EventFilter;
import unnamed.EventMarker;
import unnamed.GmailSender;
import unnamed.IdidHelper;
import unnamed.LabelledText;
import unnamed.MailSearchRequest;
import unnamed.MailMessage;
import unnamed.PlaceResultListener;
import unnamed.ResultListener;

public class ExpenseManager extends BroadcastReceiver {

	/**
	 * Used only as the Context for registering and unregistering this receiver.
	 */
	private iDidService service = null;
	/**
	 * Starts false. While false, queryExpenses answers its listener with null without searching,
	 * and both describe methods end with the reports-off sentence.
	 */
	private boolean reportsEnabled = false;
	/**
	 * Makes register and unregister happen at most once per registration; Android throws
	 * IllegalArgumentException when unregistering a receiver that is not registered.
	 */
	private boolean receiverRegistered = false;

	/**
	 * Set by the constructor and cleared by release, so getInstance returns null before
	 * construction and after release.
	 */
	private static ExpenseManager instance = null;

	final protected static String logTag = ExpenseManager.class.getSimpleName();

	protected ExpenseManager(iDidService service) {
		this.service = service;
		instance = this;
		registerReceiver();
	}

	public static ExpenseManager getInstance() {
		return instance;
	}

	protected void release() {
		unregisterReceiver();
		instance = null;
	}

	protected void enableReports() {
		reportsEnabled = true;
	}

	protected void disableReports() {
		reportsEnabled = false;
	}

	/**
	 * Summarize all expenses incurred on the date provided
	 */
	public String describeExpenses(JSONObject data) throws JSONException {
		StringBuilder resultText = new StringBuilder();

		if (data.has("date")) {
			try {
				// Parses in the default locale and time zone, giving local midnight of that day;
				// text that cannot be parsed throws ParseException, handled below.
				SimpleDateFormat utterance = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				long day = utterance.parse(data.getString("date")).getTime();
				// A date in the future falls back by one day
				if (day > System.currentTimeMillis()) {
					// Any future date moves back only one day, so tomorrow's date queries today
					// while later dates still query a future day.
					day -= 24 * 60 * 60 * 1000;
				}

				Calendar start = Calendar.getInstance();
				start.setTimeInMillis(day);
				Calendar end = Calendar.getInstance();
				// The window is a fixed 86,400,000 ms starting at that midnight.
				end.setTimeInMillis(day + 24 * 60 * 60 * 1000);

				// Taken from the first event with a positive charge; labels of later events are
				// not consulted, so all amounts are shown under this one sign.
				String currencySign = null;
				float totalCharges = 0f;

				List<CalendarEvent2> events = CalendarEvents.getEvents(start, end, EventFilter.hover(), true);
				if (events != null && !events.isEmpty()) {
					for (CalendarEvent2 event : events) {
						float charge = event.getExpenseAmount();
						// The introductory sentence is appended once, when the first positive
						// charge is met.
						if (charge > 0 && currencySign == null) {
							currencySign = event.getExpenseLabel();
							resultText.append(iDidApplication.getInstance().getString(R.string.sayExpensesIncurred));
						}
						totalCharges += charge;
						if (charge > 0) {
							// Fills "nnn" with sign, space and amount in "#.##", e.g. 12.5 gives
							// "12.5" and 3.456 gives "3.46", and fills "ppp" with the event's
							// display title; each charged event adds one such sentence.
							resultText.append(iDidApplication.getInstance().getString(R.string.sayExpenseAtPlace).replace("nnn", currencySign.concat(" ").concat(new DecimalFormat("#.##").format(charge))).replace("ppp", event.getDisplayTitle(iDidApplication.getInstance())));
						}
					}
				}

				if (totalCharges > 0) {
					// Only the first "ddd" receives the date, exactly as given in the request.
					resultText.append(iDidApplication.getInstance().getString(R.string.sayTotalExpenses).replaceFirst("ddd", data.getString("date")).replace("nnn", currencySign.concat(" ").concat(new DecimalFormat("#.##").format(totalCharges))));
				} else {
					// Reached both when no events were found and when the amounts summed to zero
					// or less.
					resultText.append(iDidApplication.getInstance().getString(R.string.sayUnableToFindExpenses).replaceFirst("sss", data.getString("date")));
				}

			} catch (ParseException e) {
				IdidHelper.logException(logTag, e);
				resultText.append(iDidApplication.getInstance().getString(R.string.sayUnableToParseDate));
			}
		} else {
			resultText.append(iDidApplication.getInstance().getString(R.string.sayUnableToParseDate));
		}

		// Appended whatever came before, including the missing-date and parse-failure answers.
		if (!reportsEnabled) {
			resultText.append(iDidApplication.getInstance().getString(R.string.sayExpenseReportsAreOff));
		}

		return resultText.toString();
	}

	/**
	 * Summarize total expenses as a single figure 
	 */
	public String describeTotalExpenses(JSONObject data) throws JSONException {
		// Uses the same window and summation as describeExpenses but gives only the total. With no
		// "date" in data, the result is empty when reports are on, or just the reports-off
		// sentence when off.
		StringBuilder resultText = new StringBuilder();

		if (data.has("date")) {
			try {
				SimpleDateFormat utterance = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				long day = utterance.parse(data.getString("date")).getTime();
				// A date in the future falls back by one day
				if (day > System.currentTimeMillis()) {
					day -= 24 * 60 * 60 * 1000;
				}

				Calendar start = Calendar.getInstance();
				start.setTimeInMillis(day);
				Calendar end = Calendar.getInstance();
				end.setTimeInMillis(day + 24 * 60 * 60 * 1000);

				String currencySign = null;
				float totalCharges = 0f;

				List<CalendarEvent2> events = CalendarEvents.getEvents(start, end, EventFilter.hover(), true);
				if (events != null && !events.isEmpty()) {
					for (CalendarEvent2 event : events) {
						float charge = event.getExpenseAmount();
						if (charge > 0 && currencySign == null) {
							currencySign = event.getExpenseLabel();
						}
						totalCharges += charge;
					}
				}

				if (totalCharges > 0) {
					resultText.append(iDidApplication.getInstance().getString(R.string.sayTotalExpenses).replaceFirst("ddd", data.getString("date")).replace("nnn", currencySign.concat(" ").concat(new DecimalFormat("#.##").format(totalCharges))));
				} else {
					resultText.append(iDidApplication.getInstance().getString(R.string.sayUnableToFindExpenses).replaceFirst("sss", data.getString("date")));
				}

			} catch (ParseException e) {
				IdidHelper.logException(logTag, e);
				resultText.append(iDidApplication.getInstance().getString(R.string.sayUnableToParseDate));
			}
		}

		if (!reportsEnabled) {
			resultText.append(iDidApplication.getInstance().getString(R.string.sayExpenseReportsAreOff));
		}

		return resultText.toString();
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// Only the entered-place action has a branch here, although the left-place action is also
		// registered.
		final String action = intent.getAction();

		if (action.equals("com.norbetix.idid.public.action.entered.place")) {

			// Runs the calendar query and mail lookup off the main thread.
			new AsyncTask<Void, Void, Void>() {
				protected Void lookupLastCharge(Void... params) {
					// Look for a charge mail around the latest event of the last two days and attach it to the event
					Calendar start = Calendar.getInstance();
					// Two days is 172,800,000 ms, which still fits in int arithmetic.
					start.setTimeInMillis(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000);

					List<CalendarEvent2> events = CalendarEvents.getEvents(start, Calendar.getInstance(), EventFilter.hover(), false);
					if (events != null && !events.isEmpty()) {
						// Only the first returned event is used. The search window is widened by 7
						// minutes before its start and 4 minutes after its end, so an event from
						// 10:00 to 10:30 searches 9:53 to 10:34.
						final CalendarEvent2 event = events.get(0);
						long start1 = event.getStartTime() - 7 * 60 * 1000;
						long end1 = event.getEndTime() + 4 * 60 * 1000;

						queryExpenses(start1, end1, new ResultListener() {
							@Override
							public void onResult(LabelledText expense) {
								if (expense != null && expense.detail != null) {
									// Skips an amount equal to the one already stored, so repeated
									// visits don't append the same expense line again. The marker
									// line is appended to the description, the description is
									// reparsed so the model picks it up, and the event is then
									// saved.
									if (event.getExpense() == null || !event.getExpense().equals(expense.detail)) {
										StringBuilder description = new StringBuilder(event.getDescription()).append(EventMarker.EXPENSE).append(" ").append(expense.detail).append("\r\n");
										event.parseDescription(description.toString());
										CalendarManager.getInstance().saveEventFromModel(event);
									}
								}
							}
						});
					}

					return null;
				}

				protected Void doInBackground(Void... params) {
					return lookupLastCharge(params);
				}
			}.execute();
		}
	}

	/**
	 * Asks for mail from one sender domain whose subject contains fixed text, inside the given
	 * time window. When reports are off, a non-null listener gets null right away on the calling
	 * thread and no search runs.
	 */
	public void queryExpenses(long start, long end, ResultListener listener) {
		MailSearchRequest request = new MailSearchRequest();
		request.from = "chase.com";
		request.startTime = start;
		request.endTime = end;
		request.subject = "single transaction";
		request.callback = new ChargeCollector(listener);
		if (reportsEnabled) {
			GmailSender.getInstance().fetchMail(request);
		} else if (listener != null) {
			listener.onResult(null);
		}
	}

	private void registerReceiver() {
		if (!receiverRegistered) {
			// Covers both the entered-place and left-place actions.
			IntentFilter filter = new IntentFilter("com.norbetix.idid.public.action.entered.place");
			filter.addAction("com.norbetix.idid.public.action.left.place");
			service.registerReceiver(this, filter);
			receiverRegistered = true;
		}
	}

	private void unregisterReceiver() {
		if (receiverRegistered) {
			service.unregisterReceiver(this);
			receiverRegistered = false;
		}
	}

	// Collector for potentially multiple charges
	class ChargeCollector implements PlaceResultListener {

		/**
		 * Receives the combined result; when null, nothing is reported.
		 */
		private ResultListener callback = null;

		public ChargeCollector(ResultListener listener) {
			callback = listener;
		}

		/**
		 * Charges gathered over successive onResult calls; a fresh collector is made for each
		 * request, so no state is shared between requests.
		 */
		List<LabelledText> charges = new ArrayList<LabelledText>();

		@Override
		public void onResult(MailMessage message) {
			if (message != null) {
				// A body that does not parse is skipped without notice.
				LabelledText parsed = new ChargeParser().parseCharge(message.body);
				if (parsed != null) {
					charges.add(parsed);
				}
			} else if (callback != null && charges != null && !charges.isEmpty()) {
				LabelledText totalCharges = new LabelledText();
				Double total = new Double(0);
				for (LabelledText charge : charges) {
					// Each label must parse as a plain double; ChargeParser drops thousands
					// separators from it.
					total += Double.valueOf(charge.label).doubleValue();
				}
				totalCharges.label = new DecimalFormat("#.##").format(total);
				// The currency symbol comes from the first charge only.
				totalCharges.value = charges.get(0).value;
				// Symbol and amount are joined with no space; with no symbol the amount stands
				// alone.
				totalCharges.detail = totalCharges.value != null ? totalCharges.value.concat(totalCharges.label) : totalCharges.label;
				callback.onResult(totalCharges);
			} else if (callback != null) {
				// Also reached when no charges were parsed, so the listener still hears back
				// exactly once with null.
				callback.onResult(null);
			}
		}
	}

	// Parser for currency charges
	class ChargeParser {
		LabelledText parseCharge(String html) {
			LabelledText result = null;
			if (html != null && !html.isEmpty()) {
				try {
					String[] parts;
					// parts[1] is the text after the first "charge of". Without that phrase,
					// indexing it throws and the catch below leaves the result null.
					parts = html.split("charge of");
					// Matches parenthesised text, optional spaces, then an amount with optional
					// comma thousands groups and an optional decimal part.
					Pattern charge = Pattern.compile("\\(.*\\)[ ]*\\d+(,\\d{3})*(\\.\\d+)?");

					Matcher chargeMatcher = charge.matcher(parts[1]);
					if (chargeMatcher.find()) {
						// Ex. (AUD) 50
						String piece = parts[1].substring(chargeMatcher.start(), chargeMatcher.end()).trim();
						Pattern symbol = Pattern.compile("\\(.*\\)");

						Matcher mat = symbol.matcher(piece);
						if (mat.find()) {
							// Ex. (AUD)
							String symbolText = piece.substring(mat.start(), mat.end()).trim();
							// The first three capital letters inside the parentheses are taken as
							// the currency code.
							Pattern iso = Pattern.compile("[A-Z]{3}");
							Matcher currency = iso.matcher(symbolText);
							if (currency.find()) {
								result = new LabelledText();
								// Ex. AUD
								String currIso = symbolText.substring(currency.start(), currency.end()).trim();
								// Called before reading the static symbol map.
								CurrencySymbols.getInstance();
								// Null for a code missing from the map; detail then holds the
								// amount alone.
								result.value = CurrencySymbols.currencySymbols.get(currIso);
								// The piece starts with '(', so indices in symbolText line up with piece.
								// For "(AUD) 50" the code ends at 4, the amount starts at 5 and
								// trims to "50".
								result.label = piece.substring(currency.end() + 1, piece.length()).trim().replace(",", "");
								result.detail = result.value != null ? result.value.concat(result.label) : result.label;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return result;
		}
	}
}
