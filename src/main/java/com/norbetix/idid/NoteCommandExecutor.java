/*
 * Turns one spoken sentence or one pre-parsed JSON command into a stored reminder note, a place or
 * person alert, a drive or sleep action, a text message, or an immediate smart-home automation.
 * The three entry points (processJsonReminder, processJsonEvent, handleSpokenCommand) each call
 * reset and then fill a set of per-command fields. For speech, a small recursive-descent parser of
 * processCondition, processTime, processPlace and processTask fills those fields. resolvePlace
 * then finds a Venue, sometimes on a background task, and prepareAndSubmit hands over to
 * submitAction, which picks automation, navigation, texting or a note. Background callbacks read
 * these fields when they finish, so only one command is in flight at a time. Saves report back
 * through broadcasts that onReceive matches against the pending note or alert global id.
 */
package com.norbetix.idid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.StringTokenizer;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AddressLookup;
import unnamed.AlertActionsDatabase;
import unnamed.Authorizations;
import unnamed.AutomationSettings;
import unnamed.LocationCommandHelper;
import unnamed.VoiceResponder;
import unnamed.SharingManager;
import unnamed.DeviceRegistry;
import unnamed.DriveSettings;
import unnamed.VoiceNavigator;
import unnamed.FriendLookup;
import unnamed.InsteonController;
import unnamed.NestAutomationManager;
import unnamed.NoteDatabase;
import unnamed.Place;
import unnamed.Venue;
import unnamed.PlaceFinder;
import unnamed.PlaceDatabase;
import unnamed.SleepSettings;
import unnamed.SmsSender;
import unnamed.SharingManager2;
import unnamed.IdidHelper;
import unnamed.WinkController;

/**
 * A single instance registers itself as a broadcast receiver when constructed. Every field below
 * except the word lists belongs to the command being processed and is cleared by reset.
 */
public class NoteCommandExecutor extends BroadcastReceiver {

	/**
	 * Tag for Log.d output and for IdidHelper.logException.
	 */
	private static final String logTag = NoteCommandExecutor.class.getSimpleName();
	/**
	 * Lazily created by getInstance and cleared by release, so the next getInstance builds a fresh
	 * object and registers a new receiver.
	 */
	private static NoteCommandExecutor instance = null;

	/**
	 * Keyword lists are loaded from string resources in the constructor, so matching follows the
	 * app's language. The parsers compare whole tokens with List.contains, which is
	 * case-sensitive; handleSpokenCommand lowercases the text first. Several words sit in more
	 * than one list (for example the "to" word is a subject, task and place word), so the order of
	 * the checks in each parser decides which meaning wins.
	 */
	private List<String> conditionWords = new ArrayList<>();
	private List<String> taskWords = new ArrayList<>();
	private List<String> placeWords = new ArrayList<>();
	private List<String> timeWords = new ArrayList<>();
	private List<String> startWords = new ArrayList<>();
	private List<String> stopWords = new ArrayList<>();
	private List<String> subjectWords = new ArrayList<>();
	private List<String> darkWords = new ArrayList<>();
	private List<String> numberWords = new ArrayList<>();
	private List<String> pronounWords = new ArrayList<>();
	private List<String> selfWords = new ArrayList<>();
	private List<String> groupWords = new ArrayList<>();
	private List<String> quietWords = new ArrayList<>();
	private List<String> dayWords = new ArrayList<>();
	private List<String> pluralDayWords = new ArrayList<>();
	private List<String> timeValueWords = new ArrayList<>();
	private List<String> locationWords = new ArrayList<String>();
	private List<String> nearWords = new ArrayList<String>();
	private List<String> leaveWords = new ArrayList<String>();
	private List<String> approxWords = new ArrayList<String>();
	private List<String> actionWords = new ArrayList<String>();
	private List<String> driveWords = new ArrayList<String>();
	private List<String> sleepWords = new ArrayList<String>();
	private List<String> meetWords = new ArrayList<String>();
	private List<String> textWords = new ArrayList<String>();

	/**
	 * Maps each plural day word to its singular form; parseTime uses it to turn a plural into a
	 * repeating reminder on that day.
	 */
	protected Map<String, String> pluralDayMap = new HashMap<String, String>();
	/**
	 * Number word to integer value, used by parseTime only when the time phrase holds no digits.
	 */
	private Map<String, Integer> numberValues = new HashMap<String, Integer>();

	/**
	 * Null between reset and the moment an entry point stores its callback; replyError and
	 * replyMessage drop their text while it is null.
	 */
	private VoiceResponder replyCallback = null;
	private boolean receiverRegistered = false;
	/**
	 * Counts entries into processPlace for the current command; see the comment there.
	 */
	private int placeAttempts = 0;
	/**
	 * The verb that selects the path in submitAction: the "remind" value, the first word of the
	 * task, the spoken action, or a command word that setSubject pulled out of the subject.
	 */
	private String action = null;
	private String person = null;
	/**
	 * nearby and leaving are mutually exclusive in practice: each place parser clears leaving once
	 * nearby is set.
	 */
	private boolean nearby = false;
	private String place = null;
	/**
	 * Starts as an empty string so processTask can append to it; the appended pieces carry
	 * trailing spaces until trimTask runs.
	 */
	private String task = "";
	private boolean repeating = false;
	/**
	 * Set by "every other" in processTime, which also clears repeating, so a command is either
	 * every or every-other, not both.
	 */
	private boolean everyOther = false;
	private String subject = null;
	/**
	 * True unless the action is the notify or alert word or a quiet word was spoken. It becomes
	 * the note's autoPlay flag, automation.secure and the thermostat action's announce flag.
	 */
	private boolean notify = true;
	private boolean leaving = false;
	/**
	 * Singular day name (never plural) set by parseTime; createNote turns it into a capitalized
	 * plural through capitalizedDay.
	 */
	private String dayName = null;
	private boolean hours = false;
	private boolean minutes = false;
	/**
	 * hours, minutes, twentyFourHour, am, pm and delayed are flags parseTime sets from the time
	 * phrase; createNote does not read them.
	 */
	private boolean twentyFourHour = false;
	/**
	 * Number words seen by parseTime, kept in spoken order so the fallback can build a clock time
	 * from them.
	 */
	private List<String> numberTokens = new ArrayList<String>();
	private boolean am = false;
	private boolean pm = false;
	private boolean delayed = false;
	/**
	 * Clock time in "h:m" form built by parseTime, or empty when the phrase held no usable
	 * numbers.
	 */
	private String time = null;
	/**
	 * Set by "next", "this" or "in"; createNote turns it into a one-time reminder.
	 */
	private boolean next = false;
	/**
	 * E-mail addresses of the friend the command is about, filled by resolveTarget. Non-empty
	 * means the reminder or alert concerns someone else.
	 */
	private List<String> sharedWith = null;
	private boolean quietReply = false;
	/**
	 * The place chosen by resolvePlace; may stay null when nothing matched, and then notes become
	 * smart notes and alerts carry no place.
	 */
	Venue targetPlace = null;
	/**
	 * The place words and text of the last place phrase seen; if processPlace runs again, this
	 * older phrase is appended to the task instead.
	 */
	private String pendingPlaceText = null;
	private boolean dark = false;
	private String authorization = null;

	/**
	 * The JSON "place_prefix" text, read together with place by isHereReference and
	 * isThereReference.
	 */
	private String placeQuery = null;
	/**
	 * Global id of the note just saved; onReceive replies only for a note whose id matches, then
	 * clears it.
	 */
	private String pendingNoteId = null;
	private String pendingAlertId = null;

	/**
	 * The Actions object that receives notes, text settings or automations: a place's enter, exit
	 * or dwell actions, or an alert's actions, as chosen by prepareAlertActions.
	 */
	private Actions currentActions = null;
	private Place proximityActions = null;
	private AlertActions currentAlert = null;
	/**
	 * Automation just stored on currentActions; the describe methods append its text to the reply
	 * and then clear it.
	 */
	private Automation pendingAutomation = null;

