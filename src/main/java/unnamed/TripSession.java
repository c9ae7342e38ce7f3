/*
 * Records one trip or place visit as an ordered list of plot segments under a single transport
 * mode, and keeps a calendar event in step with it. The constructor opens the event from the first
 * plot and announces the start. While the session runs, addSegment, updatePlace and assignPlace
 * grow the track, fill in place details and may end the session. finishTrip checks whether the
 * trip is worth keeping, appends an end block to the description, optionally adds an expense line
 * and writes the event. The segments, lastLocation and event fields are shared by all these steps.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.provider.CalendarContract.Events;
import android.util.Log;

import com.norbetix.idid.ExpenseManager;
import com.norbetix.idid.Plot;
import com.norbetix.idid.PlotStream;
import com.norbetix.idid.R;
import com.norbetix.idid.iDidApplication;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * From construction on, segments holds at least one segment with at least one plot. startEvent,
 * both description builders and saveCalendarEvent read segments.get(0).plots.get(0) without
 * checking.
 */
public class TripSession {
	private final static String TAG = null;
	/**
	 * Accepted segments in arrival order. The first plot of the first segment and the last plot of
	 * the last segment give the trip's start and end times.
	 */
	protected List<PlotList> segments = new ArrayList<PlotList>();
	/**
	 * Hover segments that landed far from lastLocation are held here instead of in segments. The
	 * list is cleared when a nearby segment arrives.
	 */
	protected List<PlotList> pendingSegments = new ArrayList<PlotList>();
	protected TransportMode mode = null;
	/**
	 * Set by applyPlaceDetails, or cached by buildEndDescription. It is the reference point for
	 * the 300 m test in addSegment and the preferred end location when saving.
	 */
	private Location lastLocation = null;
	private CalendarEvent2 event = null;
	private long lastUpdateTime = -1;
	/**
	 * Starts empty, so shouldPredict is true until setEntries supplies predictions.
	 */
	private Collection<Prediction> entries = new ArrayList<Prediction>(1);
	/**
	 * Created lazily by addFlag. Only the keys matter, because every stored value is true.
	 */
	private Map<String, Boolean> flags = null;
	private boolean paused = false;
	String sessionName;

	/**
	 * Mode and event are set before startEvent, because startEvent branches on the mode and writes
	 * into the event. sessionName is assigned afterwards, so it is still null while startEvent
	 * runs. The name looks like "iDid-" followed by the current epoch millis.
	 */
	TripSession(PlotList plotlist, TransportMode transMode) {
		segments.add(plotlist);
		this.mode = transMode;
		event = new CalendarEvent2();
		startEvent();
		sessionName = "iDid-".concat(Long.toString(System.currentTimeMillis()));
	}
	
	String getSessionName() {
		return sessionName;
	}

	/**
	 * Only the mode changes; the title and the start block already written by startEvent keep the
	 * old mode.
	 */
	void switchToFlying() {
		this.mode = TransportMode.FLYING;
	}

	/**
	 * A non-hover session appends every segment. In hover, a segment whose last plot is more than
	 * 300 m from lastLocation is set aside; from the second set-aside segment on, the session is
	 * re-judged. A set-aside segment never joins segments.
	 */
	public void addSegment(PlotList segment) {
		if (isHover()) {
			boolean takenAside = false;
			// With lastLocation still null, nothing is set aside. Only the segment's final plot is
			// tested.
			if (lastLocation != null && segment.plots.get(segment.plots.size() - 1).distanceTo(lastLocation) > 300.0F) {
				pendingSegments.add(segment);
				takenAside = true;
				if (pendingSegments.size() >= 2) {
					// The span runs over accepted segments only. For example, 10:00:00 to 10:05:00
					// is 300000 ms, which is not over 360000, so the segment just waits in pending
					// and the next far segment repeats the check.
					long startTime = segments.get(0).plots.get(0).getTime();
					PlotList lastList = segments.get(segments.size() - 1);
					long endTime = lastList.plots.get(lastList.plots.size() - 1).getTime();
					if (endTime - startTime > 360000L) {
						// Mostly stationary pending plots start a fresh hover track from them
						// merged. Otherwise the trip ends here unless TrackRecorder.finishCurrent
						// reports true.
						if (isMostlyStationary(pendingSegments)) {
							TrackRecorder.getInstance().startHoverTrack(mergeSegments(pendingSegments));
							return;
						} else if (!TrackRecorder.getInstance().finishCurrent()) {
							finishTrip();
							return;
						}
					}
					// Carry on recording
					return;
				}
			}
			// A segment near lastLocation shows the stay went on, so earlier far segments are
			// discarded.
			if (!takenAside)
				pendingSegments.clear();
		}
		segments.add(segment);
	}

