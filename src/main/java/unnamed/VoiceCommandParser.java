package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import com.norbetix.idid.NestThermostat;
import com.norbetix.idid.R;
import com.norbetix.idid.iDidApplication;
import com.norbetix.idid.iDidDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Processes a command recognized from speech.
 */
public class VoiceCommandParser {

	/**
	 * A shared tag for logging.
	 */
	private static final String TAG = VoiceCommandParser.class.getSimpleName();
	
	/**
	 * A singleton instance of the parser.
	 */
	private static VoiceCommandParser instance = null;
	
	/**
	 * A list of words indicating commands are or may be directed at a home.
	 */
	private List<String> myCommands = new ArrayList<String>();
	
	/**
	 * A list of words indicating commands that should build a report.
	 */
	private List<String> reportCommands = new ArrayList<String>();
	
	/**
	 * Set when a possessive prefix was stripped from a command.
	 */
	private boolean commandHandled = false;
	
	/**
	 * Creates a command parser.
	 */
	public VoiceCommandParser() {
		// Command words come from string resources, so matching follows the app's language.
		myCommands.add(iDidApplication.getInstance().getString(R.string.commandMy));
		
		reportCommands.add(iDidApplication.getInstance().getString(R.string.commandReport));
	}
	
	/**
	 * Obtains the sole voice command parser instance.
	 * 
	 * @return The sole voice command parser instance.
	 */
	protected static VoiceCommandParser getInstance() {
		if (instance == null) {
			instance = new VoiceCommandParser();
		}
		return instance;
	}
	
	/**
	 * Parses a recognized command.
	 * 
	 * @param context The current device context.
	 * @param callback The callback to be notified of processing steps or completion.
	 * @param requesterId The identifier of the requester; not used.
	 * @param command The command to be parsed.
	 * @param isFirstInCollection Passed through to the callback with the response.
	 */
	protected void parseCommand(Context context, VoiceResponder callback, String requesterId, String command, boolean isFirstInCollection) {
		// Null, empty, or exactly a report word after trimming builds a report; the match is
		// whole-string and case-sensitive.
		if (command == null || command.isEmpty() || reportCommands.contains(command.trim())) {
			sendReport(context, callback, isFirstInCollection);
		} else {
			// replaceAll treats the resource words as regular expressions. The first two words are
			// removed only as whole words followed by a space;
			// the articles need a space on each side, so one at the very start stays.
			String workingCommand = command.replaceAll("\\b".concat(iDidApplication.getInstance().getString(R.string.commandTo)).concat(" "), " ").replaceAll("\\b".concat(iDidApplication.getInstance().getString(R.string.commandFor)).concat(" "), " ");
			workingCommand = workingCommand.replaceAll(" ".concat(iDidApplication.getInstance().getString(R.string.commandA)).concat(" "), " ").replaceAll(" ".concat(iDidApplication.getInstance().getString(R.string.commandThe)).concat(" "), " ").replaceAll(" ".concat(iDidApplication.getInstance().getString(R.string.commandThat)).concat(" "), " ").trim();
			for (String testCommand : myCommands) {
				// commandHandled is never reset here, so it stays true for later calls on the
				// shared instance.
				if (workingCommand.startsWith(testCommand.concat(" "))) {
					workingCommand = workingCommand.replaceFirst(testCommand.concat(" "), "");
					commandHandled = true;
				}
			}
			boolean navigationCommand = false;
			// Only commands starting with the place word count as navigation; anything else gets
			// the cannot-navigate response.
			if (workingCommand.startsWith(iDidApplication.getInstance().getString(R.string.commandPlace).concat(" "))) {
				workingCommand = workingCommand.replaceFirst(iDidApplication.getInstance().getString(R.string.commandPlace).concat(" "), "");
				navigationCommand = true;
			}
			workingCommand = workingCommand.trim();
			
			if (navigationCommand) {
				navigateToPlace(context, callback, workingCommand, isFirstInCollection);
			} else {
				callback.respondError(isFirstInCollection, iDidApplication.getInstance().getString(R.string.sayCannotNavigate));
			}
		}
	}
	
	/**
	 * Produces and sends a device report by email and speech.
	 * 
	 * @param context The current device context.
	 * @param callback A callback with the completed report response text.
	 * @param isFirstInCollection Passed through to the callback with the response.
	 */
	private void sendReport(final Context context, final VoiceResponder callback, final boolean isFirstInCollection) {
		(new AsyncTask<Void, Integer, List<iDidDevice>>() {
			
			@Override
			protected List<iDidDevice> doInBackground(Void... params) {
				return loadDevices(params);
			}
			
			@Override
			protected void onPostExecute(List<iDidDevice> devices) {
				onDevicesLoaded(devices);
			}
			
			protected List<iDidDevice> loadDevices(Void... params) {
				// Devices are refreshed off the main thread; the report is built and sent in
				// onPostExecute.
				return DeviceRegistry.getInstance().refreshDevices();
			}
			
			protected void onDevicesLoaded(List<iDidDevice> devices) {
				super.onPostExecute(devices);
				String report = buildReport(devices);
				// A null or empty device list gives an empty report, so the caller gets an error
				// and no email is sent.
				if ((report == null) || (report.isEmpty())) {
					callback.respondError(isFirstInCollection, iDidApplication.getInstance().getString(R.string.sayUnableToProduceReport));
				} else {
					// The email body gets HTML line breaks; the spoken response keeps the plain
					// "\r\n" text.
					EmailNotifier.getInstance().send(iDidApplication.getInstance().getString(R.string.textHomeReport), IdidHelper.formatHtmlNewlines(report));
					callback.respond(isFirstInCollection, report);
				}
			}
		}).execute();
	}

	/**
	 * Handles a request to navigate to a place: VoiceNavigator gives the directions and answers.
	 * 
	 * @param context The current device context.
	 * @param callback A callback for the response.
	 * @param addressOrPlaceName The desired address or place name to navigate to.
	 * @param isFirstInCollection Passed through to the callback with the response.
	 */
	private void navigateToPlace(Context context, VoiceResponder callback, String addressOrPlaceName, boolean isFirstInCollection) {
		VoiceNavigator.getInstance().navigate(context, callback, iDidApplication.getInstance().getString(R.string.commandDirections), addressOrPlaceName, isFirstInCollection);
	}
	
	/**
	 * Builds a report showing current status of home devices.
	 * 
	 * @param devices The devices used to build the report.
	 * 
	 * @return A string-formatted report.
	 */
	private String buildReport(List<iDidDevice> devices) {
		StringBuilder report = new StringBuilder();
		if (devices != null && !devices.isEmpty()) {
    		report.append(iDidApplication.getInstance().getString(R.string.sayHomeReportFor));
    		report.append(IdidHelper.formatDateLong(System.currentTimeMillis()));
    		report.append(iDidApplication.getInstance().getString(R.string.sayPeriod));
    		report.append("\r\n");
        	for (iDidDevice dev: devices) {
				// Nest thermostats get their own description.
				if (dev.device != null && dev.type.equals("type_thermostat") && dev.maker.equals("maker_nest")) {
					report.append(NestAutomationManager.describeThermostat((NestThermostat)dev.device));
				} else {
	        		report.append(dev.name).append(": ").append(dev.state).append(iDidApplication.getInstance().getString(R.string.sayPeriod)).append("\r\n");
				}
        	}
		}
		return report.toString();
	}
	
}
