package unnamed;

import android.content.Context;

import com.norbetix.idid.NoteCommandExecutor;
import com.norbetix.idid.R;
import com.norbetix.idid.iDidApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Routes a typed, spoken or voice-assistant command by its leading verb: where-is requests to
 * FriendLocator, navigation and traffic to VoiceNavigator, home reports and "my ..." requests to
 * VoiceCommandParser, and notes, reminders, texts and device commands to NoteCommandExecutor. The
 * answer comes later through the responder.
 */
public class LocationCommandHelper {
	private static final String TAG = LocationCommandHelper.class.getSimpleName();
	private static LocationCommandHelper instance = null;

	/**
	 * The verbs handed to NoteCommandExecutor, which also strips them from names and subjects.
	 */
	public List<String> commandWords = new ArrayList<String>();

	private List<String> locateWords = new ArrayList<String>();
	private List<String> navigateWords = new ArrayList<String>();
	private List<String> reportWords = new ArrayList<String>();

	LocationCommandHelper() {
		// Command words come from string resources, so matching follows the app's language.
		locateWords.add(iDidApplication.getInstance().getString(R.string.commandLocate));
		locateWords.add(iDidApplication.getInstance().getString(R.string.commandFind));
		locateWords.add(iDidApplication.getInstance().getString(R.string.commandWhereIs));

		navigateWords.add(iDidApplication.getInstance().getString(R.string.commandNavigate));
		navigateWords.add(iDidApplication.getInstance().getString(R.string.commandDirections));
		navigateWords.add(iDidApplication.getInstance().getString(R.string.commandDrive));
		navigateWords.add(iDidApplication.getInstance().getString(R.string.commandGo));
		navigateWords.add(iDidApplication.getInstance().getString(R.string.commandTraffic));

		reportWords.add(iDidApplication.getInstance().getString(R.string.commandReport));
		reportWords.add(iDidApplication.getInstance().getString(R.string.commandMy));

		commandWords.add(iDidApplication.getInstance().getString(R.string.commandRemind));
		commandWords.add(iDidApplication.getInstance().getString(R.string.commandTell));
		commandWords.add(iDidApplication.getInstance().getString(R.string.commandAsk));
		commandWords.add(iDidApplication.getInstance().getString(R.string.commandNote));
		commandWords.add(iDidApplication.getInstance().getString(R.string.commandNotify));
		commandWords.add(iDidApplication.getInstance().getString(R.string.commandAlert));
		commandWords.add(iDidApplication.getInstance().getString(R.string.commandText));
		commandWords.add(iDidApplication.getInstance().getString(R.string.commandSet));
		commandWords.add(iDidApplication.getInstance().getString(R.string.commandHeat));
		commandWords.add(iDidApplication.getInstance().getString(R.string.commandCool));
		commandWords.add(iDidApplication.getInstance().getString(R.string.commandKeep));
		commandWords.add(iDidApplication.getInstance().getString(R.string.commandTurn));
		commandWords.add(iDidApplication.getInstance().getString(R.string.commandOpen));
		commandWords.add(iDidApplication.getInstance().getString(R.string.commandClose));
		commandWords.add(iDidApplication.getInstance().getString(R.string.commandDim));
		commandWords.add(iDidApplication.getInstance().getString(R.string.commandBrighten));
		commandWords.add(iDidApplication.getInstance().getString(R.string.commandStart));
		commandWords.add(iDidApplication.getInstance().getString(R.string.commandStop));
		commandWords.add(iDidApplication.getInstance().getString(R.string.commandLock));
		commandWords.add(iDidApplication.getInstance().getString(R.string.commandUnlock));
		commandWords.add(iDidApplication.getInstance().getString(R.string.commandCheck));
	}

	public static LocationCommandHelper getInstance() {
		if (instance == null) {
			instance = new LocationCommandHelper();
		}
		return instance;
	}

	/**
	 * Hands the command to the handler its leading verb names. The flag is passed on to the
	 * handler and comes back with its answer. Returns false when the command is empty or starts
	 * with no known verb; both are answered as not processed.
	 */
	public boolean handleCommand(Context context, VoiceResponder callback, String command, boolean fromSpeech) {
		if (command == null) {
			return false;
		}
		String text = command.toLowerCase(Locale.getDefault()).trim();

		String verb = leadingWord(locateWords, text);
		if (verb != null) {
			FriendLocator.getInstance().handle(context, callback, text, afterWord(verb, text), fromSpeech);
			return true;
		}
		verb = leadingWord(navigateWords, text);
		if (verb != null) {
			VoiceNavigator.getInstance().navigate(context, callback, verb, afterWord(verb, text), fromSpeech);
			return true;
		}
		if (leadingWord(reportWords, text) != null) {
			VoiceCommandParser.getInstance().parseCommand(context, callback, callback.getCommandSource(), text, fromSpeech);
			return true;
		}
		verb = leadingWord(commandWords, text);
		if (verb != null) {
			NoteCommandExecutor.getInstance().handleSpokenCommand(context, callback, verb, text, fromSpeech);
			return true;
		}
		callback.respondError(fromSpeech, iDidApplication.getInstance().getString(R.string.sayCommandNotProcessed));
		return false;
	}

	/**
	 * The word (or words) of the list that the text starts with, or null.
	 */
	private static String leadingWord(List<String> words, String text) {
		for (String word : words) {
			if (text.equals(word) || text.startsWith(word + " ")) {
				return word;
			}
		}
		return null;
	}

	private static String afterWord(String word, String text) {
		return text.substring(word.length()).trim();
	}
}