	/**
	 * Location triggers are cleared and the stop broadcast is sent even when the trip is too short
	 * to log.
	 */
	void finishTrip() {
		LocationTriggerList.getInstance().clear();
		if (isTripLoggable()) {
			updateEventTitle();
			saveWithExpense(buildDescription());
		}
		broadcastStop();
	}

	/**
	 * In hover with a known place, it looks up the custom place near the stream's last location.
	 * The same place id stores the connected Wi-Fi BSSID on it. A different place ends the trip
	 * only if the last plot is over 300 m from the current location. Non-hover sessions just
	 * resume tracking.
	 */
	public void updatePlace() {
		if (isHover()) {
			if (this.getEvent().getPlace() != null) {
				Location loc = PlotStream.getInstance().getLastLocation();
				if (loc == null)
					return;
				Venue place = PlaceDatabase.getInstance().findCustomPlaceNear(loc);
				if (place == null)
					return;
				if (this.getEvent().getPlace().id.equals(place.id)) {
					attachWifiBssid(place);
				} else {
					Plot plot = this.getLastPlot();
					if (plot != null && plot.distanceTo(loc) > 300.0F) {
						if (!TrackRecorder.getInstance().finishCurrent()) {
							finishTrip();
						}
					}
				}
			}
		} else {
			PlotStream.getInstance().resumeTracking();
		}
	}