	/**
	 * Reads every keyword from iDidApplication's resources, so the application instance must exist
	 * before the first getInstance call.
	 */
	public NoteCommandExecutor() {
		selfWords.add(iDidApplication.getInstance().getString(R.string.commandI));
		selfWords.add(iDidApplication.getInstance().getString(R.string.commandMe));
		selfWords.add(iDidApplication.getInstance().getString(R.string.commandMy));

		groupWords.add(iDidApplication.getInstance().getString(R.string.commandUs));
		groupWords.add(iDidApplication.getInstance().getString(R.string.commandWe));
		groupWords.add(iDidApplication.getInstance().getString(R.string.commandOur));

		pronounWords.add(iDidApplication.getInstance().getString(R.string.commandHe));
		pronounWords.add(iDidApplication.getInstance().getString(R.string.commandHis));
		pronounWords.add(iDidApplication.getInstance().getString(R.string.commandShe));
		pronounWords.add(iDidApplication.getInstance().getString(R.string.commandHer));
		pronounWords.add(iDidApplication.getInstance().getString(R.string.commandThey));
		pronounWords.add(iDidApplication.getInstance().getString(R.string.commandThem));
		pronounWords.add(iDidApplication.getInstance().getString(R.string.commandTheir));

		// Self and group pronouns are added to pronounWords as well, so setSubject's pronoun test
		// covers them before selfWords decides between empty subject and person.
		pronounWords.addAll(selfWords);
		pronounWords.addAll(groupWords);

		quietWords.add(iDidApplication.getInstance().getString(R.string.commandQuietly));
		quietWords.add(iDidApplication.getInstance().getString(R.string.commandSoftly));
		quietWords.add(iDidApplication.getInstance().getString(R.string.commandGently));
		quietWords.add(iDidApplication.getInstance().getString(R.string.commandPolitely));

		conditionWords.add(iDidApplication.getInstance().getString(R.string.commandOn));
		conditionWords.add(iDidApplication.getInstance().getString(R.string.commandWhen));
		conditionWords.add(iDidApplication.getInstance().getString(R.string.commandAs));

		locationWords.add(iDidApplication.getInstance().getString(R.string.commandHere));
		locationWords.add(iDidApplication.getInstance().getString(R.string.commandThere));

		locationWords.add(iDidApplication.getInstance().getString(R.string.commandHouse));
		locationWords.add(iDidApplication.getInstance().getString(R.string.commandOffice));
		locationWords.add(iDidApplication.getInstance().getString(R.string.commandFactory));
		locationWords.add(iDidApplication.getInstance().getString(R.string.commandPlant));
		locationWords.add(iDidApplication.getInstance().getString(R.string.commandFarm));
		locationWords.add(iDidApplication.getInstance().getString(R.string.commandField));
		locationWords.add(iDidApplication.getInstance().getString(R.string.commandCustomer));
		locationWords.add(iDidApplication.getInstance().getString(R.string.commandSite));
		locationWords.add(iDidApplication.getInstance().getString(R.string.commandCustomerSite));
		locationWords.add(iDidApplication.getInstance().getString(R.string.commandShop));
		locationWords.add(iDidApplication.getInstance().getString(R.string.commandStore));
		locationWords.add(iDidApplication.getInstance().getString(R.string.commandBusiness));
		locationWords.add(iDidApplication.getInstance().getString(R.string.commandPlace));

		numberWords.add(iDidApplication.getInstance().getString(R.string.commandOne));
		numberWords.add(iDidApplication.getInstance().getString(R.string.commandTwo));
		numberWords.add(iDidApplication.getInstance().getString(R.string.commandThree));
		numberWords.add(iDidApplication.getInstance().getString(R.string.commandFour));
		numberWords.add(iDidApplication.getInstance().getString(R.string.commandFive));
		numberWords.add(iDidApplication.getInstance().getString(R.string.commandSix));
		numberWords.add(iDidApplication.getInstance().getString(R.string.commandSeven));
		numberWords.add(iDidApplication.getInstance().getString(R.string.commandEight));
		numberWords.add(iDidApplication.getInstance().getString(R.string.commandNine));
		numberWords.add(iDidApplication.getInstance().getString(R.string.commandTen));
		numberWords.add(iDidApplication.getInstance().getString(R.string.commandEleven));
		numberWords.add(iDidApplication.getInstance().getString(R.string.commandTwelve));
		numberWords.add(iDidApplication.getInstance().getString(R.string.commandThirteen));
		numberWords.add(iDidApplication.getInstance().getString(R.string.commandFourteen));
		numberWords.add(iDidApplication.getInstance().getString(R.string.commandFifteen));
		numberWords.add(iDidApplication.getInstance().getString(R.string.commandSixteen));
		numberWords.add(iDidApplication.getInstance().getString(R.string.commandSeventeen));
		numberWords.add(iDidApplication.getInstance().getString(R.string.commandEighteen));
		numberWords.add(iDidApplication.getInstance().getString(R.string.commandNineteen));
		numberWords.add(iDidApplication.getInstance().getString(R.string.commandTwenty));
		numberWords.add(iDidApplication.getInstance().getString(R.string.commandThirty));
		numberWords.add(iDidApplication.getInstance().getString(R.string.commandForty));
		numberWords.add(iDidApplication.getInstance().getString(R.string.commandFifty));

		dayWords.add(iDidApplication.getInstance().getString(R.string.commandSunday));
		dayWords.add(iDidApplication.getInstance().getString(R.string.commandMonday));
		dayWords.add(iDidApplication.getInstance().getString(R.string.commandTuesday));
		dayWords.add(iDidApplication.getInstance().getString(R.string.commandWednesday));
		dayWords.add(iDidApplication.getInstance().getString(R.string.commandThursday));
		dayWords.add(iDidApplication.getInstance().getString(R.string.commandFriday));
		dayWords.add(iDidApplication.getInstance().getString(R.string.commandSaturday));
		dayWords.add(iDidApplication.getInstance().getString(R.string.commandWeekday));
		dayWords.add(iDidApplication.getInstance().getString(R.string.commandWeekend));

		pluralDayWords.add(iDidApplication.getInstance().getString(R.string.commandSundays));
		pluralDayWords.add(iDidApplication.getInstance().getString(R.string.commandMondays));
		pluralDayWords.add(iDidApplication.getInstance().getString(R.string.commandTuesdays));
		pluralDayWords.add(iDidApplication.getInstance().getString(R.string.commandWednesdays));
		pluralDayWords.add(iDidApplication.getInstance().getString(R.string.commandThursdays));
		pluralDayWords.add(iDidApplication.getInstance().getString(R.string.commandFridays));
		pluralDayWords.add(iDidApplication.getInstance().getString(R.string.commandSaturdays));
		pluralDayWords.add(iDidApplication.getInstance().getString(R.string.commandWeekdays));
		pluralDayWords.add(iDidApplication.getInstance().getString(R.string.commandWeekends));

		// Words that can open a time phrase without a preposition, such as a bare number or day
		// name; the night word is also a dark word.
		timeValueWords.addAll(numberWords);
		timeValueWords.addAll(dayWords);
		timeValueWords.addAll(pluralDayWords);
		timeValueWords.add(iDidApplication.getInstance().getString(R.string.commandNight));

		subjectWords.add(iDidApplication.getInstance().getString(R.string.commandTo));
		subjectWords.add(iDidApplication.getInstance().getString(R.string.commandThat));
		subjectWords.add(iDidApplication.getInstance().getString(R.string.commandAbout));
		subjectWords.add(iDidApplication.getInstance().getString(R.string.commandWith));

		// Only resolvePlace reads these, and only for device-action commands. "after dark" comes
		// before "dark" so the longer phrase is removed whole.
		darkWords.add(iDidApplication.getInstance().getString(R.string.commandAfterDark));
		darkWords.add(iDidApplication.getInstance().getString(R.string.commandWhenDark));
		darkWords.add(iDidApplication.getInstance().getString(R.string.commandInTheDark));
		darkWords.add(iDidApplication.getInstance().getString(R.string.commandDark));
		darkWords.add(iDidApplication.getInstance().getString(R.string.commandNight));

		// Same words as subjectWords plus the "for" word; processUtterance uses subjectWords to
		// spot a leading person, and the other parsers use taskWords to find where the task
		// begins.
		taskWords.add(iDidApplication.getInstance().getString(R.string.commandTo));
		taskWords.add(iDidApplication.getInstance().getString(R.string.commandThat));
		taskWords.add(iDidApplication.getInstance().getString(R.string.commandAbout));
		taskWords.add(iDidApplication.getInstance().getString(R.string.commandFor));
		taskWords.add(iDidApplication.getInstance().getString(R.string.commandWith));

		nearWords.add(iDidApplication.getInstance().getString(R.string.commandAlmost));
		nearWords.add(iDidApplication.getInstance().getString(R.string.commandAround));
		nearWords.add(iDidApplication.getInstance().getString(R.string.commandNear));
		nearWords.add(iDidApplication.getInstance().getString(R.string.commandClose));
		nearWords.add(iDidApplication.getInstance().getString(R.string.commandWay));
		nearWords.add(iDidApplication.getInstance().getString(R.string.commandBefore));
		nearWords.add(iDidApplication.getInstance().getString(R.string.commandApproach));
		nearWords.add(iDidApplication.getInstance().getString(R.string.commandApproaches));
		nearWords.add(iDidApplication.getInstance().getString(R.string.commandNears));
		nearWords.add(iDidApplication.getInstance().getString(R.string.commandCome));
		nearWords.add(iDidApplication.getInstance().getString(R.string.commandComes));
		nearWords.add(iDidApplication.getInstance().getString(R.string.commandReturn));
		nearWords.add(iDidApplication.getInstance().getString(R.string.commandReturns));
		nearWords.add(iDidApplication.getInstance().getString(R.string.commandHead));
		nearWords.add(iDidApplication.getInstance().getString(R.string.commandHeads));

		leaveWords.add(iDidApplication.getInstance().getString(R.string.commandLeave));
		leaveWords.add(iDidApplication.getInstance().getString(R.string.commandLeaves));
		leaveWords.add(iDidApplication.getInstance().getString(R.string.commandDepart));
		leaveWords.add(iDidApplication.getInstance().getString(R.string.commandDeparts));
		leaveWords.add(iDidApplication.getInstance().getString(R.string.commandExit));
		leaveWords.add(iDidApplication.getInstance().getString(R.string.commandExits));
		// Besides the verbs, the "not" and "after" words mark a leaving trigger, so a phrase with
		// "not at" is read as leaving.
		leaveWords.add(iDidApplication.getInstance().getString(R.string.commandNot));
		leaveWords.add(iDidApplication.getInstance().getString(R.string.commandGetOut));
		leaveWords.add(iDidApplication.getInstance().getString(R.string.commandAfter));

		placeWords.add(iDidApplication.getInstance().getString(R.string.commandTo));
		placeWords.add(iDidApplication.getInstance().getString(R.string.commandAm));
		placeWords.add(iDidApplication.getInstance().getString(R.string.commandAt));
		placeWords.add(iDidApplication.getInstance().getString(R.string.commandGet));
		placeWords.add(iDidApplication.getInstance().getString(R.string.commandGets));
		placeWords.add(iDidApplication.getInstance().getString(R.string.commandArrive));
		placeWords.add(iDidApplication.getInstance().getString(R.string.commandArrives));
		placeWords.add(iDidApplication.getInstance().getString(R.string.commandReach));
		placeWords.add(iDidApplication.getInstance().getString(R.string.commandReaches));
		placeWords.add(iDidApplication.getInstance().getString(R.string.commandFrom));
		placeWords.add(iDidApplication.getInstance().getString(R.string.commandIs));

		// Place words also include every near and leave word, so processPlace consumes them as
		// part of the place phrase while setting nearby or leaving.
		placeWords.addAll(nearWords);
		placeWords.addAll(leaveWords);

		// The "at", "on" and "about" words also appear in other lists; processPlaceOrTime resolves
		// "at" with isAtTimeExpression, and processTask resolves "on" by peeking at the next word.
		timeWords.add(iDidApplication.getInstance().getString(R.string.commandThis));
		timeWords.add(iDidApplication.getInstance().getString(R.string.commandNext));
		timeWords.add(iDidApplication.getInstance().getString(R.string.commandEvery));
		timeWords.add(iDidApplication.getInstance().getString(R.string.commandIn));
		timeWords.add(iDidApplication.getInstance().getString(R.string.commandAt));
		timeWords.add(iDidApplication.getInstance().getString(R.string.commandOn));
		timeWords.add(iDidApplication.getInstance().getString(R.string.commandAbout));
		timeWords.add(iDidApplication.getInstance().getString(R.string.commandAlmost));
		timeWords.add(iDidApplication.getInstance().getString(R.string.commandPrceisely));

		startWords.add(iDidApplication.getInstance().getString(R.string.commandStart));
		startWords.add(iDidApplication.getInstance().getString(R.string.commandStarts));
		startWords.add(iDidApplication.getInstance().getString(R.string.commandStartTo));
		startWords.add(iDidApplication.getInstance().getString(R.string.commandStartsTo));
		startWords.add(iDidApplication.getInstance().getString(R.string.commandGoTo));
		startWords.add(iDidApplication.getInstance().getString(R.string.commandGoingTo));
		startWords.add(iDidApplication.getInstance().getString(R.string.commandBeforeGoingTo));
		startWords.add(iDidApplication.getInstance().getString(R.string.commandGoesTo));
		startWords.add(iDidApplication.getInstance().getString(R.string.commandCommence));
		startWords.add(iDidApplication.getInstance().getString(R.string.commandCommences));
		startWords.add(iDidApplication.getInstance().getString(R.string.commandBegin));
		startWords.add(iDidApplication.getInstance().getString(R.string.commandBegins));
		startWords.add(iDidApplication.getInstance().getString(R.string.commandFall));
		startWords.add(iDidApplication.getInstance().getString(R.string.commandFalls));

		stopWords.add(iDidApplication.getInstance().getString(R.string.commandStop));
		stopWords.add(iDidApplication.getInstance().getString(R.string.commandStops));
		stopWords.add(iDidApplication.getInstance().getString(R.string.commandFinish));
		stopWords.add(iDidApplication.getInstance().getString(R.string.commandFinishes));
		stopWords.add(iDidApplication.getInstance().getString(R.string.commandDone));
		stopWords.add(iDidApplication.getInstance().getString(R.string.commandAwake));
		stopWords.add(iDidApplication.getInstance().getString(R.string.commandAwaken));
		stopWords.add(iDidApplication.getInstance().getString(R.string.commandAwakens));
		stopWords.add(iDidApplication.getInstance().getString(R.string.commandWakeUp));
		stopWords.add(iDidApplication.getInstance().getString(R.string.commandWakesUp));
		stopWords.add(iDidApplication.getInstance().getString(R.string.commandGetsUp));
		stopWords.add(iDidApplication.getInstance().getString(R.string.commandGetsUp));
		stopWords.add(iDidApplication.getInstance().getString(R.string.commandArise));
		stopWords.add(iDidApplication.getInstance().getString(R.string.commandArises));
		stopWords.add(iDidApplication.getInstance().getString(R.string.commandRise));
		stopWords.add(iDidApplication.getInstance().getString(R.string.commandRises));
		stopWords.add(iDidApplication.getInstance().getString(R.string.commandUp));

		// Qualifier words that parseTime strips before reading numbers.
		approxWords.add(iDidApplication.getInstance().getString(R.string.commandAlmost));
		approxWords.add(iDidApplication.getInstance().getString(R.string.commandAbout));
		approxWords.add(iDidApplication.getInstance().getString(R.string.commandPrceisely));
		approxWords.add(iDidApplication.getInstance().getString(R.string.commandApproximately));
		approxWords.add(iDidApplication.getInstance().getString(R.string.commandExactly));
		approxWords.add(iDidApplication.getInstance().getString(R.string.commandAn));

		pluralDayMap.put(iDidApplication.getInstance().getString(R.string.commandSundays), iDidApplication.getInstance().getString(R.string.commandSunday));
		pluralDayMap.put(iDidApplication.getInstance().getString(R.string.commandMondays), iDidApplication.getInstance().getString(R.string.commandMonday));
		pluralDayMap.put(iDidApplication.getInstance().getString(R.string.commandTuesdays), iDidApplication.getInstance().getString(R.string.commandTuesday));
		pluralDayMap.put(iDidApplication.getInstance().getString(R.string.commandWednesdays), iDidApplication.getInstance().getString(R.string.commandWednesday));
		pluralDayMap.put(iDidApplication.getInstance().getString(R.string.commandThursdays), iDidApplication.getInstance().getString(R.string.commandThursday));
		pluralDayMap.put(iDidApplication.getInstance().getString(R.string.commandFridays), iDidApplication.getInstance().getString(R.string.commandFriday));
		pluralDayMap.put(iDidApplication.getInstance().getString(R.string.commandSaturdays), iDidApplication.getInstance().getString(R.string.commandSaturday));
		pluralDayMap.put(iDidApplication.getInstance().getString(R.string.commandWeekdays), iDidApplication.getInstance().getString(R.string.commandWeekday));
		pluralDayMap.put(iDidApplication.getInstance().getString(R.string.commandWeekends), iDidApplication.getInstance().getString(R.string.commandWeekend));

		numberValues.put(iDidApplication.getInstance().getString(R.string.commandOne), 1);
		numberValues.put(iDidApplication.getInstance().getString(R.string.commandTwo), 2);
		numberValues.put(iDidApplication.getInstance().getString(R.string.commandThree), 3);
		numberValues.put(iDidApplication.getInstance().getString(R.string.commandFour), 4);
		numberValues.put(iDidApplication.getInstance().getString(R.string.commandFive), 5);
		numberValues.put(iDidApplication.getInstance().getString(R.string.commandSix), 6);
		numberValues.put(iDidApplication.getInstance().getString(R.string.commandSeven), 7);
		numberValues.put(iDidApplication.getInstance().getString(R.string.commandEight), 8);
		numberValues.put(iDidApplication.getInstance().getString(R.string.commandNine), 9);
		numberValues.put(iDidApplication.getInstance().getString(R.string.commandTen), 10);
		numberValues.put(iDidApplication.getInstance().getString(R.string.commandEleven), 11);
		numberValues.put(iDidApplication.getInstance().getString(R.string.commandTwelve), 12);
		numberValues.put(iDidApplication.getInstance().getString(R.string.commandThirteen), 13);
		numberValues.put(iDidApplication.getInstance().getString(R.string.commandFourteen), 14);
		numberValues.put(iDidApplication.getInstance().getString(R.string.commandFifteen), 15);
		numberValues.put(iDidApplication.getInstance().getString(R.string.commandSixteen), 16);
		numberValues.put(iDidApplication.getInstance().getString(R.string.commandSeventeen), 17);
		numberValues.put(iDidApplication.getInstance().getString(R.string.commandEighteen), 18);
		numberValues.put(iDidApplication.getInstance().getString(R.string.commandNineteen), 19);
		numberValues.put(iDidApplication.getInstance().getString(R.string.commandTwenty), 20);
		numberValues.put(iDidApplication.getInstance().getString(R.string.commandThirty), 30);
		numberValues.put(iDidApplication.getInstance().getString(R.string.commandForty), 40);
		numberValues.put(iDidApplication.getInstance().getString(R.string.commandFifty), 50);

		// A task whose first word is one of these goes down the device-automation path.
		actionWords.add(iDidApplication.getInstance().getString(R.string.commandSet));
		actionWords.add(iDidApplication.getInstance().getString(R.string.commandHeat));
		actionWords.add(iDidApplication.getInstance().getString(R.string.commandCool));
		actionWords.add(iDidApplication.getInstance().getString(R.string.commandKeep));
		actionWords.add(iDidApplication.getInstance().getString(R.string.commandTurn));
		actionWords.add(iDidApplication.getInstance().getString(R.string.commandOpen));
		actionWords.add(iDidApplication.getInstance().getString(R.string.commandClose));
		actionWords.add(iDidApplication.getInstance().getString(R.string.commandDim));
		actionWords.add(iDidApplication.getInstance().getString(R.string.commandBrighten));
		actionWords.add(iDidApplication.getInstance().getString(R.string.commandStart));
		actionWords.add(iDidApplication.getInstance().getString(R.string.commandStop));
		actionWords.add(iDidApplication.getInstance().getString(R.string.commandLock));
		actionWords.add(iDidApplication.getInstance().getString(R.string.commandUnlock));
		actionWords.add(iDidApplication.getInstance().getString(R.string.commandCheck));

		// Used twice: as a JSON event word that selects createDriveReminder, and as a spoken
		// action that starts navigation in submitAction.
		driveWords.add(iDidApplication.getInstance().getString(R.string.commandGo));
		driveWords.add(iDidApplication.getInstance().getString(R.string.commandNavigate));
		driveWords.add(iDidApplication.getInstance().getString(R.string.commandDrive));
		driveWords.add(iDidApplication.getInstance().getString(R.string.commandDirections));
		driveWords.add(iDidApplication.getInstance().getString(R.string.commandTraffic));
		driveWords.add(iDidApplication.getInstance().getString(R.string.commandTime));
		driveWords.add(iDidApplication.getInstance().getString(R.string.commandDriving));
		driveWords.add(iDidApplication.getInstance().getString(R.string.commandRide));
		driveWords.add(iDidApplication.getInstance().getString(R.string.commandRiding));
		driveWords.add(iDidApplication.getInstance().getString(R.string.commandBike));
		driveWords.add(iDidApplication.getInstance().getString(R.string.commandBiking));

		sleepWords.add(iDidApplication.getInstance().getString(R.string.commandSleep));
		sleepWords.add(iDidApplication.getInstance().getString(R.string.commandSleeps));
		sleepWords.add(iDidApplication.getInstance().getString(R.string.commandBed));
		sleepWords.add(iDidApplication.getInstance().getString(R.string.commandWake));
		sleepWords.add(iDidApplication.getInstance().getString(R.string.commandAwake));
		sleepWords.add(iDidApplication.getInstance().getString(R.string.commandAwaken));
		sleepWords.add(iDidApplication.getInstance().getString(R.string.commandAwakens));
		sleepWords.add(iDidApplication.getInstance().getString(R.string.commandWakesUp));
		sleepWords.add(iDidApplication.getInstance().getString(R.string.commandWakeUp));
		sleepWords.add(iDidApplication.getInstance().getString(R.string.commandRise));
		sleepWords.add(iDidApplication.getInstance().getString(R.string.commandRises));
		sleepWords.add(iDidApplication.getInstance().getString(R.string.commandArise));
		sleepWords.add(iDidApplication.getInstance().getString(R.string.commandArises));
		sleepWords.add(iDidApplication.getInstance().getString(R.string.commandUp));

		// The "with" word is also a meet word, so an event of "with" selects createAlertReminder.
		meetWords.add(iDidApplication.getInstance().getString(R.string.commandMeet));
		meetWords.add(iDidApplication.getInstance().getString(R.string.commandMeets));
		meetWords.add(iDidApplication.getInstance().getString(R.string.commandSee));
		meetWords.add(iDidApplication.getInstance().getString(R.string.commandSees));
		meetWords.add(iDidApplication.getInstance().getString(R.string.commandEncounter));
		meetWords.add(iDidApplication.getInstance().getString(R.string.commandEncounters));
		meetWords.add(iDidApplication.getInstance().getString(R.string.commandWith));
		meetWords.add(iDidApplication.getInstance().getString(R.string.commandWeMeet));
		meetWords.add(iDidApplication.getInstance().getString(R.string.commandMeetWith));
		meetWords.add(iDidApplication.getInstance().getString(R.string.commandMeetsWith));

		textWords.add(iDidApplication.getInstance().getString(R.string.commandText));

		// Constructing the object starts listening for the note-added and alert-added broadcasts
		// handled in onReceive.
		registerReceiver();
	}

	/**
	 * Lazy creation with no locking; the first call also registers the receiver through the
	 * constructor.
	 */
	public static NoteCommandExecutor getInstance() {
		if (instance == null) {
			instance = new NoteCommandExecutor();
		}
		return instance;
	}

