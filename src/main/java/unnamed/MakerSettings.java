/*
 * Keeps the set of enabled home-automation interfaces in preferences and runs a list of
 * automations in order. A run first reads the light sensor. It then refreshes thermostats on a
 * background thread and, back on the main thread, checks whether any friend is near the place
 * named by tag. Entries are dispatched one at a time, each next one starting only from the
 * previous one's callback, to the Nest, Insteon, WeMo or Wink controller by name, or skipped.
 * Results of entries marked secure are gathered into a log that is finally spoken and emailed.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.norbetix.idid.Automation;
import com.norbetix.idid.Automations;
import com.norbetix.idid.FriendInfo;
import com.norbetix.idid.LightSensorReader;
import com.norbetix.idid.R;
import com.norbetix.idid.WeMoManager;
import com.norbetix.idid.iDidApplication;

import java.util.HashSet;
import java.util.Set;

public class MakerSettings {
	protected static final String TAG = MakerSettings.class.getSimpleName();
	private static MakerSettings instance = null;
	
	public static MakerSettings getInstance() {
		if (instance == null) {
			instance = new MakerSettings();
		}
		return instance;
	}

	public void addInterface(final String targetInterface) {
		Set<String> interfaceSet = PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance()).getStringSet(
			"keyAutomationInterfaces", 
			null
		);
		
		if (interfaceSet == null) {
			interfaceSet = new HashSet<String>();
		} else {
			// the set returned by the preferences must not be modified in place
			interfaceSet = new HashSet<String>(interfaceSet);
		}
		if (!interfaceSet.contains(targetInterface)) {
			interfaceSet.add(targetInterface);
		}
		
		SharedPreferences.Editor editPrefs = PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance()).edit();
		editPrefs.putStringSet("keyAutomationInterfaces", interfaceSet);
		editPrefs.commit();
		
		// Devices are cleared after every call, even when the interface was already present.
		DeviceRegistry.getInstance().clearDevices();
	}
	
	public void removeInterface(final String targetInterface) {
		Set<String> interfaceSet = PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance()).getStringSet(
			"keyAutomationInterfaces", 
			null
		);
		
		if (interfaceSet != null) {
			// the set returned by the preferences must not be modified in place
			interfaceSet = new HashSet<String>(interfaceSet);
			if (interfaceSet.contains(targetInterface)) {
				interfaceSet.remove(targetInterface);			
			}
		}		
		
		SharedPreferences.Editor editPrefs = PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance()).edit();
		// When no set was stored, null is written, which removes the key.
		editPrefs.putStringSet("keyAutomationInterfaces", interfaceSet);
		editPrefs.commit();
				
		DeviceRegistry.getInstance().clearDevices();		
	}
	
	public boolean hasInterface(final String targetInterface) {
		Set<String> interfaceSet = PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance()).getStringSet(
			"keyAutomationInterfaces", 
			null
		);
		
		if (interfaceSet != null) {
			return interfaceSet.contains(targetInterface);
		}
		return false;
	}
	
	public void runAutomations(final Automations automations, final String tag) {
		// A missing or empty list returns before the light sensor is read.
		if (automations == null || automations.automations == null || automations.automations.isEmpty()) {
			return;
		}
		
		LightSensorReader.getInstance().startReading(new BooleanCallback() {
			@Override
			public void onResult(Boolean darkAndEmpty) {
				// darkAndEmpty may be null; dispatchAutomation treats null as not blocking any
				// entry.
				runWithPresence(automations, darkAndEmpty, tag);
			}
		});
	}
	
	/**
	 * Each run carries its own list and log, so a later run does not disturb an earlier one.
	 */
	private void runWithPresence(final Automations automations, final Boolean darkAndEmpty, final String tag) {
		final StringBuilder runLog = new StringBuilder();
		
		AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return refreshThermostats(params);
			}

			protected Void refreshThermostats(Void... params) {
				NestAutomationManager.getInstance().fetchThermostats();				
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				checkPresence(result);
			}
			
			protected void checkPresence(Void result) {
				super.onPostExecute(result);	
				
				Venue place = PlaceDatabase.getInstance().getPlaceByKey(tag);
				boolean nobodyAtPlace = true;
				// The place counts as empty unless some friend is within range.
				if (place == null || FriendLookup.getInstance().getFriends() == null) {
					// no friends and/or no place matched, pretend they aren't there
					nobodyAtPlace = true;
				} else {
					for (FriendInfo friend : FriendLookup.getInstance().getFriends().values()) {
						// A friend closer than 300 by distanceTo marks the place occupied and ends
						// the scan; a friend at 250 counts, one at 300 does not.
						if (friend.getLocation().distanceTo(place.location) < 300) {
							nobodyAtPlace = false;
							break;
						}
					}
				}
				
				// Starts the chain at index 0 with a fresh log owned by this run.
				runAutomation(automations, runLog, 0, darkAndEmpty, nobodyAtPlace);
			}
		};
		
		asyncTask.execute();
	}
	
	private void runAutomation(Automations automations, StringBuilder messageLog, int index, Boolean darkAndEmpty, boolean nobodyAtPlace) {
		// Recursion steps through the entries by index. For three entries, indexes 0, 1 and 2
		// dispatch and index 3 sends the log.
		if (index < automations.automations.size()) {
			dispatchAutomation(automations, messageLog, automations.automations.get(index), index, darkAndEmpty, nobodyAtPlace);
		} else {
			sendEmailLog(messageLog);
		}
	}
	
	private void dispatchAutomation(final Automations automations, final StringBuilder messageLog, final Automation automation, final int index, final Boolean darkAndEmpty, final boolean nobodyAtPlace) {
		// A null light reading never skips an entry; only a reading known to be not dark skips
		// dark-only entries. name must be non-null from here on.
		if ((darkAndEmpty != null && automation.whereIAm && !darkAndEmpty) || (automation.whereTheyAre && !nobodyAtPlace)) {
			continueWith(automations, messageLog, automation, index, darkAndEmpty, nobodyAtPlace);
		} else if (automation.name.equals("maker_nest") && automation.type.equals("type_thermostat") && automation.thermostat != null) {
			NestAutomationManager.getInstance().applyAutomation(automation, new AutomationSettings() {
				@Override
				public void accept(String result) {
					// Only non-empty results from entries flagged secure (the notify switch) reach the log, each
					// ending with CRLF.
					if (result != null && !result.isEmpty() && automation.secure) {
						messageLog.append(result);
						messageLog.append("\r\n");
					}
					
					continueWith(automations, messageLog, automation, index, darkAndEmpty, nobodyAtPlace);
				}
			});
		} else if (automation.name.equals("maker_insteon")) {
			InsteonController.getInstance().runAutomation(automation, new AutomationSettings() {
				@Override
				public void accept(String result) {					
					if (result != null && !result.isEmpty() && automation.secure) {
						messageLog.append(result);
						messageLog.append("\r\n");
					}
					
					continueWith(automations, messageLog, automation, index, darkAndEmpty, nobodyAtPlace);
				}
			});
		} else if ((automation.maker != null) && (automation.name.equals("maker_wemo"))) {
			WeMoManager.getInstance().executeAutomation(automation, new AutomationSettings() {
				@Override
				public void accept(String result) {					
					if (result != null && !result.isEmpty() && automation.secure) {
						messageLog.append(result);
						messageLog.append("\r\n");
					}
					
					continueWith(automations, messageLog, automation, index, darkAndEmpty, nobodyAtPlace);
				}
			});
		} else if (automation.name.equals("maker_wink")) {
			WinkController.getInstance().runAutomation(automation, new AutomationSettings() {
				@Override
				public void accept(String result) {					
					if (result != null && !result.isEmpty() && automation.secure) {
						messageLog.append(result);
						messageLog.append("\r\n");
					}
					
					continueWith(automations, messageLog, automation, index, darkAndEmpty, nobodyAtPlace);
				}
			});
		} else {
			// Unknown names are skipped, but the chain goes on so the log is still sent.
			continueWith(automations, messageLog, automation, index, darkAndEmpty, nobodyAtPlace);
		}
	}
	
	private void continueWith(final Automations automations, final StringBuilder messageLog, final Automation automation, final int index, final Boolean darkAndEmpty, final boolean nobodyAtPlace) {
		// Advances to the next index, carrying this run's log and presence flags forward.
		runAutomation(automations, messageLog, index + 1, darkAndEmpty, nobodyAtPlace);
	}
	
	private void sendEmailLog(StringBuilder messageLog) {
		String fullLog = messageLog.toString();
		// An empty log means nothing is spoken or emailed.
		if (!fullLog.isEmpty()) {			
			if (iDidApplication.getInstance().getNotificationSettings().soundVerbose) { //send switch events in spoken format					
				// Speaks the log unless it contains both '{' and '}', so text holding JSON-like
				// content is not read aloud.
				if (!fullLog.contains("{") || !fullLog.contains("}")) {								
					SpeechAlerter.getInstance().playSound(fullLog); 
				}				
			}
			// CRLF line ends become HTML breaks for the email body.
			fullLog = fullLog.replaceAll("\r\n", "<br>");
			EmailNotifier.getInstance().send(
				iDidApplication.getInstance().getString(R.string.textiDidAppEmailSubject), 
				fullLog
			);
		}
	}
}
