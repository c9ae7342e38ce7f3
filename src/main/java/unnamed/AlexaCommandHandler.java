/*
 * Routes voice-assistant command JSON by its "command" field to helpers that build a spoken reply,
 * and sends each reply back through SharingManager under the request's question_id. The single
 * shared instance keeps at most one pending command. When a helper asks a follow-up question, the
 * original JSON is stored. A "clarification" arriving within 60 seconds then has its fields merged
 * into that stored JSON, which is dispatched again. Each reply carries a flag that is true only
 * for follow-up questions, and a JSON read failure is logged and the command dropped.
 */
package unnamed;

import com.norbetix.idid.Buzzer;
import com.norbetix.idid.ExpenseManager;
import com.norbetix.idid.NoteCommandExecutor;
import com.norbetix.idid.R;
import com.norbetix.idid.iDidApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class AlexaCommandHandler {
	private static final String TAG = AlexaCommandHandler.class.getSimpleName();
	/**
	 * Created on the first getInstance call and reused for every later command.
	 */
	private static AlexaCommandHandler instance = null;
	
	/**
	 * The command waiting for an answer to a follow-up question. Only the ask callbacks of
	 * place_note, event_note and get_place/get_directions set it, and handling any
	 * non-clarification command clears it.
	 */
	private JSONObject pendingJson = null;
	/**
	 * Time in milliseconds of the last non-clarification command; the 60-second clarification
	 * window is measured from it.
	 */
	private long lastCommandTime = 0;
	
	protected static AlexaCommandHandler getInstance() {
		if (instance == null) {
			instance = new AlexaCommandHandler();
		}
		return instance;
	}
	
	protected void handleCommand(final JSONObject json) {
		try {
			// Read first, so a request without question_id throws before any work and the whole
			// command is abandoned.
			final String questionId = json.getString("question_id");
			
			long currentTime = System.currentTimeMillis();
			// All three conditions must hold. For example, a question asked at t=0 and a
			// clarification at t=45000 merge, but one at t=61000 falls to the else branch, matches
			// no command and gets no reply.
			if ((pendingJson != null) && ((currentTime - lastCommandTime) < 60000L) && json.getString("command").equalsIgnoreCase("clarification")) { 
				JSONObject pendingJsonCopy = pendingJson;
				// Cleared before the rerun, so the rerun starts without a pending command and can
				// store a new one if it asks again.
				pendingJson = null;				
				// Copies every field except "command", so the stored command name survives while
				// question_id and other shared fields take the clarification's values, each read
				// as a string.
				for (int i = 0; i < json.names().length(); i++) {
					final String name = json.names().getString(i);
					if (!name.equals("command")) {
						pendingJsonCopy.put(name, json.getString(name));
					}
				}
				// Since pendingJson is now null, the rerun always takes the else branch and
				// dispatches the merged command normally.
				handleCommand(pendingJsonCopy);
			} else {
				lastCommandTime = currentTime;
				pendingJson = null;
				if (json.getString("command").equalsIgnoreCase("hello")) {
					// Greets by a first name derived from the account email when one is found,
					// otherwise with a generic greeting.
					String firstName = IdidHelper.getFirstNameFromEmail(SharingManager.getInstance().getEmail());
					if ((firstName != null) && (!firstName.isEmpty())) {
						SharingManager.getInstance().sendAnswer(json.getString("question_id"), iDidApplication.getInstance().getString(R.string.sayHi) + " " + firstName + iDidApplication.getInstance().getString(R.string.sayPeriod), false);
					} else {
						SharingManager.getInstance().sendAnswer(questionId, iDidApplication.getInstance().getString(R.string.sayHelloThere), false);
					}
				} else if (json.getString("command").equalsIgnoreCase("locate")) {
					// A "phone" key means the phone itself should be found: the buzzer starts and
					// an okay reply goes out at once.
					if (json.has("phone")) {
						Buzzer bzz = new Buzzer();					
						bzz.start();
						SharingManager.getInstance().sendAnswer(questionId, iDidApplication.getInstance().getString(R.string.textOkay), false);
					} else {
						// Otherwise the query text is the "locate" and "person" fields joined by a
						// space. This ask callback does not store pendingJson, so no clarification
						// can follow it.
						LocationCommandHelper.getInstance().handleCommand(iDidApplication.getInstance(), new VoiceResponder() {		
							@Override
							public void respond(boolean isError, String response) {
								SharingManager.getInstance().sendAnswer(questionId, response, false);								
							}
	
							@Override
							public void respondError(boolean isError, String response) {								
								SharingManager.getInstance().sendAnswer(questionId, response, false);
							}
							
							@Override
							public void ask(boolean isError, String response) {
								SharingManager.getInstance().sendAnswer(questionId, response, true);
							}

							@Override
							public String getCommandSource() {							
								return "0.command.source.alexa";
							}
						}, json.getString("locate") + " " + json.getString("person"), false);
					}
				} else if (json.getString("command").equalsIgnoreCase("place_note")) {
					NoteCommandExecutor.getInstance().processJsonReminder(new VoiceResponder() {										
						@Override
						public void respond(boolean isError, String response) {
							SharingManager.getInstance().sendAnswer(questionId, response, false);								
						}

						@Override
						public void respondError(boolean isError, String response) {								
							SharingManager.getInstance().sendAnswer(questionId, response, false);
						}
						
						@Override
						public void ask(boolean isError, String response) {
							// Storing the JSON here is what lets the next clarification be merged
							// into it.
							pendingJson = json;							
							SharingManager.getInstance().sendAnswer(questionId, response, true);
						}

						@Override
						public String getCommandSource() {							
							return "0.command.source.alexa";
						}
					}, json);
				} else if (json.getString("command").equalsIgnoreCase("event_note")) {
					NoteCommandExecutor.getInstance().processJsonEvent(new VoiceResponder() {
						@Override
						public void respond(boolean isError, String response) {
							SharingManager.getInstance().sendAnswer(questionId, response, false);								
						}

						@Override
						public void respondError(boolean isError, String response) {								
							SharingManager.getInstance().sendAnswer(questionId, response, false);
						}
						
						@Override
						public void ask(boolean isError, String response) {
							pendingJson = json;							
							SharingManager.getInstance().sendAnswer(questionId, response, true);
						}

						@Override
						public String getCommandSource() {							
							return "0.command.source.alexa";
						}
					}, json);
				} else if (json.getString("command").equalsIgnoreCase("report_expense_total")) {
					// Expense reports are answered at once with the text ExpenseManager builds
					// from the JSON.
					SharingManager.getInstance().sendAnswer(questionId, ExpenseManager.getInstance().describeTotalExpenses(json), false);
				} else if (json.getString("command").equalsIgnoreCase("report_expense")) {
					SharingManager.getInstance().sendAnswer(questionId, ExpenseManager.getInstance().describeExpenses(json), false);
				} else if (json.getString("command").equalsIgnoreCase("get_place") || json.getString("command").equalsIgnoreCase("get_directions")) {
					VoiceNavigator.getInstance().processCommand(new VoiceResponder() {
						@Override
						public void respond(boolean isError, String response) {
							SharingManager.getInstance().sendAnswer(questionId, response, false);								
						}

						@Override
						public void respondError(boolean isError, String response) {								
							SharingManager.getInstance().sendAnswer(questionId, response, false);
						}
						
						@Override
						public void ask(boolean isError, String response) {
							pendingJson = json;							
							SharingManager.getInstance().sendAnswer(questionId, response, true);
						}

						@Override
						public String getCommandSource() {							
							return "0.command.source.alexa";
						}
					}, json);
				}
			} 
		} catch (JSONException e) {															
			IdidHelper.logException(TAG, e);
		}
	}

}