	/**
	 * Pre-parsed reminder: fields are filled from JSON keys instead of by the word parser, then
	 * hasSharedRecipients and resolvePlace lead to prepareAndSubmit. The task is lowercased here,
	 * unlike in processJsonEvent.
	 */
	public void processJsonReminder(VoiceResponder callback, JSONObject json) {
		reset();
		replyCallback = callback;

		try {
			if (json.has("task")) {
				task = json.getString("task").toLowerCase();
			}
			if (json.has("remind")) {
				action = json.getString("remind").toLowerCase();
			}
			else {
				// Without "remind", the first word of the task is the action; an empty task gives
				// an empty action, which submitAction treats like no action.
				action = (task == null || task.isEmpty()) ? "" : IdidHelper.firstWord(task).toLowerCase();
			}
			// A notify or alert verb makes the reminder silent, the same rule handleSpokenCommand
			// applies to spoken commands.
			if (action != null
					&& (action.equalsIgnoreCase(iDidApplication.getInstance().getString(R.string.commandNotify)) || action
							.equalsIgnoreCase(iDidApplication.getInstance().getString(R.string.commandAlert)))) {
				notify = false;
			}

			if (json.has("person")) {
				person = json.getString("person").toLowerCase();
			}
			else if (json.has("person_two")) {
				person = json.getString("person_two").toLowerCase();
			}
			// resolveTarget fills sharedWith when the person is a known friend; its result is not
			// checked, so an unknown person leaves the reminder personal.
			if (person != null) {
				resolveTarget(person);
			}

			if (json.has("subject")) {
				setSubject(json.getString("subject").toLowerCase());
			}

			// setPlaceQuery also reads near or leave words out of the prefix, which sets nearby or
			// leaving before the place itself is read.
			if (json.has("place_prefix")) {
				setPlaceQuery(json.getString("place_prefix").toLowerCase());
			}

			if (json.has("place")) {
				place = json.getString("place").toLowerCase();
			}
			else if (leaving) {
				if (subject != null && !subject.isEmpty()) {
					place = iDidApplication.getInstance().getString(R.string.commandThere);
				}
				else {
					place = iDidApplication.getInstance().getString(R.string.commandHere);
				}
			}

			// The time prefix goes straight to parseTime, skipping the leading time words that
			// processTime would read.
			if (json.has("time_prefix")) {
				parseTime(json.getString("time_prefix").toLowerCase());
			}

			// Each present auth field is added with a leading space; the joined text is lowercased
			// and trimmed. For example animal "Fox" and code "7" give authorization "fox 7".
			StringBuilder authorizedBy = new StringBuilder();
			if (json.has("auth_person")) {
				authorizedBy.append(" " + json.getString("auth_person"));
			}
			if (json.has("auth_animal")) {
				authorizedBy.append(" " + json.getString("auth_animal"));
			}
			if (json.has("auth_color")) {
				authorizedBy.append(" " + json.getString("auth_color"));
			}
			if (json.has("auth_code")) {
				authorizedBy.append(" " + json.getString("auth_code"));
			}
			if (authorizedBy.length() > 0) {
				authorization = authorizedBy.toString().toLowerCase().trim();
			}

			// Called for its side effect: when person gave no recipient, the subject is tried
			// through resolveTarget.
			hasSharedRecipients();

			resolvePlace();
		}
		catch (JSONException jex) {
			IdidHelper.logException(logTag, jex);
			callback.respondError(false, iDidApplication.getInstance().getString(R.string.sayInsufficientInformationToCreateReminder));
		}
	}

	/**
	 * Pre-parsed event command: an event word (drive, sleep, meet or other) chooses which handler
	 * stores the task. The task keeps its original case here.
	 */
	public void processJsonEvent(VoiceResponder callback, JSONObject json) {
		reset();
		replyCallback = callback;

		try {
			if (json.has("task")) {
				task = json.getString("task");
			}
			if (json.has("remind")) {
				action = json.getString("remind").toLowerCase();
			}
			else {
				action = (task == null || task.isEmpty()) ? "" : IdidHelper.firstWord(task).toLowerCase();
			}
			if (action != null
					&& (action.equalsIgnoreCase(iDidApplication.getInstance().getString(R.string.commandNotify)) || action
							.equalsIgnoreCase(iDidApplication.getInstance().getString(R.string.commandAlert)))) {
				notify = false;
			}

			if (json.has("person")) {
				person = json.getString("person").toLowerCase();
			}
			else if (json.has("person_two")) {
				person = json.getString("person_two").toLowerCase();
			}
			if (person != null) {
				resolveTarget(person);
			}

			if (json.has("subject")) {
				setSubject(json.getString("subject").toLowerCase());
			}

			// An event about a named person whose subject is not the user is forwarded to that
			// person as a note, and the rest of this method is skipped.
			if (json.has("person") && subject != null && !subject.isEmpty()
					&& !IdidHelper.containsAnyWord(selfWords, subject)) {
				sendToPerson(callback, json);
				return;
			}

			// Authorization is read only on the local path, after the forwarding check above.
			StringBuilder authorizedBy = new StringBuilder();
			if (json.has("auth_person")) {
				authorizedBy.append(" " + json.getString("auth_person"));
			}
			if (json.has("auth_animal")) {
				authorizedBy.append(" " + json.getString("auth_animal"));
			}
			if (json.has("auth_color")) {
				authorizedBy.append(" " + json.getString("auth_color"));
			}
			if (json.has("auth_code")) {
				authorizedBy.append(" " + json.getString("auth_code"));
			}
			if (authorizedBy.length() > 0) {
				authorization = authorizedBy.toString().toLowerCase().trim();
			}

			// Event words are matched exactly and case-sensitively; an unknown or absent event
			// goes to the generic location handler.
			if (json.has("event")) {
				if (driveWords.contains(json.getString("event"))) {
					createDriveReminder(callback, json);
				}
				else if (sleepWords.contains(json.getString("event"))) {
					createSleepReminder(callback, json);
				}
				else if (meetWords.contains(json.getString("event"))) {
					createAlertReminder(callback, json);
				}
				else {
					createGenericReminder(callback, json);
				}
			}
			else {
				createGenericReminder(callback, json);
			}
		}
		catch (JSONException jex) {
			IdidHelper.logException(logTag, jex);
			callback.respondError(false, iDidApplication.getInstance().getString(R.string.sayInsufficientInformationToCreateReminder));
		}
	}

	/**
	 * Forwards an event JSON to one friend. Several e-mail matches ask the user to be specific,
	 * the user's own address is refused, and an address with no FriendInfo is reported as
	 * unresolvable.
	 */
	private void sendToPerson(VoiceResponder callback, JSONObject json) throws JSONException {
		List<String> emails = findEmailsForName(json.getString("person"));
		if (emails != null && !emails.isEmpty()) {
			if (emails.size() > 1) {
				callback.respondError(false, iDidApplication.getInstance().getString(R.string.saySeveralBeSpecific)
						.replace("sss", json.getString("person")));
			}
			else {
				if (emails.get(0).equalsIgnoreCase(SharingManager.getInstance().getEmail())) {
					callback.respondError(false, iDidApplication.getInstance().getString(R.string.sayCannotRouteToSelf)
							.replace("sss", json.getString("person")));
				}
				else {
					String actualTarget = json.getString("person");
					// The person key is removed from the forwarded JSON; person keeps the spoken
					// name so personalizeTask rewrites pronouns from the recipient's point of
					// view.
					json.remove("person");
					if (!json.has("person")) {
						FriendInfo nameInfo = FriendInfo.populateFromEmail(emails.get(0));
						if (nameInfo != null) {
							person = actualTarget;
							if (json.has("task")) {
								// The task is rewritten in the JSON itself before it is sent, for
								// example "call me" becomes "call" plus the sender's first name.
								json.put("task", personalizeTask(json.getString("task")));
							}
							SharingManager.getInstance().sendEventNote(json, emails);
							callback.respond(false, iDidApplication.getInstance().getString(R.string.saySentNoteTo)
									.replace("sss", nameInfo != null ? nameInfo.getFirstName() : actualTarget));
						}
						else {
							callback.respondError(false, iDidApplication.getInstance().getString(R.string.sayCannotResolve)
									.replace("sss", actualTarget));
						}
					}
				}
			}
		}
		else {
			callback.respondError(false, iDidApplication.getInstance().getString(R.string.sayCannotResolve)
					.replace("sss", json.getString("person")));
		}
	}

	/**
	 * Drive actions come in two sets: enableActions by default and disableActions when the event
	 * prefix is a stop word. The task then becomes a deferred text, a device automation or a note
	 * line on that set.
	 */
	private void createDriveReminder(VoiceResponder callback, JSONObject json) throws JSONException {
		DriveSettings settings = DriveActionManager.getInstance().getDriveActions();
		Actions actions = settings.enableActions;
		if (json.has("event_prefix") && stopWords.contains(json.getString("event_prefix"))) {
			actions = settings.disableActions;
		}
		// Text path: the text word is removed and resolveTextRecipient stores the recipient's
		// number and message on the actions. On success the remaining text replaces task and is
		// also added as a note line below.
		if (action.equals(iDidApplication.getInstance().getString(R.string.commandText))
				|| IdidHelper.firstWord(task).equals(iDidApplication.getInstance().getString(R.string.commandText))) {
			task = task.replaceFirst("\\b" + iDidApplication.getInstance().getString(R.string.commandText) + "\\b", "");
			ResolveResult result = resolveTextRecipient(json, actions, task);
			if (!result.succeeded) {
				callback.respondError(false, result.message);
				return;
			}
			else if (result.message != null) {
				callback.respond(false, iDidApplication.getInstance().getString(R.string.saySentTextTo)
						.replace("sss", result.recipient.getFirstName()));
				return;
			}
			else {
				task = result.replyText;
			}
		}
		else if (actionWords.contains(IdidHelper.firstWord(task))) {
			final Actions _actions = actions;
			executeAutomationOrFallback(new AutomationCallback() {
				@Override
				public void onAutomation(Automation automation) {
					// A refused automation gets "not authorized" when an authorization phrase was
					// given, or a prompt asking for one when none was.
					if (!Authorizations.getInstance()
							.isAllowed(automation, authorization, replyCallback.getCommandSource())) {
						if (authorization != null && !authorization.isEmpty()) {
							replyError(iDidApplication.getInstance().getString(R.string.sayNotAuthorized));
						}
						else if (replyCallback != null) {
							replyCallback.ask(false, iDidApplication.getInstance().getString(R.string.sayProvideAuthorization));
						}
					}
					else {
						// One automation per device: any earlier automation for the same device is
						// removed before the new one is added.
						if (_actions.automations.automations == null) {
							_actions.automations.automations = new ArrayList<Automation>();
						}
						else {
							_actions.automations.removeAutomationForDevice(automation.device);
						}
						_actions.automations.automations.add(automation);
						// The whole settings object is saved because the chosen actions are one of
						// its fields.
						DriveActionManager.getInstance().setDriveActions(settings);
						callback.respond(false, iDidApplication.getInstance().getString(R.string.sayDriveAutomationSet)
								.replace("aaa", automation.describe()));
						IdidHelper.openDriveActionClearTop(iDidApplication.getInstance());
					}
				}

				@Override
				public void onFallback() {
					if (_actions.notes != null && !_actions.notes.isEmpty()) {
						_actions.notes = _actions.notes.concat(System.getProperty("line.separator")).concat(
								IdidHelper.capitalize(task)).trim();
					}
					else {
						_actions.notes = IdidHelper.capitalize(task);
					}
					DriveActionManager.getInstance().setDriveActions(settings);
					callback.respond(false, iDidApplication.getInstance().getString(R.string.sayDriveReminderSet));
					IdidHelper.openDriveActionClearTop(iDidApplication.getInstance());
				}
			});
			return;
		}
		// Notes grow one line per reminder: existing notes "Call home" plus task "buy milk" become
		// "Call home", a line break, then "Buy milk".
		if (actions.notes != null && !actions.notes.isEmpty()) {
			actions.notes = actions.notes.concat(System.getProperty("line.separator")).concat(
					IdidHelper.capitalize(task)).trim();
		}
		else {
			actions.notes = IdidHelper.capitalize(task);
		}
		DriveActionManager.getInstance().setDriveActions(settings);
		callback.respond(false, iDidApplication.getInstance().getString(R.string.sayDriveReminderSet));
		IdidHelper.openDriveActionClearTop(iDidApplication.getInstance());
	}

	/**
	 * Same three paths as createDriveReminder, but for sleep: legacyActions by default and actions
	 * when the event prefix is a start word. Saving goes through loadSettings with true.
	 */
	private void createSleepReminder(VoiceResponder callback, JSONObject json) throws JSONException {
		SleepSettings settings = SleepActionManager.getInstance().getSleepActions();
		Actions actions = settings.legacyActions;
		if (json.has("event_prefix") && startWords.contains(json.getString("event_prefix"))) {
			actions = settings.actions;
		}
		if (action.equals(iDidApplication.getInstance().getString(R.string.commandText))
				|| IdidHelper.firstWord(task).equals(iDidApplication.getInstance().getString(R.string.commandText))) {
			task = task.replaceFirst("\\b" + iDidApplication.getInstance().getString(R.string.commandText) + "\\b", "");
			ResolveResult result = resolveTextRecipient(json, actions, task);
			if (!result.succeeded) {
				callback.respondError(false, result.message);
				return;
			}
			else if (result.message != null) {
				callback.respond(false, iDidApplication.getInstance().getString(R.string.saySentTextTo)
						.replace("sss", result.recipient.getFirstName()));
				return;
			}
			else {
				task = result.replyText;
			}
		}
		else if (actionWords.contains(IdidHelper.firstWord(task))) {
			final Actions _actions = actions;
			executeAutomationOrFallback(new AutomationCallback() {
				@Override
				public void onAutomation(Automation automation) {
					if (!Authorizations.getInstance()
							.isAllowed(automation, authorization, replyCallback.getCommandSource())) {
						if (authorization != null && !authorization.isEmpty()) {
							replyError(iDidApplication.getInstance().getString(R.string.sayNotAuthorized));
						}
						else if (replyCallback != null) {
							replyCallback.ask(false, iDidApplication.getInstance().getString(R.string.sayProvideAuthorization));
						}
					}
					else {
						if (_actions.automations.automations == null) {
							_actions.automations.automations = new ArrayList<Automation>();
						}
						else {
							_actions.automations.removeAutomationForDevice(automation.device);
						}
						_actions.automations.automations.add(automation);
						SleepActionManager.getInstance().loadSettings(settings, true);
						callback.respond(false, iDidApplication.getInstance().getString(R.string.saySleepAutomationSet)
								.replace("aaa", automation.describe()));
						IdidHelper.openSleepActionClearTop(iDidApplication.getInstance());
					}
				}

				@Override
				public void onFallback() {
					if (_actions.notes != null && !_actions.notes.isEmpty()) {
						_actions.notes = _actions.notes.concat(System.getProperty("line.separator")).concat(
								IdidHelper.capitalize(task)).trim();
					}
					else {
						_actions.notes = IdidHelper.capitalize(task);
					}
					SleepActionManager.getInstance().loadSettings(settings, true);
					callback.respond(false, iDidApplication.getInstance().getString(R.string.saySleepReminderSet));
					IdidHelper.openSleepActionClearTop(iDidApplication.getInstance());
				}
			});
			return;
		}
		if (actions.notes != null && !actions.notes.isEmpty()) {
			// When notes already exist, the task is appended without capitalizing it; it is
			// capitalized only when it becomes the first note.
			actions.notes = actions.notes.concat(System.getProperty("line.separator")).concat(task).trim();
		}
		else {
			actions.notes = IdidHelper.capitalize(task);
		}
		SleepActionManager.getInstance().loadSettings(settings, true);
		callback.respond(false, iDidApplication.getInstance().getString(R.string.saySleepReminderSet));
		IdidHelper.openSleepActionClearTop(iDidApplication.getInstance());
	}