	private void attachWifiBssid(Venue place) {
		// Returns early when Wi-Fi is off or no BSSID is reported. Otherwise the BSSID overwrites
		// place.alias and the place is persisted.
		WifiManager wifi = (WifiManager) iDidApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifi == null || !wifi.isWifiEnabled() || wifi.getConnectionInfo() == null || wifi.getConnectionInfo().getBSSID() == null)
			return;
		// attach wifi BSSID
		place.alias = wifi.getConnectionInfo().getBSSID();
		PlaceDatabase.getInstance().updatePlace(place);
	}

	/**
	 * Returns null for an empty session; getLastPlot also returns null for an empty last segment.
	 */
	public PlotList getLastSegment() {
		return segments.isEmpty() ? null : segments.get(segments.size() - 1);
	}

	public Plot getLastPlot() {
		PlotList list = getLastSegment();
		return list == null || list.plots.isEmpty() ? null : list.plots.get(list.plots.size() - 1);
	}

	public TransportMode getMode() {
		return mode;
	}

	public CalendarEvent2 getEvent() {
		return event;
	}

	/**
	 * The mode tests compare getCode() values, so mode must be non-null before any of them is
	 * called.
	 */
	public boolean isHover() {
		return getMode().getCode() == TransportMode.HOVER.getCode();
	}

	public boolean isDriving() {
		return getMode().getCode() == TransportMode.DRIVING.getCode();
	}

	public boolean isFlying() {
		return getMode().getCode() == TransportMode.FLYING.getCode();
	}

	public Collection<Prediction> getEntries() {
		return entries;
	}

	public void setEntries(Collection<Prediction> entries) {
		this.entries = entries;
	}

	/**
	 * New predictions are fetched while this session holds none.
	 */
	public boolean shouldPredict() {
		return entries == null || entries.isEmpty();
	}

	public void addFlag(String flag) {
		if (flags == null)
			flags = new HashMap<String, Boolean>(1);
		flags.put(flag, true);
	}

	public void removeFlag(String flag) {
		if (flags != null)
			flags.remove(flag);
	}

	public boolean hasFlag(String flag) {
		return flags != null && flags.containsKey(flag);
	}

	/**
	 * Counts consecutive plot pairs closer than 300 m and compares that count with 60% of the plot
	 * count, not the pair count. For 10 plots there are 9 pairs, so 7 close pairs are needed (7 >
	 * 6.0). A single plot gives 0 > 0.6, which is false.
	 */
	private boolean isMostlyStationary(List<PlotList> segments) {
		PlotList segment = mergeSegments(segments);
		int sum = 0;
		boolean mostStationary = false;
		for (int i = 1; i < segment.plots.size(); i++) {
			if (segment.plots.get(i).distanceTo(segment.plots.get(i - 1)) < 300.0F) {
				sum++;
			}
		}
		if (sum > segment.plots.size() * 0.6) {
			mostStationary = true;
		}
		return mostStationary;
	}

	/**
	 * Plots keep segment order, then in-segment order, so the merged list stays time-ordered if
	 * the inputs were.
	 */
	private PlotList mergeSegments(List<PlotList> segments) {
		// Merge into a single segment
		List<Plot> plots = new ArrayList<Plot>();
		for (PlotList list : segments) {
			plots.addAll(list.plots);
		}
		return new PlotList(plots);
	}

	/**
	 * For hover events, swaps the first "current place" prefix in the title for the plain place
	 * prefix. replaceFirst reads the prefix string as a regular expression.
	 */
	private void updateEventTitle() {
		if (event == null)
			return;
		if (event.getType().equals(EventMarker.HOVER.toString())) {
			event.setTitle(event.getTitle().replaceFirst(iDidApplication.getInstance().getString(R.string.eventTitleCurrentPlacePrefix), iDidApplication.getInstance().getString(R.string.eventTitlePlacePrefix)));
		}
	}

	/**
	 * Trip consumers are cleared before the empty check. Hover sends a left-place broadcast with
	 * the start time and, when present, the coordinates and place fields. Driving sends a
	 * stopped-drive broadcast. Other modes send nothing.
	 */
	private void broadcastStop() {
		SharingManager2.getInstance().clearTripConsumers();
		if (segments.size() == 0)
			return;
		if (isHover() && event != null) {
			Intent intent = new Intent("com.norbetix.idid.public.action.left.place");
			Location location = event.getLocation();
			if (location != null) {
				intent.putExtra("keyLatitude", location.getLatitude());
				intent.putExtra("keyLongitude", location.getLongitude());
			}
			intent.putExtra("keyStartTime", event.getStartTime());
			if (event.getPlace() != null) {
				intent.putExtra("keyPlaceReference", event.getPlace().externalId);
				intent.putExtra("keyPlaceId", event.getPlace().id);
				intent.putExtra("keyPlaceName", event.getPlace().name);
				intent.putExtra("keyAddress", event.getPlace().address);
			}
			iDidApplication.getInstance().sendBroadcast(intent);
		} else if (isDriving()) {
			Intent intent = new Intent("com.norbetix.idid.public.action.stopped.drive");
			iDidApplication.getInstance().sendBroadcast(intent);
		}
	}

	private void notifyOtherEntries() {
		// Acts only when this visit has a place and the previous session was a drive.
		if (event.getPlace() == null || TrackRecorder.getInstance().getPrevious() == null || !TrackRecorder.getInstance().getPrevious().isDriving())
			return;
		// hit confirmation
		if (TrackRecorder.getInstance().getPrevious().getEntries() != null) {
			for (Prediction predition : TrackRecorder.getInstance().getPrevious().getEntries()) {
				if (!predition.arrived) {
					// Each prediction not yet arrived whose end place differs from the place
					// reached is marked arrived. Its transition, keyed by start id, end id and
					// hour, is then deleted.
					if (predition.endPlace != null && predition.startPlace != null && !predition.endPlace.id.equals(event.getPlace().id)) {
						predition.arrived = true;
						TransitionDatabase.getInstance().removeTransition(predition.startPlace.id, predition.endPlace.id, predition.hour);
					}
				}
			}
		}
	}

	/**
	 * The event starts at the first plot's time, and its description begins with the start block.
	 * The title and optional spoken message depend on the mode. Hover also asks PlaceResolver to
	 * resolve the location for this session and event, while driving broadcasts a started-drive
	 * intent. Speech errors are printed so they cannot abort the start.
	 */
	private void startEvent() {
		PlotList segment = segments.get(0);
		event.setStartTime(segment.plots.get(0).getTime());
		event.parseDescription(buildStartDescription());
		String audioMessage = null;
		if (isHover()) {
			event.setTitle(iDidApplication.getInstance().getString(R.string.eventTitleCurrentPlacePrefix));
			audioMessage = "Visiting confirmed.";
			PlaceResolver.getInstance().resolveLocation(this, event);
		} else if (isDriving()) {
			event.setTitle(iDidApplication.getInstance().getString(R.string.textDriving));
			audioMessage = "Driving confirmed.";
			Intent intent = new Intent("com.norbetix.idid.public.action.started.drive");
			iDidApplication.getInstance().sendBroadcast(intent);
		} else if (isFlying()) {
			event.setTitle(iDidApplication.getInstance().getString(R.string.textFlying));
			audioMessage = "Flying confirmed.";
		}
		if (audioMessage != null && iDidApplication.getInstance().getNotificationSettings().soundVerbose) {
			// speech
			try {
				SpeechAlerter.getInstance().speak(audioMessage);
			} catch (Exception any) {
				any.printStackTrace();
			}
		}
	}

	/**
	 * Order matters. applyPlaceDetails sets lastLocation before broadcastEnteredPlace falls back
	 * on it, and the description gains place details before finishTrip appends the end block.
	 */
	public void assignPlace(Venue place) {
		applyPlaceTitle(place, event);
		applyPlaceDetails(place, event);
		appendPlaceDetails(place, event);
		broadcastEnteredPlace(place);
	}

	private void applyPlaceTitle(Venue place, CalendarEvent2 event) {
		if (place == null || event == null)
			return;
		if (isHover()) {
			event.setTitle(iDidApplication.getInstance().getString(R.string.eventTitleCurrentPlacePrefix) + place.getLabel());
		}
	}

	/**
	 * The location text is the address or, failing that, latitude/longitude with up to 7 decimals
	 * in the default locale, such as 47.6062095/-122.3320708. lastLocation takes place.location
	 * even when that is null, then falls back to the event's location.
	 */
	private void applyPlaceDetails(Venue place, CalendarEvent2 event) {
		if (place != null) {
			if (place.location != null) {
				event.setLocation(place.location);
			}
			if (place.address != null && !place.address.isEmpty()) {
				event.setLocationText(place.address);
			} else if (place.location != null) {
				event.setLocationText(new DecimalFormat("#.#######").format(place.location.getLatitude()) + "/" + new DecimalFormat("#.#######").format(place.location.getLongitude()));
			}
			lastLocation = place.location;
		}
		if (lastLocation == null) {
			lastLocation = event.getLocation();
		}
	}

	private void appendPlaceDetails(Venue place, CalendarEvent2 event) {
		// Appends the place description to the existing text, so calling it twice duplicates the
		// place block.
		if (place == null)
			return;
		event.parseDescription(event.getDescription() + PlaceFinder.describePlace(place));
	}

	/**
	 * Acts only in hover with a place. The place is stored on the event first, because
	 * notifyOtherEntries compares predictions against event.getPlace(). The spoken text prefers
	 * the user-given name over the place name.
	 */
	protected void broadcastEnteredPlace(Venue place) {
		if (place == null || !isHover())
			return;
		event.setPlace(place);
		// predition confirmation
		notifyOtherEntries();
		// broadcast
		Intent intent = new Intent("com.norbetix.idid.public.action.entered.place");
		// No place coordinates: the visit's location, left in lastLocation by applyPlaceDetails.
		Location at = (place.location != null) ? place.location : lastLocation;
		if (at != null) {
			intent.putExtra("keyLatitude", at.getLatitude());
			intent.putExtra("keyLongitude", at.getLongitude());
		}
		intent.putExtra("keyAddress", place.address);
		intent.putExtra("keyPlaceName", place.name);
		intent.putExtra("keyPlaceId", place.id);
		iDidApplication.getInstance().sendBroadcast(intent);
		iDidApplication.getInstance().updateNotification();
		// speech
		if (iDidApplication.getInstance().getNotificationSettings().soundVerbose) {
			try {
				String content = "Visiting: ";
				if (place.userName != null && !place.userName.isEmpty())
					content = content.concat(place.userName);
				else
					content = content.concat(place.name);
				SpeechAlerter.getInstance().speak(content);
			} catch (Exception any) {
				any.printStackTrace();
			}
		}
	}

	/**
	 * Builds the opening block: a header carrying the mode, then the start coordinates in
	 * US-formatted decimals (up to 7 places), then the date and time of the first plot. The
	 * M/d/yyyy and H:m:s patterns are unpadded, so 09:05:03 on 3 January appears as 1/3/yyyy and
	 * 9:5:3. The time uses the default time zone.
	 */
	private String buildStartDescription() {
		PlotList segment = segments.get(0);
		String eventline1 = new StringBuilder().append("----------").append("iDid-Event").append(":").append(mode).append("----").toString();
		String registerStartEvent = EventMarker.LATLONG.toString();
		Location start = new Location((String) null);
		start.setLatitude(segment.plots.get(0).getLatitude());
		start.setLongitude(segment.plots.get(0).getLongitude());
		return "----Auto-generated. Do not modify below this line." + "--------------------------------------------------\r\n" + eventline1 + "\r\n" + "----------------------------------------------" + "\r\n" + "Start:" + "\r\n" + "   " + registerStartEvent + " " + new DecimalFormat("#.#######", DecimalFormatSymbols.getInstance(Locale.US)).format(start.getLatitude()) + "/" + new DecimalFormat("#.#######", DecimalFormatSymbols.getInstance(Locale.US)).format(start.getLongitude())
				+ "\r\n" + "   Date: " + new SimpleDateFormat("M/d/yyyy").format(new Date(segment.plots.get(0).getTime())) + "   Time: " + new SimpleDateFormat("H:m:s").format(new Date(segment.plots.get(0).getTime())) + "\r\n";

	}

	/**
	 * For hover, a synced or exported event reports its own location. Otherwise lastLocation is
	 * used, filled from pickRepresentativeLocation and cached when empty. Other modes report the
	 * last plot. The duration is truncated to whole minutes, so 125 s gives 2. Non-hover trips add
	 * distance in miles, such as 5000 m / 1609.34 giving 3.11.
	 */
	private String buildEndDescription() {
		PlotList segment = segments.get(0);
		PlotList lastSegment = segments.get(segments.size() - 1);
		StringBuilder buffer = new StringBuilder();
		buffer.append("End:").append("\r\n").append("   ");
		buffer.append(EventMarker.LATLONG.toString());
		buffer.append(" ");
		if (isHover()) {
			Location location = null;
			if (event.isSynced() || event.isExported()) {
				location = event.getLocation();

			} else {
				// end with representative location other than that of lastSegment
				if (lastLocation == null)
					lastLocation = pickRepresentativeLocation();
				location = lastLocation;
			}
			if (location != null) {
				buffer.append(new DecimalFormat("#.#######", DecimalFormatSymbols.getInstance(Locale.US)).format(location.getLatitude())).append("/").append(new DecimalFormat("#.#######", DecimalFormatSymbols.getInstance(Locale.US)).format(location.getLongitude())).append("\r\n");
			}
		} else {
			buffer.append(new DecimalFormat("#.#######", DecimalFormatSymbols.getInstance(Locale.US)).format(lastSegment.plots.get(lastSegment.plots.size() - 1).getLatitude())).append("/").append(new DecimalFormat("#.#######", DecimalFormatSymbols.getInstance(Locale.US)).format(lastSegment.plots.get(lastSegment.plots.size() - 1).getLongitude())).append("\r\n");
		}
		buffer.append("   Date: ").append(new SimpleDateFormat("M/d/yyyy").format(new Date(lastSegment.plots.get(lastSegment.plots.size() - 1).getTime()))).append("   Time: ").append(new SimpleDateFormat("H:m:s").format(new Date(lastSegment.plots.get(lastSegment.plots.size() - 1).getTime()))).append("\r\n");
		buffer.append(EventMarker.DURATION);
		buffer.append(" ");
		buffer.append((int) ((lastSegment.plots.get(lastSegment.plots.size() - 1).getTime() - segment.plots.get(0).getTime()) / 60000L));
		buffer.append(iDidApplication.getInstance().getString(R.string.textMinutes)).append("\r\n");
		if (!isHover()) {
			buffer.append(EventMarker.DISTANCE).append(" ").append(new DecimalFormat("#.##").format(totalDistance() / 1609.34) + " miles.").append("\r\n");
		}
		buffer.append("----------------------------------------------").append("\r\n");
		return buffer.toString();
	}

	/**
	 * Sums plot-to-plot distances inside each segment. Gaps between one segment's end and the next
	 * one's start are not counted.
	 */
	private float totalDistance() {
		float distance = 0;
		for (PlotList segment : segments) {
			for (int i = 1; i < segment.plots.size(); i++) {
				distance += segment.plots.get(i).distanceTo(segment.plots.get(i - 1));
			}
		}
		return distance;
	}

	/**
	 * The event's current description already holds the start block plus any place details, so the
	 * end block lands last.
	 */
	private String buildDescription() {
		StringBuilder buffer = new StringBuilder();
		buffer.append(event.getDescription());
		return buffer.append(buildEndDescription()).toString();
	}

	private void saveWithExpense(final String description) {
		// only place visits with a known place query expenses
		if (!isHover() || event == null || event.getPlace() == null) {
			saveCalendarEvent(description);
			return;
		}
		// Saving happens inside the listener when queryExpenses delivers a result. An empty or
		// null label saves the plain description; otherwise one expense line with result.detail is
		// appended.
		ExpenseManager mgr = ExpenseManager.getInstance();
		{
			ResultListener listener = new ResultListener() {
				@Override
				public void onResult(LabelledText result) {
					if (result == null || result.label == null || result.label.isEmpty()) {
						saveCalendarEvent(description);
					} else {
						// append expense and save event
						StringBuilder buffer = new StringBuilder(description);
						buffer.append(EventMarker.EXPENSE);
						buffer.append(" ");
						buffer.append(result.detail);
						buffer.append("\r\n");
						saveCalendarEvent(buffer.toString());
					}
				}
			};
			// move start time 7 minutes back
			long time = event.getStartTime() - 420000L;
			// Queries from 420000 ms before the start up to now, not up to the last plot.
			mgr.queryExpenses(time, System.currentTimeMillis(), listener);
		}
	}

	/**
	 * The mode picks the title resource and color; a mode not listed leaves both at 0. A synced or
	 * exported event is saved with its own title and location text. For hover, the place then gets
	 * the start as its last visit time and the whole span in seconds as sampleCount, e.g. 10:00:00
	 * to 10:45:30 gives 2730. Other events go through insertCalendarEventAsync to guess a place.
	 */
	private void saveCalendarEvent(String description) {
		PlotList segment = segments.get(0);
		PlotList lastSegment = segments.get(segments.size() - 1);
		ContentValues values = new ContentValues();
		int breif = 0;
		int resColor = 0;
		switch (mode) {
		case BIKING:
			breif = R.string.eventTitleBikedPrefix;
			resColor = R.color.CadetBlue;
			break;
		case DRIVING:
			breif = R.string.eventTitleDrovePrefix;
			resColor = R.color.LightCyan;
			break;
		case HOVER:
			breif = R.string.eventTitlePlacePrefix;
			resColor = R.color.Aquamarine;
			break;
		case FLYING:
			breif = R.string.eventTitleFlewPrefix;
			resColor = R.color.Cyan;
			break;
		}

		values.put(Events.DESCRIPTION, description);
		values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		values.put(Events.DTSTART, segment.plots.get(0).getTime());
		values.put(Events.DTEND, lastSegment.plots.get(lastSegment.plots.size() - 1).getTime());
		values.put(Events.EVENT_COLOR, iDidApplication.getInstance().getResources().getColor(resColor));
		boolean hasPlace = event.isSynced() || event.isExported();
		if (!hasPlace) {
			values.put(Events.TITLE, iDidApplication.getInstance().getString(breif));
			insertCalendarEventAsync(values);
		} else {
			values.put(Events.TITLE, event.getTitle());
			values.put(Events.EVENT_LOCATION, event.getLocationText());
			CalendarManager.getInstance().saveEvent(values);
			if (isHover()) {
				Venue place = event.getPlace();
				if (place != null) {
					place.lastVisitTime = segment.plots.get(0).getTime();
					place.sampleCount = (int) ((lastSegment.plots.get(lastSegment.plots.size() - 1).getTime() - segment.plots.get(0).getTime()) / 1000);
					PlaceDatabase.getInstance().savePlace(place);
					if (!place.hidden)
						IdidHelper.recordPlaceVisit(place, segment.plots.get(0).getTime());
				}
			}
		}
	}

	/**
	 * In the background, the place is guessed at lastLocation or else the last plot. Driving uses
	 * a nearby lookup only. Other modes try a custom place, then a visited place at the start
	 * time, then a nearby lookup; a visited place without a category gets details merged from the
	 * lookup. The title and description then gain the place label and description before the event
	 * is saved.
	 */
	private void insertCalendarEventAsync(final ContentValues values) {
		@SuppressWarnings({ "rawtypes" })
		AsyncTask updateTask = new AsyncTask() {
			@Override
			protected Object doInBackground(Object... params) {
				List<Plot> plots = segments.get(segments.size() - 1).plots;
				Location location = lastLocation != null ? lastLocation : plots.get(plots.size() - 1);
				Venue guessed = null;
				if (isDriving()) {
					guessed = PlaceFinder.getInstance().lookupNearby(location);
				} else {
					guessed = PlaceDatabase.getInstance().findCustomPlaceNear(location);
					if (guessed == null) {
						guessed = PlaceFinder.findVisitedPlace(location, values.getAsLong(Events.DTSTART));
						if (guessed == null)
							guessed = PlaceFinder.getInstance().lookupNearby(location);
						else if (guessed.category == null || guessed.category.isEmpty()) {
							Venue place = PlaceFinder.getInstance().lookupNearby(location);
							if (place != null)
								PlaceFinder.mergeDetails(guessed, place);
						}
					}
				}
				if (guessed != null) {
					if (isHover()) {
						guessed.lastVisitTime = values.getAsLong(Events.DTSTART);
						// This spans the whole trip, from the first plot to the last, in seconds,
						// as in saveCalendarEvent.
						guessed.sampleCount = (int) ((values.getAsLong(Events.DTEND) - values.getAsLong(Events.DTSTART)) / 1000);
						PlaceDatabase.getInstance().savePlace(guessed);
						if (!guessed.hidden)
							IdidHelper.recordPlaceVisit(guessed, values.getAsLong(Events.DTSTART));
					}
				}
				// With no guess, a place is built from the bare location so the label and
				// description steps still have input.
				boolean noPlace = guessed == null;
				if (noPlace) {
					guessed = PlaceFinder.createPlace(null, location);
				}
				StringBuilder buffer = new StringBuilder();
				String title = values.getAsString(Events.TITLE);
				// Titles containing the incoming-call, outgoing-call or sleep strings are kept as
				// they are; any other title gets the place label appended.
				if (title.contains(iDidApplication.getInstance().getString(R.string.eventTitleIncomingCall)) || title.contains(iDidApplication.getInstance().getString(R.string.eventTitleOutgoingCall)) || title.contains(iDidApplication.getInstance().getString(R.string.eventTitleSleep))) {

				} else {
					title = buffer.append(title).append(guessed.getLabel()).toString();
					values.put(Events.TITLE, title);
				}
				// Without a guessed place, the location text is the raw coordinates in the default
				// locale; with one, it is the place address.
				values.put(Events.EVENT_LOCATION, noPlace ? (new DecimalFormat("#.#######").format(location.getLatitude()) + "/" + new DecimalFormat("#.#######").format(location.getLongitude())) : guessed.address);
				String desc = values.getAsString(Events.DESCRIPTION);
				String placeDesc = PlaceFinder.describePlace(guessed);
				values.put(Events.DESCRIPTION, desc + placeDesc);
				CalendarManager.getInstance().saveEvent(values);
				return null;
			}
		};
		updateTask.execute();
	}

	/**
	 * Rejects trips shorter than 60 s. Non-hover trips are also rejected under 300 m, under 1 m/s
	 * average, or, for flights, under 80100 m. For example, a 30-minute drive of 1500 m gives
	 * 1500/1800 = 0.83 m/s and is rejected. Any exception while reading plots yields false.
	 */
	private boolean isTripLoggable() {
		boolean loggable = true;
		if (segments.size() == 0)
			return false;
		try {
			PlotList segment = segments.get(0);
			PlotList lastSegment = segments.get(segments.size() - 1);
			float distance = totalDistance();
			long duration = (lastSegment.plots.get(lastSegment.plots.size() - 1).getTime() - segment.plots.get(0).getTime()) / 1000;
			if ((float) duration < 60) {
				// less than one minute, reject
				loggable = false;
				Log.e(TAG, "Too quick a trip to log.");
			} else {
				if (!isHover()) {
					if (distance < 300) {
						// less than 300 meters recorded, reject
						loggable = false;
						Log.e(TAG, "Too short a trip to log.");
					} else if ((double) distance / duration < 1) {
						// less than 1 meter / sec average, reject
						loggable = false;
					} else if (isFlying() && distance < 80100) {
						// less than 80.1 km flight, reject
						loggable = false;
						Log.e(TAG, "Too short a flight to log.");
					}
				}
			}
		} catch (Exception any) {
			any.printStackTrace();
			loggable = false;
		}
		return loggable;
	}

	/**
	 * Candidates are the first and last plot of each segment, or one plot for a single-plot
	 * segment. Each candidate's weight counts candidates within 100 m, itself included, so every
	 * weight is at least 1. After an ascending stable sort, the last entry is the latest-listed
	 * one among the heaviest. If three of five candidates lie within 100 m of each other, each
	 * weighs 3 and the last of them is returned. A top weight of 1 means nothing clusters, so the
	 * first plot is returned.
	 */
	private Location pickRepresentativeLocation() {
		// weight start and end plots by their close neighbours, report the heaviest one
		Location location = segments.get(0).plots.get(0);
		List<WeightedPlot> weightedPlots = new ArrayList<WeightedPlot>(segments.size());
		for (int i = 0; i < segments.size(); i++) {
			PlotList segment = segments.get(i);
			WeightedPlot wPlot = new WeightedPlot();
			wPlot.plot = segment.plots.get(0);
			weightedPlots.add(wPlot);
			if (segment.plots.size() > 1) {
				wPlot = new WeightedPlot();
				wPlot.plot = segment.plots.get(segment.plots.size() - 1);
				weightedPlots.add(wPlot);
			}
		}
		for (WeightedPlot wPlot1 : weightedPlots) {
			for (WeightedPlot wPlot2 : weightedPlots) {
				if (wPlot1.plot.distanceTo(wPlot2.plot) < 100) {
					wPlot1.weight++;
				}
			}
		}
		Collections.sort(weightedPlots);
		if (weightedPlots.size() > 0 && weightedPlots.get(weightedPlots.size() - 1).weight > 1) {
			return weightedPlots.get(weightedPlots.size() - 1).plot;
		}
		return location;
	}

	/**
	 * Orders by weight alone, ascending. Null or self compares as equal, and the plot itself plays
	 * no part.
	 */
	class WeightedPlot implements Comparable<WeightedPlot> {
		Plot plot;
		float weight;

		@Override
		public int compareTo(WeightedPlot another) {
			return compareWeight(another);
		}

		public int compareWeight(WeightedPlot another) {
			if (another == null || another == this)
				return 0;
			else if (weight > another.weight)
				return 1;
			else if (weight < another.weight)
				return -1;
			return 0;
		}
	}

}