	/**
	 * Meet events become an alert on a friend. The friend comes from person_two, or failing that
	 * from a friend name found inside the task; exactly one e-mail is required.
	 */
	private void createAlertReminder(VoiceResponder callback, JSONObject json) throws JSONException {
		String personRef = null;
		List<String> emails = null;
		if (json.has("person_two")) {
			personRef = json.getString("person_two");
			emails = findEmailsForName(json.getString("person_two"));
		}
		if (emails == null || emails.isEmpty()) {
			List<String> names = new ArrayList<String>();
			List<FriendInfo> friends = findFriendsByName(task, names);
			if (friends != null && friends.size() == 1) {
				emails = new ArrayList<String>(1);
				emails.add(friends.get(0).getEmail());
				// The matched name words are removed from the task so the note keeps only the
				// action, for example "tell <name> the news" keeps "tell  the news".
				for (String name : names) {
					task = task.toLowerCase().replaceFirst("\\b" + name.toLowerCase() + "\\b", "");
				}
			}
		}
		if (emails == null || emails.isEmpty()) {
			callback.respondError(false, iDidApplication.getInstance().getString(R.string.sayCannotResolve)
					.replace("sss", personRef != null ? personRef : ""));
		}
		else if (emails.size() == 1) {
			// No place and approaching false, so findAlertActions returns the first alert on this
			// friend whose distance is at most 1609.
			AlertActions alert = findAlertActions(emails, null, false);
			if (alert == null) {
				alert = AlertActionsManager.getInstance().createAlertActions();
				// A newly created alert is answered directly below, so pendingAlertId stays clear
				// and its saved broadcast is not answered again in onReceive.
				pendingAlertId = null;
				alert.query = emails.get(0);
			}
			if (action.equals(iDidApplication.getInstance().getString(R.string.commandText))
					|| IdidHelper.firstWord(task).equals(iDidApplication.getInstance().getString(R.string.commandText))) {
				task = task.replaceFirst("\\b" + iDidApplication.getInstance().getString(R.string.commandText) + "\\b", "");
				ResolveResult result = resolveTextRecipient(json, alert.actions, task);
				if (!result.succeeded) {
					callback.respondError(false, result.message);
					return;
				}
				else if (result.message != null) {
					callback.respond(false, iDidApplication.getInstance().getString(R.string.saySentTextTo)
							.replace("sss", result.recipient.getFirstName()));
					return;
				}
				else {
					task = result.replyText;
				}
			}
			else if (actionWords.contains(IdidHelper.firstWord(task))) {
				final AlertActions _alert = alert;
				executeAutomationOrFallback(new AutomationCallback() {
					@Override
					public void onAutomation(Automation automation) {
						if (!Authorizations.getInstance()
								.isAllowed(automation, authorization, replyCallback.getCommandSource())) {
							if (authorization != null && !authorization.isEmpty()) {
								replyError(iDidApplication.getInstance().getString(R.string.sayNotAuthorized));
							}
							else if (replyCallback != null) {
								replyCallback.ask(false, iDidApplication.getInstance().getString(R.string.sayProvideAuthorization));
							}
						}
						else {
							if (_alert.actions.automations.automations == null) {
								_alert.actions.automations.automations = new ArrayList<Automation>();
							}
							else {
								_alert.actions.automations.removeAutomationForDevice(automation.device);
							}
							_alert.actions.automations.automations.add(automation);
							AlertActionsManager.getInstance().saveAlertActions(_alert);
							callback.respond(false, describeAlertCreated(_alert));
						}
					}

					@Override
					public void onFallback() {
						if (_alert.actions.notes != null && !_alert.actions.notes.isEmpty()) {
							_alert.actions.notes = _alert.actions.notes.concat(System.getProperty("line.separator"))
									.concat(IdidHelper.capitalize(task)).trim();
						}
						else {
							_alert.actions.notes = IdidHelper.capitalize(task);
						}
						AlertActionsManager.getInstance().saveAlertActions(_alert);
						callback.respond(false, describeAlertCreated(_alert));
					}
				});
				return;
			}
			if (alert.actions.notes != null && !alert.actions.notes.isEmpty()) {
				// Like the sleep path, later notes are appended uncapitalized and only the first
				// note is capitalized.
				alert.actions.notes = alert.actions.notes.concat(System.getProperty("line.separator")).concat(task)
						.trim();
			}
			else {
				alert.actions.notes = IdidHelper.capitalize(task);
			}
			AlertActionsManager.getInstance().saveAlertActions(alert);
			callback.respond(false, describeAlertCreated(alert));
		}
		else {
			// Several e-mails can only come from the person_two lookup, because the task search
			// accepts exactly one friend, so personRef is set here.
			callback.respondError(false, iDidApplication.getInstance().getString(R.string.saySeveralBeSpecific).replaceFirst("sss",
					personRef));
		}
	}

	/**
	 * Rebuilds a sentence from the JSON parts in a fixed order and passes it to
	 * LocationCommandHelper. For example task "buy milk", condition "when", subject "i" and event
	 * "arrive" give "buy milk when i arrive".
	 */
	private void createGenericReminder(VoiceResponder callback, JSONObject json) throws JSONException {
		StringBuilder utt = new StringBuilder();
		if (json.has("task")) {
			utt.append(json.getString("task"));
		}
		if (json.has("condition")) {
			utt.append(" " + json.getString("condition"));
		}
		if (json.has("subject")) {
			utt.append(" " + json.getString("subject"));
		}
		if (json.has("event_prefix")) {
			utt.append(" " + json.getString("event_prefix"));
		}
		if (json.has("event")) {
			utt.append(" " + json.getString("event"));
		}
		if (json.has("person_two")) {
			utt.append(" " + json.getString("person_two"));
		}
		LocationCommandHelper.getInstance().handleCommand(iDidApplication.getInstance(), callback, utt.toString(), false);
	}

	/**
	 * Spoken entry point. Empty text is ignored with no reply; otherwise the text is lowercased,
	 * an authorization tail is split off, and the word parser runs before trimTask,
	 * hasSharedRecipients and resolvePlace.
	 */
	public void handleSpokenCommand(Context context, VoiceResponder callback, String textAction, final String text,
			boolean quiet) {
		if (text == null || text.isEmpty()) {
			return;
		}
		String spokenTextAction = textAction != null ? textAction.toLowerCase() : null;
		String spokenText = text.toLowerCase();
		// reset runs before the authorization split, so state from the previous command cannot
		// leak into this one.
		reset();
		try {
			// The authorization word must have a space on both sides. Everything after it becomes
			// the authorization and everything before it the command, so "turn on lamp
			// authorization blue fox" gives authorization "blue fox" and text "turn on lamp".
			if (spokenText.contains(" " + iDidApplication.getInstance().getString(R.string.commandAuthorization) + " ")) {
				authorization = spokenText
						.substring(
								spokenText.indexOf(iDidApplication.getInstance().getString(R.string.commandAuthorization))
										+ iDidApplication.getInstance().getString(R.string.commandAuthorization).length(),
								spokenText.length()).trim();
				spokenText = spokenText.substring(
						0,
						spokenText.indexOf(" " + iDidApplication.getInstance().getString(R.string.commandAuthorization)))
						.trim();
			}
		}
		catch (Exception ex) {
			IdidHelper.logException(logTag, ex);
			replyError(iDidApplication.getInstance().getString(R.string.sayNotAuthorized));
			return;
		}
		// quietReply affects only how replies are spoken; notify controls whether the reminder
		// itself plays aloud.
		quietReply = quiet;
		action = spokenTextAction;
		replyCallback = callback;

		try {
			if (action != null
					&& (action.equalsIgnoreCase(iDidApplication.getInstance().getString(R.string.commandNotify)) || action
							.equalsIgnoreCase(iDidApplication.getInstance().getString(R.string.commandAlert)))) {
				notify = false;
				if (processUtterance(spokenText)) {
					trimTask();
					hasSharedRecipients();
					resolvePlace();
				}
			}
			else {
				// Only the first quiet word found is used: every occurrence of it is removed, the
				// reminder is made silent, and the method returns after that single parse.
				for (String quietWord : quietWords) {
					if (spokenText.contains(quietWord)) {
						spokenText = spokenText.replaceAll(quietWord, "");
						notify = false;
						if (processUtterance(spokenText)) {
							trimTask();
							hasSharedRecipients();
							resolvePlace();
						}
						return;
					}
				}
				if (processUtterance(spokenText)) {
					trimTask();
					hasSharedRecipients();
					resolvePlace();
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			replyError(iDidApplication.getInstance().getString(R.string.sayInsufficientInformationToCreateReminder));
		}
	}

	/**
	 * Reacts only to saves made by the current command: the note or alert id in the broadcast must
	 * equal the pending id this object stored before saving.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("15.com.norbetix.idid.action.place.note.added")) {
			if (intent.getBooleanExtra("keyNewPlaceNotesAdded", false)) {
				long noteId = intent.getLongExtra("keyPlaceNotesAddedNoteId", -1);
				// Broadcasts without a note id carry -1 and are ignored.
				if (noteId != -1) {
					NoteInfo note = NoteDatabase.getInstance().getNoteById(noteId);
					if (note != null && note.getGlobalId() != null && pendingNoteId != null
							&& pendingNoteId.equals(note.getGlobalId())) {
						// The pending id is cleared before replying, so a repeated broadcast for
						// the same note produces no second reply.
						pendingNoteId = null;
						IdidHelper.openNoteActivity(iDidApplication.getInstance(), note.getId(), note.isSmartNote());
						replyMessage(describeCreatedNote(note));
					}
				}
			}
		}
		else if (intent.getAction().equals("27.com.norbetix.idid.action.alert.actions.added")) {
			if (pendingAlertId != null
					&& pendingAlertId.equals(intent.getStringExtra("keyAlertActionGlobalId"))) {
				AlertActions alert = AlertActionsDatabase.getInstance().getByGlobalId(pendingAlertId);
				// Cleared before the lookup result is checked, so the alert is answered at most
				// once even when it is not found.
				pendingAlertId = null;
				if (alert != null) {
					IdidHelper.openAlertActions(
							intent.getLongExtra("keyAlertActionId", -1), null, null);
					replyMessage(describeAlertCreated(alert));
				}
			}
		}
		else if (intent.getAction().equals("35.com.norbetix.idid.action.place.action.added")) {
		}
	}

	/**
	 * When the parse left no task but did read a place, the place text becomes the task and place
	 * is cleared. For example task "" and place "pharmacy" give task "pharmacy" and no place, so
	 * resolvePlace skips the place lookup.
	 */
	private void trimTask() {
		if ((task == null || task.trim().isEmpty()) && (place == null || place.trim().isEmpty())) {
			return;
		}
		if (task != null && !task.trim().isEmpty()) {
			task = task.trim();
		}
		else if (place != null && !place.trim().isEmpty()) {
			task = place.trim();
			place = null;
		}
	}

	/**
	 * Returns true at once when a recipient is already known; otherwise resolves the subject as a
	 * person, which also fills sharedWith.
	 */
	private boolean hasSharedRecipients() {
		if (sharedWith != null && !sharedWith.isEmpty()) {
			return true;
		}
		return resolveTarget(subject);
	}

	/**
	 * Tasks meant for someone else are reworded from their point of view before submission.
	 */
	private void prepareAndSubmit() {
		if (sharedWith != null && !sharedWith.isEmpty()) {
			task = personalizeTask(task);
		}
		submitAction();
	}

	/**
	 * Only for a named person who is not the user. The first "me" becomes the sender's first name,
	 * and the first "her" or "his" becomes "your": "call me about her car" becomes "call <first
	 * name> about your car". If the first-name lookup throws, the text is returned without the
	 * pronoun changes.
	 */
	private String personalizeTask(String unpersonalized) {
		if (person != null && !person.isEmpty() && !selfWords.contains(person)) {
			if (unpersonalized != null && !unpersonalized.isEmpty()) {
				if (IdidHelper.containsWord(unpersonalized,
						iDidApplication.getInstance().getString(R.string.commandMe))) {
					try {
						unpersonalized = unpersonalized.replaceFirst(
								"\\b" + iDidApplication.getInstance().getString(R.string.commandMe) + "\\b",
								IdidHelper.getFirstNameFromEmail(SharingManager.getInstance().getEmail()));
					}
					catch (Exception ex) {
						return unpersonalized;
					}
				}
				if (IdidHelper.containsWord(unpersonalized,
						iDidApplication.getInstance().getString(R.string.commandHer))) {
					try {
						unpersonalized = unpersonalized.replaceFirst(
								"\\b" + iDidApplication.getInstance().getString(R.string.commandHer) + "\\b",
								iDidApplication.getInstance().getString(R.string.commandYour));
					}
					catch (Exception ex) {
						return unpersonalized;
					}
				}
				if (IdidHelper.containsWord(unpersonalized,
						iDidApplication.getInstance().getString(R.string.commandHis))) {
					try {
						unpersonalized = unpersonalized.replaceFirst(
								"\\b" + iDidApplication.getInstance().getString(R.string.commandHis) + "\\b",
								iDidApplication.getInstance().getString(R.string.commandYour));
					}
					catch (Exception ex) {
					}
				}
			}
		}
		return unpersonalized;
	}

	/**
	 * Routes the parsed command by action: device verbs try an automation, travel verbs start
	 * navigation, the text verb sends or stores a message, any other verb makes a note, and no
	 * verb stores the task on place or alert actions.
	 */
	private void submitAction() {
		logState();
		if (action != null && !action.isEmpty()) {
			if (actionWords.contains(action)) {
				// prepareAlertActions runs first because whether currentActions is set decides
				// below whether the automation is stored for later or run immediately.
				prepareAlertActions();
				executeAutomationOrFallback(new AutomationCallback() {
					@Override
					public void onAutomation(Automation automation) {
						if (!Authorizations.getInstance().isAllowed(automation, authorization,
								replyCallback.getCommandSource())) {
							if (authorization != null && !authorization.isEmpty()) {
								replyError(iDidApplication.getInstance().getString(R.string.sayNotAuthorized));
							}
							else if (replyCallback != null) {
								replyCallback.ask(false,
										iDidApplication.getInstance().getString(R.string.sayProvideAuthorization));
							}
						}
						else if (currentActions != null) {
							if (currentActions.automations.automations == null) {
								currentActions.automations.automations = new ArrayList<Automation>();
							}
							else {
								currentActions.automations.removeAutomationForDevice(automation.device);
							}
							currentActions.automations.automations.add(automation);
							pendingAutomation = automation;
							finishAction();
						}
						else {
							executeAutomation(automation);
						}
					}

					@Override
					public void onFallback() {
						createNote();
					}
				});
			}
			else if (driveWords.contains(action)) {
				// Navigation gets the raw place text, not the resolved targetPlace.
				VoiceNavigator.getInstance().navigate(iDidApplication.getInstance(), replyCallback, action, place, quietReply);
			}
			else if (action.equals(iDidApplication.getInstance().getString(R.string.commandText))) {
				task = task.replaceFirst("\\b" + iDidApplication.getInstance().getString(R.string.commandText) + "\\b", "");
				prepareAlertActions();
				// A null JSON makes buildPlaceDescription describe the trigger from the place or
				// alert actions when the message is empty.
				ResolveResult result = resolveTextRecipient(null, currentActions, task);
				if (!result.succeeded) {
					replyError(result.message);
				}
				else if (result.message == null) {
					task = result.replyText;
					finishAction();
				}
				else {
					replyMessage(result.message);
				}
			}
			else {
				createNote();
			}
		}
		else {
			// With no action the task is stored on place or alert actions, or becomes a note when
			// neither applies.
			Log.d(logTag, "_action is null.");
			prepareAlertActions();
			finishAction();
		}
	}

	/**
	 * Finds at most one friend: display names are split on word boundaries, and the first word
	 * part that IdidHelper.containsWordPrefix finds in name returns a one-element list, with that
	 * part added to match. Map iteration order decides which friend wins when several qualify; the
	 * result is null when none do.
	 */
	private List<FriendInfo> findFriendsByName(String name, List<String> match) {
		List<FriendInfo> results = null;
		if (name != null && !name.isEmpty()) {
			for (Entry<String, FriendInfo> entry : FriendLookup.getInstance().getFriends().entrySet()) {
				if (entry.getValue().getDisplayName() != null && !entry.getValue().getDisplayName().isEmpty()) {
					for (String part : entry.getValue().getDisplayName().split("\\b")) {
						if (!part.trim().isEmpty() && IdidHelper.containsWordPrefix(name, part)) {
							if (results == null) {
								results = new ArrayList<FriendInfo>();
							}
							results.add(entry.getValue());
							if (match != null && !match.contains(part)) {
								match.add(part.trim());
							}
							return results;
						}
					}
				}
			}
		}
		return results;
	}

	/**
	 * Like findFriendsByName, but falls back in order to SharingManager2 consumers and then to a
	 * contact-name lookup on the first one or two words of the text. The first stage that matches
	 * returns.
	 */
	private List<FriendInfo> findFriendsForText(String name, boolean initialAndLast, List<String> match) {
		List<FriendInfo> results = null;
		if (name != null && !name.isEmpty()) {
			for (Entry<String, FriendInfo> entry : FriendLookup.getInstance().getFriends().entrySet()) {
				if (entry.getValue().getDisplayName() != null && !entry.getValue().getDisplayName().isEmpty()) {
					for (String part : entry.getValue().getDisplayName().split("\\b")) {
						if (!part.trim().isEmpty() && IdidHelper.containsWordPrefix(name, part)) {
							if (results == null) {
								results = new ArrayList<FriendInfo>();
							}
							results.add(entry.getValue());
							if (match != null && !match.contains(part)) {
								match.add(part.trim());
							}
							return results;
						}
					}
				}
			}
			Collection<String> consumers = SharingManager2.getInstance().getConsumers();
			if (consumers != null && !consumers.isEmpty()) {
				for (String consumer : consumers) {
					FriendInfo info = FriendInfo.populateFromEmail(consumer);
					if (info != null) {
						for (String part : info.getDisplayName().split("\\b")) {
							if (!part.trim().isEmpty() && IdidHelper.containsWordPrefix(name, part)) {
								if (results == null) {
									results = new ArrayList<FriendInfo>();
								}
								results.add(info);
								if (match != null && !match.contains(part)) {
									match.add(part.trim());
								}
								return results;
							}
						}
					}
				}
			}
			// Takes the first two non-blank word tokens of the text. For "see you soon", firstPart
			// is "see" and lastPart is "you"; with initialAndLast the lookup key becomes "see
			// you".
			String firstPart = null;
			String lastPart = null;
			for (String part : name.split("\\b")) {
				if (!part.trim().isEmpty()) {
					if (firstPart == null) {
						firstPart = part;
					}
					else {
						lastPart = part;
						break;
					}
				}
			}
			if (initialAndLast) {
				if (lastPart != null) {
					firstPart = firstPart.concat(" ").concat(lastPart);
				}
			}
			// The first e-mail that yields a FriendInfo ends the search, so at most one contact is
			// returned from this stage.
			List<String> emails = FriendInfo.getEmailsForUniqueContactName(firstPart);
			if (emails != null && !emails.isEmpty()) {
				for (String email : emails) {
					FriendInfo info = FriendInfo.populateFromEmail(email);
					if (info != null) {
						if (results == null) {
							results = new ArrayList<FriendInfo>();
						}
						results.add(info);
						if (match != null && !match.contains(firstPart)) {
							match.add(firstPart.trim());
							return results;
						}
						return results;
					}
				}
			}
		}
		return results;
	}

	/**
	 * Picks one texting recipient, from sharedWith or else from names in the text, and cleans the
	 * message. With actions given, the number and message are stored on them for later; with null
	 * actions the SMS is sent now.
	 */
	private ResolveResult resolveTextRecipient(JSONObject json, Actions actions, String text) {
		ResolveResult result = new ResolveResult();
		List<FriendInfo> friends = new ArrayList<FriendInfo>();
		if (sharedWith != null && !sharedWith.isEmpty()) {
			for (String email : sharedWith) {
				FriendInfo info = FriendInfo.populateFromEmail(email);
				if (info != null) {
					friends.add(info);
				}
			}
		}
		List<String> names = new ArrayList<String>();
		// Name words are only collected on this path; recipients taken from sharedWith leave their
		// names inside the message text.
		if (friends == null || friends.isEmpty()) {
			friends = findFriendsForText(text, true, names);
		}
		if (friends != null && !friends.isEmpty()) {
			FriendInfo friend = null;
			if (friends.size() > 1) {
				// Several matches collapse by mobile number. Two entries with the same number
				// become one recipient, no numbers at all give "cannot find", and two different
				// numbers give "cannot resolve".
				Map<String, FriendInfo> friendMap = new HashMap<String, FriendInfo>();
				for (FriendInfo info : friends) {
					if (info.getMobileNumber() != null && !info.getMobileNumber().trim().isEmpty()) {
						friendMap.put(info.getMobileNumber().trim(), info);
					}
				}
				if (friendMap.isEmpty()) {
					result.message = iDidApplication.getInstance().getString(R.string.sayCannotFindContact);
					result.succeeded = false;
				}
				else if (friendMap.size() > 1) {
					result.message = iDidApplication.getInstance().getString(R.string.sayCannotResolveName);
					result.succeeded = false;
				}
				else {
					friend = friendMap.values().iterator().next();
				}
			}
			else {
				friend = friends.get(0);
			}
			if (friend != null) {
				result.recipient = friend;
				if (friend.getMobileNumber() != null && !friend.getMobileNumber().isEmpty()) {
					for (String name : names) {
						text = text.toLowerCase().replaceFirst("\\b" + name.toLowerCase() + "\\b", "");
					}
					text = text.trim();
					if (!text.isEmpty()) {
						String firstWord = IdidHelper.firstWord(text);
						// A leading task word is removed, so "to bring bread" is sent as "bring
						// bread".
						if (taskWords.contains(firstWord)) {
							text = text.replaceFirst("\\b" + firstWord + "\\b", "").trim();
						}
					}
					if (actions != null) {
						actions.textNumber = friend.getMobileNumber();
						if (text.trim().isEmpty()) {
							// An empty message is replaced by a description of the trigger, such
							// as the reached or left place's label.
							actions.text = buildPlaceDescription(json);
						}
						else {
							actions.text = IdidHelper.capitalize(text);
						}
						result.succeeded = true;
						result.message = null;
						result.replyText = text;
					}
					else {
						// Immediate send: the textDone message with succeeded true tells callers
						// the text already went out.
						SmsSender.getInstance().sendSms(friend.getMobileNumber(), IdidHelper.capitalize(text));
						result.message = iDidApplication.getInstance().getString(R.string.textDone);
						result.succeeded = true;
					}
				}
				else {
					result.message = iDidApplication.getInstance().getString(R.string.errorNoMobileNumber)
							.replace("%s", friend.getFirstName());
					result.succeeded = false;
				}
			}
		}
		else {
			result.message = iDidApplication.getInstance().getString(R.string.sayCannotFindContact);
			result.succeeded = false;
		}
		return result;
	}

	/**
	 * Both reply helpers pass quietReply through and do nothing while no callback is set.
	 */
	private void replyError(String text) {
		if (replyCallback != null) {
			replyCallback.respondError(quietReply, text);
		}
	}

	private void replyMessage(String text) {
		if (replyCallback != null) {
			replyCallback.respond(quietReply, text);
		}
	}

	/**
	 * Process reminder utterance
	 */
	private boolean processUtterance(String utt) {
		Log.d(logTag, "Process: " + utt);

		// Dispatches on the first token: a condition word goes to processCondition, a time or
		// place word to processPlaceOrTime. Otherwise, when an action is set and any subject word
		// appears, the leading words are tried as a person, and failing that, the whole sentence
		// is parsed as a task.
		StringTokenizer tokenizer = new StringTokenizer(utt);
		if (tokenizer.hasMoreTokens()) {
			String firstWord = tokenizer.nextToken();
			if (conditionWords.contains(firstWord)) {
				return processCondition(utt);
			}
			if (timeWords.contains(firstWord) || placeWords.contains(firstWord)) {
				return processPlaceOrTime(utt);
			}
			// Second level decision needed
			boolean targetFirst = false;
			if (action != null && !action.isEmpty()) {
				tokenizer = new StringTokenizer(utt);
				while (tokenizer.hasMoreTokens()) {
					String word = tokenizer.nextToken();
					if (subjectWords.contains(word)) {
						targetFirst = true;
						break;
					}
				}
			}
			if (targetFirst) {
				// If the leading words do not resolve to a person, the same sentence is parsed as
				// a plain task.
				if (!processTargetFirst(utt)) {
					processTask(utt);
				}
				return true;
			}
			return processTask(utt);
		}

		return true;
	}

	/**
	 * Process place or time
	 */
	private boolean processPlaceOrTime(String utt) {
		// "at" can begin either a time or a place: "at 5 pm" goes to processTime while "at the
		// bank" goes to processPlace.
		Log.d(logTag, "ProcessPlaceOrTime: " + utt);

		StringTokenizer preTokens = new StringTokenizer(utt);
		if (preTokens.hasMoreTokens()) {
			String word = preTokens.nextToken();
			if (word.equalsIgnoreCase(iDidApplication.getInstance().getString(R.string.commandAt))) {
				// Determine if place or time
				if (isAtTimeExpression(utt)) {
					return processTime(utt);
				}
				return processPlace(utt);
			}
			// Time words are tested before place words, so a word in both lists starts a time
			// phrase here.
			if (timeWords.contains(word) || timeValueWords.contains(word)) {
				return processTime(utt);
			}
			else if (placeWords.contains(word)) {
				return processPlace(utt);
			}
		}
		return true;
	}

	/**
	 * Process target first utterance
	 */
	private boolean processTargetFirst(String utt) {
		// Leading words up to the first condition, task, time or place word are taken as the
		// person; LocationCommandHelper command words are removed from them before resolving. For
		// "my sister to buy milk", person is "my sister" and "to buy milk" goes to processTask.
		Log.d(logTag, "ProcessTarget: " + utt);

		boolean nextCondition = false;
		boolean nextTask = false;
		boolean nextPlaceOrTime = false;
		StringTokenizer tokenizer = new StringTokenizer(utt);
		String subjectPart = "";
		while (tokenizer.hasMoreTokens()) {
			String word = tokenizer.nextToken();
			if (conditionWords.contains(word)) {
				nextCondition = true;
				break;
			}
			if (taskWords.contains(word)) {
				nextTask = true;
				break;
			}
			if (timeWords.contains(word) || timeValueWords.contains(word) || placeWords.contains(word)) {
				nextPlaceOrTime = true;
				break;
			}
			subjectPart = subjectPart.concat(word).concat(" ");
		}
		person = utt.substring(0, subjectPart.trim().length());

		for (String purge : LocationCommandHelper.getInstance().commandWords) {
			person = person.replaceAll("\\b" + purge + "\\b", "").trim();
		}
		// An unresolvable person is dropped and false is returned, so processUtterance parses the
		// sentence as a task instead.
		if (!resolveTarget(person)) {
			person = null;
			return false;
		}
		String rest = subjectPart.length() < utt.length() ? utt.substring(subjectPart.length()) : "";
		rest = rest.trim();

		if (nextCondition) {
			return processCondition(rest);
		}
		if (nextTask) {
			return processTask(rest);
		}
		if (nextPlaceOrTime) {
			return processPlaceOrTime(rest);
		}
		return true;
	}

	/**
	 * Process condition
	 */
	private boolean processCondition(String utt) {
		// Skips leading condition words, takes the words up to the next time, place or task word
		// as the subject, then passes the remainder on. In "when i get home", "i" becomes the
		// subject (empty, since it is a self word) and "get home" goes to processPlaceOrTime.
		Log.d(logTag, "ProcessCondition: " + utt);

		StringTokenizer tokenizer = new StringTokenizer(utt);
		String preCondition = "";
		while (tokenizer.hasMoreTokens()) {
			String word = tokenizer.nextToken();
			if (!conditionWords.contains(word)) {
				break;
			}
			preCondition = preCondition.concat(word).concat(" ");
		}
		String rest = preCondition.length() < utt.length() ? utt.substring(preCondition.length()) : "";
		rest = rest.trim();

		tokenizer = new StringTokenizer(rest);
		boolean nextTask = false;
		boolean nextPlaceOrTime = false;
		String condition = "";
		while (tokenizer.hasMoreTokens()) {
			String word = tokenizer.nextToken();
			// Time and place words are tested before task words, so the "to" word, which is in
			// both place and task lists, continues as a place here.
			if (timeWords.contains(word) || timeValueWords.contains(word) || placeWords.contains(word)) {
				nextPlaceOrTime = true;
				break;
			}
			if (taskWords.contains(word)) {
				nextTask = true;
				break;
			}
			condition = condition.concat(word).concat(" ");
		}
		setSubject(rest.substring(0, condition.trim().length()));
		rest = condition.length() < rest.length() ? rest.substring(condition.length()) : "";
		rest = rest.trim();

		if (nextPlaceOrTime) {
			return processPlaceOrTime(rest);
		}
		if (nextTask) {
			return processTask(rest);
		}
		return true;
	}

	/**
	 * Process time
	 */
	private boolean processTime(String utt) {
		// Leading time words set flags: "next" and "this" set next, "every" sets repeating, "every
		// other" sets everyOther instead, and "in" sets delayed and next. The words up to the next
		// condition, task or place word are handed to parseTime.
		Log.d(logTag, "ProcessTime: " + utt);

		StringTokenizer tokenizer = new StringTokenizer(utt);
		String preTime = "";
		while (tokenizer.hasMoreTokens()) {
			String word = tokenizer.nextToken();
			if (!timeWords.contains(word)) {
				break;
			}
			preTime = preTime.concat(word).concat(" ");
			if (word.equalsIgnoreCase(iDidApplication.getInstance().getString(R.string.commandNext))) {
				next = true;
			}
			else if (word.equalsIgnoreCase(iDidApplication.getInstance().getString(R.string.commandEvery))) {
				repeating = true;
				// The word after "every" is read ahead; when it is not "other" it is left out of
				// preTime, and because rest is cut by preTime's length it is read again below. For
				// "every monday", rest is "monday".
				if (tokenizer.hasMoreTokens()) {
					String word2 = tokenizer.nextToken();
					if (word2.equalsIgnoreCase(iDidApplication.getInstance().getString(R.string.commandOther))) {
						preTime = preTime.concat(word2).concat(" ");
						everyOther = true;
						repeating = false;
					}
				}
			}
			else if (word.equalsIgnoreCase(iDidApplication.getInstance().getString(R.string.commandThis))) {
				next = true;
			}
			else if (word.equalsIgnoreCase(iDidApplication.getInstance().getString(R.string.commandIn))) {
				delayed = true;
				next = true;
			}
		}
		String rest = preTime.length() < utt.length() ? utt.substring(preTime.length()) : "";
		rest = rest.trim();

		tokenizer = new StringTokenizer(rest);
		boolean nextCondition = false;
		boolean nextTask = false;
		boolean nextPlace = false;
		String timeSpecifier = "";
		while (tokenizer.hasMoreTokens()) {
			String word = tokenizer.nextToken();
			if (conditionWords.contains(word)) {
				nextCondition = true;
				break;
			}
			// Task words are tested before place words here, so in "in 10 minutes to call back"
			// the "to" word starts the task: parseTime gets "10 minutes" and processTask gets "to
			// call back".
			if (taskWords.contains(word)) {
				nextTask = true;
				break;
			}
			if (placeWords.contains(word)) {
				nextPlace = true;
				break;
			}
			timeSpecifier = timeSpecifier.concat(word).concat(" ");
		}
		parseTime(rest.substring(0, timeSpecifier.trim().length()));
		rest = timeSpecifier.length() < rest.length() ? rest.substring(timeSpecifier.length()) : "";
		rest = rest.trim();

		// A following place phrase is handled first, then a condition, then a task.
		if (nextPlace) {
			return processPlace(rest);
		}
		if (nextCondition) {
			return processCondition(rest);
		}
		if (nextTask) {
			return processTask(rest);
		}
		return true;
	}

	/**
	 * Process place
	 */
	private boolean processPlace(String utt) {
		Log.d(logTag, "ProcessPlace: " + utt);

		// processPlace can call itself again through the nextTime branch when the following words
		// start with a place word and are not an "at <time>" expression. The counter caps this at
		// four entries per command; placeAttempts is cleared only by reset.
		if (placeAttempts > 3) {
			return true;
		}
		placeAttempts += 1;

		// Words before the first place word are dropped. The run of place words after it is
		// collected, with near and leave words setting nearby and leaving; the words after that
		// run, up to a condition, task or time word, are the place text.
		StringTokenizer tokenizer = new StringTokenizer(utt);
		String preTime = "";
		while (tokenizer.hasMoreTokens()) {
			String word = tokenizer.nextToken();
			if (!placeWords.contains(word)) {
				preTime = preTime.concat(word).concat(" ");
				continue;
			}
			utt = preTime.length() < utt.length() ? utt.substring(preTime.length()) : "";
			utt = utt.trim();
			tokenizer = new StringTokenizer(utt);
			preTime = "";
			while (tokenizer.hasMoreTokens()) {
				word = tokenizer.nextToken();
				if (!placeWords.contains(word)) {
					break;
				}
				if (nearWords.contains(word)) {
					nearby = true;
				}
				if (leaveWords.contains(word)) {
					leaving = true;
				}
				preTime = preTime.concat(word).concat(" ");
			}
			// A near word overrides a leave word, so the trigger is approaching rather than
			// leaving.
			if (nearby) {
				leaving = false;
			}
			break;
		}
		String place = "".concat(preTime);
		String rest = preTime.length() < utt.length() ? utt.substring(preTime.length()) : "";
		rest = rest.trim();
		tokenizer = new StringTokenizer(rest);
		boolean nextCondition = false;
		boolean nextTask = false;
		boolean nextTime = false;
		String pendingTime = "";
		while (tokenizer.hasMoreTokens()) {
			String word = tokenizer.nextToken();
			if (conditionWords.contains(word)) {
				nextCondition = true;
				break;
			}
			if (taskWords.contains(word)) {
				nextTask = true;
				break;
			}
			if (timeWords.contains(word) || timeValueWords.contains(word)) {
				nextTime = true;
				break;
			}
			pendingTime = pendingTime.concat(word).concat(" ");
		}
		// On a second place phrase the earlier one is appended to the task, so only the last
		// phrase read is treated as the place. In "at the bank at the post office", the first
		// phrase ends up in the task.
		if (pendingPlaceText != null && !pendingPlaceText.isEmpty()) {
			task = task.concat(pendingPlaceText);
		}
		pendingPlaceText = place.concat(rest.substring(0, pendingTime.trim().length()));
		setPlaceFromText(rest.substring(0, pendingTime.trim().length()));
		rest = pendingTime.length() < rest.length() ? rest.substring(pendingTime.length()) : "";
		rest = rest.trim();

		// After the place, "at" plus a number or night, or any non-place word, is a time; another
		// place word starts a new place phrase. "at the bank at 5" continues with processTime("at
		// 5").
		if (nextTime) {
			return isAtTimeExpression(rest) || !placeWords.contains(IdidHelper.firstWord(rest)) ? processTime(rest)
					: processPlace(rest);
		}
		if (nextCondition) {
			return processCondition(rest);
		}
		if (nextTask) {
			return processTask(rest);
		}
		return true;
	}

	/**
	 * Process task
	 */
	private boolean processTask(String utt) {
		// Leading task words are skipped and the following words are appended to the task until a
		// condition, time or place word. The "on" word is read ahead: "on monday" starts a time,
		// "on" with another word stays in the task and the following words become a condition, and
		// "on" at the end stays in the task.
		Log.d(logTag, "ProcessTask: " + utt);

		StringTokenizer tokenizer = new StringTokenizer(utt);
		String preTask = "";
		while (tokenizer.hasMoreTokens()) {
			String word = tokenizer.nextToken();
			if (!taskWords.contains(word)) {
				break;
			}
			preTask = preTask.concat(word).concat(" ");
		}
		String rest = preTask.length() < utt.length() ? utt.substring(preTask.length()) : "";
		rest = rest.trim();
		tokenizer = new StringTokenizer(rest);
		boolean nextCondition = false;
		boolean nextTime = false;
		String task = "";
		while (tokenizer.hasMoreTokens()) {
			String word = tokenizer.nextToken();
			if (conditionWords.contains(word)) {
				if (word.equalsIgnoreCase(iDidApplication.getInstance().getString(R.string.commandOn))) {
					if (tokenizer.hasMoreTokens()) {
						word = tokenizer.nextToken();
						if (timeValueWords.contains(word)) {
							nextTime = true;
						}
						else {
							// For "turn on the lamp" the task becomes "turn on " and
							// processCondition receives "the lamp", which becomes the subject that
							// device matching later reads.
							nextCondition = true;
							task = task.concat(iDidApplication.getInstance().getString(R.string.commandOn)).concat(" ");
						}
					}
					else {
						task = task.concat(iDidApplication.getInstance().getString(R.string.commandOn)).concat(" ");
					}
				}
				else {
					nextCondition = true;
				}
				break;
			}
			if (timeWords.contains(word) || timeValueWords.contains(word) || placeWords.contains(word)) {
				nextTime = true;
				break;
			}
			task = task.concat(word).concat(" ");
		}
		// Pieces from separate calls accumulate, each followed by a space, into the task field;
		// the local task only measures how much of rest was used.
		this.task = this.task.concat(rest.substring(0, task.trim().length())).concat(" ");
		rest = task.length() < rest.length() ? rest.substring(task.length()) : "";
		rest = rest.trim();

		if (nextCondition) {
			return processCondition(rest);
		}
		if (nextTime) {
			return processPlaceOrTime(rest);
		}
		return true;
	}

	/**
	 * Only the first non-empty subject is kept. An empty subject falls back to person. Without an
	 * action, any LocationCommandHelper command word inside the subject is removed and becomes the
	 * action, the last one found winning. A self pronoun gives an empty subject and any other
	 * pronoun gives person.
	 */
	private void setSubject(String subject) {
		if (this.subject == null || this.subject.isEmpty()) {
			if (subject == null || subject.isEmpty()) {
				this.subject = person;
				return;
			}
			if (action == null || action.isEmpty()) {
				for (String purge : LocationCommandHelper.getInstance().commandWords) {
					if (subject.contains(purge)) {
						subject = subject.replaceAll(purge, "");
						action = purge;
					}
				}
			}
			if (pronounWords.contains(subject)) {
				if (selfWords.contains(subject)) {
					this.subject = "";
				}
				else {
					this.subject = person;
				}
			}
			else {
				this.subject = subject;
			}
		}
	}

	/**
	 * True only for "at" followed by the night word, a number word or digits: "at 7" and "at
	 * seven" pass, "at home" does not. A match also clears delayed, because a clock time is not an
	 * offset.
	 */
	private boolean isAtTimeExpression(String utt) {
		if (utt == null || utt.isEmpty()) {
			return false;
		}
		StringTokenizer tokenizer = new StringTokenizer(utt);
		if (tokenizer.hasMoreTokens()) {
			String word = tokenizer.nextToken();
			if (!word.equalsIgnoreCase(iDidApplication.getInstance().getString(R.string.commandAt))) {
				return false;
			}
			if (tokenizer.hasMoreTokens()) {
				word = tokenizer.nextToken();
				if (word.equals(iDidApplication.getInstance().getString(R.string.commandNight)) || numberWords.contains(word)
						|| isNumber(word)) {
					delayed = false;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Reads one time phrase into the time fields. The night word only sets dark. A plural day sets
	 * repeating and a day word sets dayName. Otherwise digits are joined with ":" and unit words
	 * set hours, minutes, 24-hour, am or pm; "7 30 pm" gives time "7:30" with pm.
	 */
	private void parseTime(String dayOrTime) {
		if (IdidHelper.containsWord(dayOrTime, iDidApplication.getInstance().getString(R.string.commandNight))) {
			dark = true;
			return;
		}
		if (pluralDayWords.contains(dayOrTime)) {
			repeating = true;
			dayOrTime = pluralDayMap.get(dayOrTime);
		}
		if (dayWords.contains(dayOrTime)) {
			dayName = dayOrTime;
			return;
		}

		for (String word : approxWords) {
			dayOrTime = dayOrTime.replaceAll(word, "");
			break;
		}

		StringTokenizer tokenizer = new StringTokenizer(dayOrTime);
		StringBuilder timeExpression = new StringBuilder();
		int timeTokens = 0;
		while (tokenizer.hasMoreTokens()) {
			String word = tokenizer.nextToken();
			if (numberWords.contains(word)) {
				numberTokens.add(word);
			}
			else if (word.equalsIgnoreCase(iDidApplication.getInstance().getString(R.string.commandHour))
					|| word.equalsIgnoreCase(iDidApplication.getInstance().getString(R.string.commandHours))) {
				hours = true;
				delayed = true;
			}
			else if (word.equalsIgnoreCase(iDidApplication.getInstance().getString(R.string.commandMinutes))) {
				minutes = true;
				delayed = true;
			}
			else if (word.equalsIgnoreCase(iDidApplication.getInstance().getString(R.string.commandHundred))) {
				twentyFourHour = true;
				delayed = false;
			}
			else if (word.equalsIgnoreCase(iDidApplication.getInstance().getString(R.string.commandAM))) {
				am = true;
				delayed = false;
			}
			else if (word.equalsIgnoreCase(iDidApplication.getInstance().getString(R.string.commandPM))) {
				pm = true;
				delayed = false;
			}
			else {
				try {
					Integer i = Integer.valueOf(word);
					// Each digit token after the first is preceded by a colon, so "7 30" gives
					// "7:30".
					if (timeTokens > 0) {
						timeExpression.append(":");
					}
					timeExpression.append(i.intValue());
					timeTokens += 1;
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		time = timeExpression.toString();

		// With no digits and no delay, number words give the time: "seven thirty" gives "7:30". A
		// delay keeps time empty, so "ten minutes" leaves time "" with "ten" kept in numberTokens.
		if (time.isEmpty() && !numberTokens.isEmpty() && !delayed) {
			int i = 0;
			for (String token : numberTokens) {
				i += 1;
				Integer number = numberValues.get(token);
				if (number != null) {
					timeExpression.append(number.intValue());
					if (i < numberTokens.size()) {
						timeExpression.append(":");
					}
				}
			}
			time = timeExpression.toString();
		}
	}

	/**
	 * Stores the JSON place prefix and reads the trigger kind from it. Only the first near word
	 * and the first leave word matter, and near wins over leave.
	 */
	private void setPlaceQuery(String place) {
		placeQuery = place;
		for (String near : this.nearWords) {
			if (IdidHelper.containsWord(place, near)) {
				nearby = true;
				break;
			}
		}
		for (String depart : this.leaveWords) {
			if (IdidHelper.containsWord(place, depart)) {
				leaving = true;
				break;
			}
		}
		if (nearby) {
			leaving = false;
		}
	}

	/**
	 * Removes the first near word and the first leave word, setting the flags, then strips every
	 * place word. Empty text becomes "here" for the user's own reminder or "there" when it is
	 * about someone, so "near " alone gives place "here".
	 */
	private void setPlaceFromText(String place) {
		for (String near : this.nearWords) {
			if (IdidHelper.containsWord(place, near)) {
				nearby = true;
				place = place.replaceFirst("\\b" + near + "\\b", "");
				break;
			}
		}
		for (String leave : this.leaveWords) {
			if (IdidHelper.containsWord(place, leave)) {
				leaving = true;
				place = place.replaceFirst("\\b" + leave + "\\b", "");
				break;
			}
		}
		if (nearby) {
			leaving = false;
		}
		String simplePlace = IdidHelper.removeWords(placeWords, place);
		if (simplePlace.isEmpty()) {
			if (subject == null || subject.isEmpty()) {
				simplePlace = iDidApplication.getInstance().getString(R.string.commandHere);
			}
			else {
				simplePlace = iDidApplication.getInstance().getString(R.string.commandThere);
			}
		}
		this.place = simplePlace;
	}

	private boolean isNumber(String text) {
		try {
			Integer.parseInt(text);
			return true;
		}
		catch (Exception ex) {
		}
		return false;
	}

	/**
	 * Each entry point must call this first, because the parsers only add to these fields and
	 * never clear them; leftovers would merge into the next command.
	 */
	private void reset() {
		replyCallback = null;
		action = null;
		person = null;
		nearby = false;
		place = null;
		task = "";
		repeating = false;
		everyOther = false;
		subject = null;
		notify = true;
		leaving = false;
		dayName = null;
		hours = false;
		minutes = false;
		twentyFourHour = false;
		numberTokens.clear();
		am = false;
		pm = false;
		delayed = false;
		time = null;
		sharedWith = null;
		targetPlace = null;
		dark = false;
		placeQuery = null;
		pendingNoteId = null;
		pendingAlertId = null;
		pendingPlaceText = null;
		placeAttempts = 0;

		currentActions = null;
		proximityActions = null;
		currentAlert = null;
		authorization = null;
		pendingAutomation = null;
	}

	private void logState() {
		StringBuilder log = new StringBuilder();
		log.append("\r\nAction: " + action).append("\r\nAuthorization: " + authorization)
				.append("\r\nTarget: " + person).append("\r\nSubject: " + subject)
				.append("\r\nQuietly: " + !notify).append("\r\nTask: " + task).append("\r\nDay: " + dayName)
				.append("\r\nEvery: " + repeating).append("\r\nEvery other: " + everyOther)
				.append("\r\nTime: " + time).append("\r\nAM: " + am).append("\r\nPM: " + pm)
				.append("\r\nTwenty Four: " + twentyFourHour).append("\r\nDelay: " + delayed)
				.append("\r\nHours: " + hours).append("\r\nMinutes: " + minutes).append("\r\nDark: " + dark)
				.append("\r\nPlace: " + place).append("\r\nLeave: " + leaving).append("\r\nNear: " + nearby);
	}

	/**
	 * Builds the reminder note from the parsed flags. With a resolved place the note is saved at
	 * once; without one it becomes a smart note whose place types are found on a background task.
	 */
	private void createNote() {
		final NoteInfo info = new NoteInfo();
		info.setText(task);
		if (notify) {
			info.setAutoPlay(true);
		}
		else {
			info.setAutoPlay(false);
		}
		if (leaving) {
			info.setRaiseOnLeave(true);
		}
		if (nearby) {
			info.setRaiseBeforeArrive(true);
		}
		if (next) {
			info.setRaiseOnce(true);
		}
		if (sharedWith != null && !sharedWith.isEmpty()) {
			info.setSharedWith(sharedWith);
		}
		info.setDay(capitalizedDay(dayName));
		if (targetPlace != null) {
			fillPlaceDetails(info, targetPlace);
			saveNoteInfo(info);
		}
		else {
			createSmartNote(info);
		}
	}

	/**
	 * Returns true, without sharing, for an empty target or a self word. Otherwise true only when
	 * an e-mail is found: the first friend among the name's e-mails, or else all e-mails of a
	 * contact whose name is unique.
	 */
	private boolean resolveTarget(String target) {
		if (target == null || target.isEmpty() || selfWords.contains(target)) {
			return true;
		}
		List<String> emails = FriendInfo.getEmailsForName(target);
		if (emails == null || emails.isEmpty()) {
			return false;
		}
		FriendInfo info = FriendLookup.getInstance().findFirstFriend(emails);
		if (info != null) {
			sharedWith = new ArrayList<String>(1);
			sharedWith.add(info.getEmail());
		}
		else {
			emails = FriendInfo.getEmailsForUniqueContactName(target);
			if (emails != null && !emails.isEmpty()) {
				sharedWith = emails;
			}
		}
		return sharedWith != null;
	}

	/**
	 * Same lookup order as resolveTarget, but returns the addresses without touching sharedWith; a
	 * null or empty first lookup is returned as is.
	 */
	private List<String> findEmailsForName(String name) {
		List<String> emails = FriendInfo.getEmailsForName(name);
		if (emails == null || emails.isEmpty()) {
			return emails;
		}
		FriendInfo info = FriendLookup.getInstance().findFirstFriend(emails);
		if (info != null) {
			emails = new ArrayList<String>(1);
			emails.add(info.getEmail());
		}
		else {
			emails = FriendInfo.getEmailsForUniqueContactName(name);
		}
		return emails;
	}

	/**
	 * Text sent when a deferred SMS has no message of its own. Place actions give "left",
	 * "approaching" or "reached" plus the place label; an alert gives the friend's first name and
	 * the place or "nearby"; a JSON event gives the drive, sleep or meeting phrase.
	 */
	private String buildPlaceDescription(JSONObject json) {
		StringBuilder description = new StringBuilder();
		if (proximityActions != null) {
			if (leaving) {
				// The place key is read from launchAppPackage, which prepareAlertActions sets to
				// the target place id.
				Venue target = PlaceDatabase.getInstance().getPlaceByKey(proximityActions.onExitActions.launchAppPackage);
				if (target != null) {
					description.append(iDidApplication.getInstance().getString(R.string.textLeft)).append(" ")
							.append(target.getLabel());
				}
			}
			else if (nearby) {
				Venue target = PlaceDatabase.getInstance().getPlaceByKey(
						proximityActions.onDwellActions.launchAppPackage);
				if (target != null) {
					description.append(iDidApplication.getInstance().getString(R.string.textApproaching)).append(" ")
							.append(target.getLabel());
				}
			}
			else {
				Venue target = PlaceDatabase.getInstance().getPlaceByKey(
						proximityActions.onEnterActions.launchAppPackage);
				if (target != null) {
					description.append(iDidApplication.getInstance().getString(R.string.textReached)).append(" ")
							.append(target.getLabel());
				}
			}
		}
		else if (currentAlert != null) {
			if (currentAlert.query != null && !currentAlert.query.isEmpty()) {
				FriendInfo info = FriendInfo.populateFromEmail(currentAlert.query);
				if (info != null) {
					description.append(info.getFirstName()).append(iDidApplication.getInstance().getString(R.string.textIs));
				}
			}
			if (targetPlace != null) {
				Venue target = PlaceDatabase.getInstance().getPlaceByKey(currentAlert.placeId);
				if (target != null) {
					description.append(iDidApplication.getInstance().getString(R.string.textApproaching)).append(" ")
							.append(target.getLabel());
				}
			}
			else {
				description.append(iDidApplication.getInstance().getString(R.string.textNearby))
						.append(iDidApplication.getInstance().getString(R.string.textPeriod));
			}
		}
		else if (json != null) {
			try {
				// With no event key, getString throws and the description stays empty; the
				// exception is only logged.
				if (driveWords.contains(json.getString("event"))) {
					if (json.has("event_prefix") && stopWords.contains(json.getString("event_prefix"))) {
						description.append(iDidApplication.getInstance().getString(R.string.textStoppedDriving));
					}
					else {
						description.append(iDidApplication.getInstance().getString(R.string.textStartedDriving));
					}
				}
				else if (sleepWords.contains(json.getString("event"))) {
					if (json.has("event_prefix") && startWords.contains(json.getString("event_prefix"))) {
						description.append(iDidApplication.getInstance().getString(R.string.textStartedSleeping));
					}
					else {
						description.append(iDidApplication.getInstance().getString(R.string.textStoppedSleeping));
					}
				}
				else if (meetWords.contains(json.getString("event"))) {
					if (json.has("event_prefix") && stopWords.contains(json.getString("event_prefix"))) {
						description.append(iDidApplication.getInstance()
								.getString(R.string.textFinishedMeeting)
								.replaceFirst("sss", json.has("person_two") ? json.getString("person_two") : ""));
					}
					else {
						description.append(iDidApplication.getInstance()
								.getString(R.string.textStartedMeeting)
								.replaceFirst("sss", json.has("person_two") ? json.getString("person_two") : ""));
					}
				}
			}
			catch (JSONException jex) {
				IdidHelper.logException(logTag, jex);
			}
		}
		return description.toString();
	}

	/**
	 * Decides where the actions will be stored. Without recipients and with a known saved place,
	 * the place's own exit, dwell or enter actions are used. Otherwise, with a place or
	 * recipients, an alert is found or created and its actions are used. With neither,
	 * currentActions stays null and finishAction makes a note.
	 */
	private void prepareAlertActions() {
		Venue mainPlace = targetPlace != null ? PlaceDatabase.getInstance().getPlaceByKey(targetPlace.id) : null;
		// For the text action, a recipient counts only when the subject is someone other than the
		// user, since the message itself goes to the friend; for other actions sharedWith always
		// counts.
		List<String> sharedRecipients = iDidApplication.getInstance().getString(R.string.commandText).equals(action) ? (subject != null
				&& !subject.isEmpty() && !IdidHelper.containsIgnoreCase(selfWords, subject)) ? sharedWith : null
				: sharedWith;
		if ((sharedRecipients == null || sharedRecipients.isEmpty()) && targetPlace != null && mainPlace != null) {
			if (mainPlace.place == null) {
				mainPlace.place = new Place();
			}
			proximityActions = mainPlace.place;
			proximityActions.onExitActions.launchAppPackage = targetPlace.id;
			currentActions = leaving ? proximityActions.onExitActions : nearby ? proximityActions.onDwellActions
					: proximityActions.onEnterActions;
			currentActions.launchAppPackage = targetPlace.id;
		}
		if (proximityActions == null && (targetPlace != null || (sharedRecipients != null && !sharedRecipients.isEmpty()))) {
			currentAlert = findAlertActions(sharedRecipients, targetPlace, nearby);
			if (currentAlert == null) {
				currentAlert = AlertActionsManager.getInstance().createAlertActions();
				if (targetPlace != null) {
					currentAlert.placeId = targetPlace.id;
					currentAlert.address = targetPlace.address;
					// The alert radius is the saved place's radius, or 300 when the place is not
					// saved. Approaching adds 3218: a radius of 100 becomes 3318, which
					// findAlertActions then treats as an approaching alert because it is above
					// 1609.
					currentAlert.setDistance(mainPlace != null ? mainPlace.radius : 300);
					if (nearby) {
						currentAlert.setDistance(currentAlert.getDistance() + 3218);
					}
					currentAlert.setLocation(targetPlace.location);
					currentAlert.placeName = targetPlace.userName != null && !targetPlace.userName.isEmpty() ? targetPlace.userName
							: targetPlace.name;
				}
				if (sharedRecipients != null && !sharedRecipients.isEmpty()) {
					// An alert follows one friend: only the first recipient's e-mail is stored as
					// the query.
					currentAlert.query = sharedRecipients.get(0);
				}
			}
			currentActions = currentAlert.actions;
		}
	}

	/**
	 * onAutomation receives the first device automation built from the task; onFallback runs when
	 * no device matched. Both are called on the main thread from onPostExecute.
	 */
	interface AutomationCallback {
		public void onAutomation(Automation automation);

		public void onFallback();
	}

	/**
	 * An empty task or null callback returns before either callback runs, so the command gets no
	 * reply. The device list is read on a background thread and refreshed from the registry when
	 * empty.
	 */
	private void executeAutomationOrFallback(final AutomationCallback callback) {
		Log.d(logTag, "createAutomation");
		if (callback == null) {
			return;
		}
		if (task == null || task.isEmpty()) {
			return;
		}

		new AsyncTask<Void, Void, Collection<iDidDevice>>() {
			@Override
			protected Collection<iDidDevice> doInBackground(Void... params) {
				Collection<iDidDevice> devices = DeviceRegistry.getInstance().getDevices();
				if (devices == null || devices.isEmpty()) {
					devices = DeviceRegistry.getInstance().refreshDevices();
				}

				return devices;
			}

			@Override
			protected void onPostExecute(Collection<iDidDevice> devices) {
				super.onPostExecute(devices);

				if (devices != null && !devices.isEmpty()) {
					// "On" followed by other words opens a condition (processTask), so in "turn on
					// the lamp" the device is named in the subject.
					String named = subject != null ? task + " " + subject : task;
					for (iDidDevice device : devices) {
						if (device.name != null) {
							Log.d(logTag, "Proccessing device: " + device.name);
							// A device matches when its lowercased name, or that name plus "s",
							// appears as whole words in the task or subject. A device named "Lamp"
							// therefore matches "turn off the lamps". The first matching device that
							// yields an automation wins, and the rest are not tried.
							if (IdidHelper.containsWord(named,
									device.name.toLowerCase(Locale.getDefault()))
									|| IdidHelper.containsWord(named, device.name.toLowerCase(Locale
											.getDefault()) + "s")) {
								Automation automation = createAutomationFor(device);
								if (automation != null) {
									callback.onAutomation(automation);
									return;
								}
							}
						}
					}
				}

				callback.onFallback();
			}
		}.execute();
	}

	/**
	 * Saves whatever currentActions holds. With no actions the command becomes a note. The task is
	 * added as a note line only when no automation was stored.
	 */
	private void finishAction() {
		if (currentActions == null) {
			createNote();
			return;
		}
		if (currentActions.automations.automations == null || currentActions.automations.automations.isEmpty()) {
			if (task != null && !task.isEmpty()) {
				currentActions.notes = currentActions.notes != null ? currentActions.notes
						.concat(System.getProperty("line.separator")).concat(IdidHelper.capitalize(task))
						: IdidHelper.capitalize(task);
			}
		}

		if (currentAlert != null) {
			// The pending id is recorded before the save so that the alert-added broadcast for
			// this save can be matched in onReceive.
			pendingAlertId = currentAlert.globalId;
			AlertActionsManager.getInstance().saveAlertActions(currentAlert);
		}
		else {
			Venue mainPlace = PlaceDatabase.getInstance().getPlaceByKey(targetPlace.id);
			if (mainPlace != null) {
				// The saved place gets the proximity actions, and the place actions screen is
				// opened before the confirmation is spoken.
				mainPlace.place = proximityActions;
				PlaceDatabase.getInstance().savePlace(mainPlace);
				IdidHelper.openPlaceActions(iDidApplication.getInstance(), mainPlace.id, null, null);
				replyMessage(describeActionCreated(proximityActions));
			}
			else {
				targetPlace.place = proximityActions;
				targetPlace.userName = targetPlace.name;
				PlaceDatabase.getInstance().savePlace(targetPlace);
				PlaceDatabase.getInstance().savePlace(mainPlace);
			}
		}
	}

	/**
	 * Returns the first alert that matches place and recipient, place only, or recipient only,
	 * depending on which arguments are given. Distance also has to agree: an approaching search
	 * needs a distance above 1609 and a plain search needs 1609 or less. An alert at 3518 matches
	 * an approaching search, while one at 300 does not.
	 */
	private AlertActions findAlertActions(List<String> recipients, Venue place, boolean approaching) {
		List<AlertActions> allAlerts = AlertActionsDatabase.getInstance().getAll();
		if (allAlerts != null) {
			for (AlertActions alert : allAlerts) {
				if (place != null && recipients != null && !recipients.isEmpty()) {
					if (alert.placeId != null && place.id.equals(alert.placeId) && recipients.contains(alert.query)) {
						if (((approaching && alert.getDistance() <= 1609) || (!approaching && alert.getDistance() > 1609))) {
							continue;
						}
						return alert;
					}
				}
				else if (place != null) {
					if (alert.placeId != null && place.id.equals(alert.placeId)) {
						if (((approaching && alert.getDistance() <= 1609) || (!approaching && alert.getDistance() > 1609))) {
							continue;
						}
						return alert;
					}
				}
				else if (recipients != null && !recipients.isEmpty()) {
					if (recipients.contains(alert.query)) {
						if (((approaching && alert.getDistance() <= 1609) || (!approaching && alert.getDistance() > 1609))) {
							continue;
						}
						return alert;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Builds an automation for one device from the task words. The thermostat type under the
	 * thermostat maker goes through createThermostatAction and gives null when that returns null;
	 * any other device always gives an automation.
	 */
	private Automation createAutomationFor(iDidDevice onlyDevice) {
		if (task == null || task.isEmpty()) {
			return null;
		}
		boolean hasAutomation = false;
		Automation automation = Automation.createNewAutomation();
		automation.secure = notify;
		// maker holds the device's global id and name holds its maker string; executeAutomation
		// dispatches on name.
		automation.maker = onlyDevice.globalId;
		automation.deviceName = onlyDevice.name;
		automation.type = onlyDevice.type;
		automation.name = onlyDevice.maker;
		automation.device = onlyDevice;
		if (onlyDevice.maker.equals("maker_nest")) {
			if (onlyDevice.type.equals("type_thermostat")) {
				automation.thermostat = createThermostatAction((NestThermostat) onlyDevice.device);
				hasAutomation = automation.thermostat != null;
			}
		}
		else {
			// Off, close, lock and stop are tested before the on-type words, so a task holding
			// both kinds switches the device off. When neither kind appears, state stays unset
			// but the automation is still returned.
			if (IdidHelper.containsWord(task, iDidApplication.getInstance().getString(R.string.commandOff))
					|| IdidHelper.containsWord(task, iDidApplication.getInstance().getString(R.string.commandClose))
					|| IdidHelper.containsWord(task, iDidApplication.getInstance().getString(R.string.commandLock))
					|| IdidHelper.containsWord(task, iDidApplication.getInstance().getString(R.string.commandStop))) {
				automation.state = Boolean.FALSE;
			}
			else if (IdidHelper.containsWord(task, iDidApplication.getInstance().getString(R.string.commandOn))
					|| IdidHelper.containsWord(task, iDidApplication.getInstance().getString(R.string.commandOpen))
					|| IdidHelper.containsWord(task, iDidApplication.getInstance().getString(R.string.commandUnlock))
					|| IdidHelper.containsWord(task, iDidApplication.getInstance().getString(R.string.commandStart))
					|| IdidHelper.containsWord(task, iDidApplication.getInstance().getString(R.string.commandDim))
					|| IdidHelper.containsWord(task, iDidApplication.getInstance().getString(R.string.commandBrighten))) {
				automation.state = Boolean.TRUE;
				// The first number in the task becomes the level, or 100 when there is none: "dim
				// the lamp to 40" gives 40. parseTemperatures also removes "%" and the degree word
				// from the task field itself.
				int[] temperatures = parseTemperatures();
				if (temperatures[0] == -1) {
					automation.level = 100;
				}
				else {
					automation.level = temperatures[0];
				}
			}
			automation.whereIAm = dark;
			hasAutomation = true;
		}
		return hasAutomation ? automation : null;
	}

	/**
	 * Runs an automation at once through the controller for its maker string; each controller's
	 * reply text is spoken through replyMessage. An unknown maker does nothing.
	 */
	private void executeAutomation(Automation automation) {
		Log.d(logTag, "Attempting to execute automation: " + automation.deviceName);

		if (automation.name.equals("maker_nest")) {
			NestAutomationManager.getInstance().applyAutomation(automation, new AutomationSettings() {
				@Override
				public void accept(String arg) {
					replyMessage(arg);
				}
			});
		}
		else if (automation.name.equals("maker_insteon")) {
			InsteonController.getInstance().runAutomation(automation, new AutomationSettings() {
				@Override
				public void accept(String arg) {
					replyMessage(arg);
				}
			});
		}
		else if (automation.name.equals("maker_wemo")) {
			WeMoManager.getInstance().executeAutomation(automation, new AutomationSettings() {
				@Override
				public void accept(String arg) {
					replyMessage(arg);
				}
			});
		}
		else if (automation.name.equals("maker_wink")) {
			WinkController.getInstance().runAutomation(automation, new AutomationSettings() {
				@Override
				public void accept(String arg) {
					replyMessage(arg);
				}
			});
		}
	}

	/**
	 * The "off" word sets mode off. Otherwise a number is required: set or keep gives heat-cool
	 * between number minus 2 and plus 2 ("keep at 70" gives 68 to 72) or between two numbers, and
	 * heat or cool gives a single target. With a number but none of these words, the action is
	 * returned without a mode.
	 */
	private ThermostatAction createThermostatAction(NestThermostat thermostat) {
		if (task == null || task.isEmpty()) {
			return null;
		}
		ThermostatAction action = new ThermostatAction();
		action.announce = notify;
		action.id = thermostat.deviceId;
		action.structureId = thermostat.structureId;
		action.name = thermostat.name;
		if (IdidHelper.containsWord(task, iDidApplication.getInstance().getString(R.string.commandOff))) {
			action.mode = "off";
		}
		else {
			int[] temperatures = parseTemperatures();
			if (temperatures[0] == -1) {
				return null;
			}
			if (IdidHelper.containsWord(task, iDidApplication.getInstance().getString(R.string.commandSet))
					|| IdidHelper.containsWord(task, iDidApplication.getInstance().getString(R.string.commandKeep))) {
				action.mode = "heat-cool";
				if (temperatures[1] == -1) {
					action.minTemp = (long) temperatures[0] - 2;
					action.maxTemp = (long) temperatures[0] + 2;
				}
				else {
					action.minTemp = (long) temperatures[0];
					action.maxTemp = (long) temperatures[1];
				}
			}
			else if (IdidHelper.containsWord(task, iDidApplication.getInstance().getString(R.string.commandHeat))) {
				action.mode = "heat";
				action.target = (long) temperatures[0];
				action.minTemp = (long) temperatures[0];
				action.maxTemp = (long) temperatures[0];
			}
			else if (IdidHelper.containsWord(task, iDidApplication.getInstance().getString(R.string.commandCool))) {
				action.mode = "cool";
				action.target = (long) temperatures[0];
				action.minTemp = (long) temperatures[0];
				action.maxTemp = (long) temperatures[0];
			}
		}
		return action;
	}

	/**
	 * Returns the first two integers in the task, with -1 for any missing: "between 68 and 74"
	 * gives {68, 74} and "70" gives {70, -1}. Tokens with a sign or unit attached are ignored
	 * unless the percent sign or degree word was removed first.
	 */
	private int[] parseTemperatures() {
		int[] temperatures = { -1, -1 };
		task = task.replaceAll("%", "");
		task = task.replaceAll(iDidApplication.getInstance().getString(R.string.textDegrees), "");
		StringTokenizer tokenizer = new StringTokenizer(task);
		int i = 0;
		while (tokenizer.hasMoreTokens()) {
			String word = tokenizer.nextToken();
			if (isNumber(word)) {
				temperatures[i++] = Integer.parseInt(word);
				if (i >= 2) {
					break;
				}
			}
		}
		return temperatures;
	}

	/**
	 * Returns the first plural day word that contains the day, capitalized, so a singular day
	 * comes back as its capitalized plural form; null when day is empty or nothing matches.
	 */
	private String capitalizedDay(String day) {
		if (day != null && !day.isEmpty()) {
			for (String dayWord : this.pluralDayWords) {
				if (dayWord.contains(day.toLowerCase(Locale.getDefault()))) {
					day = dayWord.substring(0, 1).toUpperCase(Locale.getDefault())
							.concat(dayWord.substring(1, dayWord.length()));
					return day;
				}
			}
		}
		return null;
	}

	/**
	 * succeeded false means message holds the error. succeeded with a message means the SMS was
	 * already sent. succeeded with no message means the text was stored on the actions and
	 * replyText holds the cleaned message.
	 */
	class ResolveResult {
		FriendInfo recipient;
		boolean succeeded;
		String message;
		String replyText;
	}

	/**
	 * Finds a Venue for the place text in this order: a "here" reference, a "there" reference, the
	 * saved home or work place, a saved place by exact name, then by similar name. Only when all
	 * fail is a network search started. Every path ends in prepareAndSubmit, even when no place
	 * was found.
	 */
	private void resolvePlace() {
		if (place != null && !place.isEmpty()) {
			Venue result = null;
			if (isHereReference(placeQuery, place)) {
				Location loc = iDidService.getBestLocation(iDidApplication.getInstance());
				if (loc != null) {
					result = PlaceDatabase.getInstance().findPlaceNear(loc);
				}
			}
			else if (isThereReference(placeQuery, place)) {
				Location loc = new Location((String) null);
				loc.setLatitude(0);
				loc.setLongitude(0);
				result = PlaceFinder.findNearestPlace(loc);
			}
			// For device commands, dark words are removed from the place and set dark: place "home
			// after dark" with a device verb gives place "home" and dark true.
			if (action != null && actionWords.contains(action)) {
				for (String dark : this.darkWords) {
					if (IdidHelper.containsWord(place, dark)) {
						place = place.replaceAll("\\b" + dark + "\\b", "").trim();
						this.dark = true;
					}
				}
			}
			if (result == null) {
				if (isHomeLocation(place)) {
					result = PlaceDatabase.getInstance().findCustomPlaceByName(
							iDidApplication.getInstance().getString(R.string.commandHome));
				}
				else if (isWorkLocation(place)) {
					result = PlaceDatabase.getInstance().findCustomPlaceByName(
							iDidApplication.getInstance().getString(R.string.commandWork));
				}

				if (result == null) {
					result = PlaceDatabase.getInstance().findCustomPlaceByName(place);
				}

				if (result == null) {
					result = PlaceDatabase.getInstance().findPlaceByNameLike(place);
				}
			}
			if (result == null) {
				new AsyncTask<Void, Void, Venue>() {
					@Override
					protected Venue doInBackground(Void... params) {
						Venue mainPlace = null;
						Location location = iDidService.getBestLocation(iDidApplication.getInstance());
						// "here" searches for the nearest place to the current location; other
						// text is searched within 48282 of the current location, and failing that
						// it is geocoded into a new place.
						if (place.equalsIgnoreCase(iDidApplication.getInstance().getString(R.string.commandHere))) {
							mainPlace = PlaceFinder.findNearestPlace(location);
							if (mainPlace == null) {
								mainPlace = PlaceFinder.getInstance().lookupNear(location);
							}
						}
						else {
							List<Venue> results = PlaceFinder.searchPlaces(iDidService.getBestLocation(iDidApplication.getInstance()),
									null, null, place, 48282, this, false, true);
							if (results != null && !results.isEmpty()) {
								mainPlace = PlaceFinder.findPlaceById(results.get(0).id);
							}
							else {
								Address address = AddressLookup.geocode(place);
								if (address != null) {
									mainPlace = PlaceFinder.createPlace(address.getStreetAddress(),
											address.getLocation());
								}
							}
						}

						return mainPlace;
					}

					@Override
					protected void onPostExecute(Venue place) {
						super.onPostExecute(place);
						// targetPlace can be null here; submission then continues without a place,
						// which leads to an alert without a place, a smart note or a plain action.
						targetPlace = place;
						prepareAndSubmit();
					}
				}.execute();
			}
			else {
				targetPlace = result;
				prepareAndSubmit();
			}
		}
		else {
			prepareAndSubmit();
		}
	}

	/**
	 * Finds place types suited to the task: searches within 8047 of the current location using
	 * search terms from the task, collects each distinct tag, filters them, and falls back to two
	 * default types when none remain.
	 */
	private void createSmartNote(final NoteInfo info) {
		new AsyncTask<Void, Void, List<String>>() {
			@Override
			protected List<String> doInBackground(Void... params) {
				List<String> placeTypes = new ArrayList<String>();
				Collection<Venue> mainPlaces = PlaceFinder.searchPlaces(
						iDidService.getBestLocation(iDidApplication.getInstance()), null, null,
						PlaceFinder.getInstance().getSearchTerms(task), 8047, this, false, true);
				if (mainPlaces != null && !mainPlaces.isEmpty()) {
					for (Venue place : mainPlaces) {
						if (place.tags != null && !place.tags.isEmpty()) {
							for (String tag : place.tags) {
								if (!placeTypes.contains(tag)) {
									placeTypes.add(tag);
								}
							}
						}
					}
					placeTypes = PlaceFinder.getInstance().filterPlaceTypes(placeTypes);
				}
				if (placeTypes.isEmpty()) {
					placeTypes.add("grocery_or_supermarket");
					placeTypes.add("shopping_mall");
				}
				return placeTypes;
			}

			@Override
			protected void onPostExecute(List<String> placeTypes) {
				super.onPostExecute(placeTypes);
				if (!task.isEmpty()) {
					// The note name is the task capitalized and cut to 24 characters, followed by
					// "...": "buy milk" becomes "Buy milk...".
					info.setName(task.substring(0, 1).toUpperCase()
							.concat(task.substring(1, Math.min(24, task.length())).concat("...")));
				}
				info.setPlaceTypes(placeTypes);
				info.setSmartNote(true);
				saveNoteInfo(info);
			}
		}.execute();
	}

	private void fillPlaceDetails(NoteInfo info, Venue target) {
		info.setPlaceId(target.id);
		// A user-given name is preferred over the place's own name, here and for the note name
		// below.
		info.setPlaceName(target.userName != null && !target.userName.isEmpty() ? target.userName : target.name);
		String text = info.getText();
		if (text != null && !text.isEmpty()) {
			// The note name is at most the first 40 characters of the text plus "...".
			info.setName(text.substring(0, Math.min(40, text.length())).concat("..."));
		}
		else {
			info.setName(target.userName != null && !target.userName.isEmpty() ? target.userName : target.name);
		}
		info.setAddress(target.address);
		info.setLocation(target.location.getLatitude(), target.location.getLongitude());
		info.setPlaceTypes(PlaceFinder.getInstance().filterPlaceTypes(target.tags));
		info.setAttachNoteToNames(true);
		info.setAttachNoteToTypes(true);
	}

	/**
	 * The global id is stored before saving so onReceive can match the note-added broadcast for
	 * this note.
	 */
	private void saveNoteInfo(NoteInfo info) {
		info.createAndSetGlobalId();
		pendingNoteId = info.getGlobalId();
		NotesManager.getInstance().saveNote(info);
	}

	/**
	 * Fills the placeholders fff, nnn, aaa and ppp in a resource template. The note text is quoted
	 * for replaceFirst so characters such as "$" or "\" stay literal; the trigger word is "en
	 * route", "after leaving" or "at", in that order of precedence.
	 */
	private String describeCreatedNote(NoteInfo note) {
		String target = null;
		if (note.getSharedWith() != null && !note.getSharedWith().isEmpty()) {
			target = iDidApplication.getInstance().getString(R.string.sayYourFriend);
			FriendInfo info = FriendInfo.populateFromEmails(note.getSharedWith());
			if (info != null) {
				target = info.getFirstName();
			}
		}
		String reminder = target != null ? iDidApplication.getInstance().getString(R.string.sayFriendPlaceReminderCreated)
				.replaceFirst("fff", target) : iDidApplication.getInstance().getString(R.string.saySelfPlaceReminderCreated);
		reminder = reminder.replaceFirst("nnn", Matcher.quoteReplacement(note.getText()));
		reminder = reminder.replaceFirst("aaa",
				note.getRaiseBeforeArrive() ? iDidApplication.getInstance().getString(R.string.sayEnrouteTo) : note
						.getRaiseOnLeave() ? iDidApplication.getInstance().getString(R.string.sayAfterLeaving) : iDidApplication
						.getInstance().getString(R.string.sayAt));
		reminder = reminder.replaceFirst("ppp",
				note.isSmartNote() ? iDidApplication.getInstance().getString(R.string.saySuitablePlaces) : note.getPlaceName());
		return reminder;
	}

	/**
	 * Picks one of three templates by whether the alert has a place, a friend or both; with
	 * neither the reply is empty. A pending automation's description is appended and then cleared
	 * so it is spoken only once.
	 */
	private String describeAlertCreated(AlertActions alert) {
		String target = null;
		if (alert.query != null) {
			target = iDidApplication.getInstance().getString(R.string.sayYourFriend);
			FriendInfo info = FriendInfo.populateFromEmail(alert.query);
			if (info != null) {
				target = info.getFirstName();
			}
		}
		String reminder = "";
		if (alert.placeName != null && alert.query != null) {
			reminder = iDidApplication.getInstance().getString(R.string.sayFriendPlaceProximityAlertCreated)
					.replaceFirst("fff", target).replaceFirst("ppp", alert.placeName)
					.replaceFirst("nnn", Matcher.quoteReplacement(alert.actions.describe()));
		}
		else if (alert.placeName != null) {
			reminder = iDidApplication.getInstance().getString(R.string.saySelfPlaceProximityAlertCreated)
					.replaceFirst("ppp", alert.placeName).replaceFirst("nnn", Matcher.quoteReplacement(alert.actions.describe()));
		}
		else if (alert.query != null) {
			reminder = iDidApplication.getInstance().getString(R.string.sayFriendSelfProximityAlertCreated)
					.replaceFirst("fff", target).replaceFirst("nnn", Matcher.quoteReplacement(alert.actions.describe()));
		}
		if (pendingAutomation != null) {
			reminder = reminder
					.concat(iDidApplication.getInstance().getString(R.string.sayAutomationsSet))
					.concat(pendingAutomation.describe())
					.concat(iDidApplication.getInstance().getString(R.string.sayPeriod));
			pendingAutomation = null;
		}
		return reminder;
	}

	/**
	 * Near is checked before leaving, matching the place parsers where nearby clears leaving, so
	 * the same actions object prepareAlertActions chose is described.
	 */
	private String describeActionCreated(Place action) {
		Actions actions = null;
		if (nearby) {
			actions = action.onDwellActions;
		}
		else if (leaving) {
			actions = action.onExitActions;
		}
		else {
			actions = action.onEnterActions;
		}
		Venue target = actions.launchAppPackage != null ? PlaceDatabase.getInstance().getPlaceByKey(
				actions.launchAppPackage) : null;
		String reminder = iDidApplication.getInstance().getString(R.string.sayPlaceActionCreated)
				.replaceFirst("aaa", leaving ? iDidApplication.getInstance().getString(R.string.sayExit) : nearby ? iDidApplication.getInstance().getString(R.string.sayApproach) : iDidApplication.getInstance().getString(R.string.sayArrive))
				.replaceFirst("ppp", target != null ? target.getLabel() : "").replaceFirst("nnn", Matcher.quoteReplacement(actions.describe()));
		if (pendingAutomation != null) {
			reminder = reminder
					.concat(iDidApplication.getInstance().getString(R.string.sayAutomationsSet))
					.concat(pendingAutomation.describe())
					.concat(iDidApplication.getInstance().getString(R.string.sayPeriod));
			pendingAutomation = null;
		}
		return reminder;
	}

	/**
	 * The flag keeps the instance from registering twice for the same actions.
	 */
	private void registerReceiver() {
		if (!receiverRegistered) {
			IntentFilter filter = new IntentFilter("15.com.norbetix.idid.action.place.note.added");
			filter.addAction("27.com.norbetix.idid.action.alert.actions.added");
			filter.addAction("35.com.norbetix.idid.action.place.action.added");
			iDidApplication.getInstance().registerReceiver(this, filter);
			receiverRegistered = true;
		}
	}

	/**
	 * Stops receiving and drops the singleton; the next getInstance creates and registers a new
	 * instance.
	 */
	protected void release() {
		unregisterReceiver();
		instance = null;
	}

	private void unregisterReceiver() {
		if (receiverRegistered) {
			iDidApplication.getInstance().unregisterReceiver(this);
			receiverRegistered = false;
		}
	}

	/**
	 * Joins the place prefix and place text and looks for the "here" word, or the "this" word when
	 * a place was given. Prefix "at this" with place "store" gives "at this store", which counts
	 * as here.
	 */
	private boolean isHereReference(String query, String place) {
		if (query == null) {
			query = "";
		}
		if (place == null) {
			place = "";
		}
		query = query.trim().concat(" ").concat(place.trim()).trim();
		return IdidHelper.containsWord(query, iDidApplication.getInstance().getString(R.string.commandHere))
				|| (!place.isEmpty() && IdidHelper.containsWord(query,
						iDidApplication.getInstance().getString(R.string.commandThis)));
	}

	/**
	 * Same joining as isHereReference, looking for the "there" word, or the "that" word when a
	 * place was given.
	 */
	private boolean isThereReference(String query, String place) {
		if (query == null) {
			query = "";
		}
		if (place == null) {
			place = "";
		}
		query = query.trim().concat(" ").concat(place.trim()).trim();
		return IdidHelper.containsWord(query, iDidApplication.getInstance().getString(R.string.commandThere))
				|| (!place.isEmpty() && IdidHelper.containsWord(query,
						iDidApplication.getInstance().getString(R.string.commandThat)));
	}

	/**
	 * Exact home, house or residence words match, as do those words preceded by "my": "my house"
	 * matches but "my old house" does not.
	 */
	private boolean isHomeLocation(String place) {
		if (place == null) {
			return false;
		}
		place = place.trim();
		if (place.equalsIgnoreCase(iDidApplication.getInstance().getString(R.string.commandHome))
				|| place.equalsIgnoreCase(iDidApplication.getInstance().getString(R.string.commandHouse))
				|| place.equalsIgnoreCase(iDidApplication.getInstance().getString(R.string.commandResidence))) {
			return true;
		}
		if (IdidHelper.containsWord(place, iDidApplication.getInstance().getString(R.string.commandMy))) {
			place = IdidHelper.removeWord(iDidApplication.getInstance().getString(R.string.commandMy), place);
			return place.equalsIgnoreCase(iDidApplication.getInstance().getString(R.string.commandHome))
					|| place.equalsIgnoreCase(iDidApplication.getInstance().getString(R.string.commandHouse))
					|| place.equalsIgnoreCase(iDidApplication.getInstance().getString(R.string.commandResidence));
		}
		return false;
	}

	/**
	 * Exact work or office words match, with or without a leading "my": "my office" matches, "the
	 * office" does not.
	 */
	private boolean isWorkLocation(String place) {
		if (place == null) {
			return false;
		}
		place = place.trim();
		if (place.equalsIgnoreCase(iDidApplication.getInstance().getString(R.string.commandWork))
				|| place.equalsIgnoreCase(iDidApplication.getInstance().getString(R.string.commandOffice))) {
			return true;
		}
		if (IdidHelper.containsWord(place, iDidApplication.getInstance().getString(R.string.commandMy))) {
			place = IdidHelper.removeWord(iDidApplication.getInstance().getString(R.string.commandMy), place);
			return place.equalsIgnoreCase(iDidApplication.getInstance().getString(R.string.commandWork))
					|| place.equalsIgnoreCase(iDidApplication.getInstance().getString(R.string.commandOffice));
		}
		return false;
	}
}
