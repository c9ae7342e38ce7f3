/*
 * Answers a location request about a named person with a sentence sent through a VoiceResponder,
 * either spoken or not. handle calls reset, stores the request in per-call fields, and then
 * branches: the user themself, everyone in FriendLookup, or the first friend whose email matches
 * the name. Each sentence prefers a saved place from PlaceDatabase and otherwise falls back to a
 * PlaceFinder lookup in an AsyncTask, whose result is delivered in onPostExecute. For a distant
 * friend, words in the command can add an arrival or travel time from a background directions
 * request. The instance is a lazily created singleton, and its fields describe only the latest
 * request.
 */
package unnamed;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.norbetix.idid.FriendInfo;
import com.norbetix.idid.R;
import com.norbetix.idid.iDidApplication;
import com.norbetix.idid.iDidService;

import java.util.ArrayList;
import java.util.List;

public class FriendLocator {
	private static final String TAG = FriendLocator.class.getSimpleName();

	private static FriendLocator instance = null;

	/**
	 * Creates the instance on first call without locking; the constructor reads localized strings
	 * from the application singleton.
	 */
	protected static FriendLocator getInstance() {
		if (instance == null) {
			instance = new FriendLocator();
		}
		return instance;
	}

	/**
	 * Localized words meaning everyone. A name that matches any of them, ignoring case, selects
	 * the all-friends reply.
	 */
	private List<String> allCommands = null;
	private List<String> emails = null;
	private VoiceResponder replyTo = null;
	private Context context = null;
	/**
	 * Whether the reply should be spoken; passed through to every respond and respondError call.
	 */
	private boolean spoken = false;
	private String command = null;
	/**
	 * Set when the name refers to the user, which skips the distance and travel-time step in
	 * replyWithLocation.
	 */
	private boolean isSelf = false;

	FriendLocator() {
		allCommands = new ArrayList<>();
		allCommands.add(iDidApplication.getInstance().getString(R.string.commandAll));
		allCommands.add(iDidApplication.getInstance().getString(R.string.commandEverybody));
		allCommands.add(iDidApplication.getInstance().getString(R.string.commandEveryone));
	}

	// matches the name to friends with location info and replies with their whereabouts
	protected void handle(Context context, VoiceResponder replyTo, String command, String name, boolean fromVoice) {
		// A null or empty name is ignored and gets no reply at all.
		if (name != null && !name.isEmpty()) {
			// Clears the previous request's fields before storing this one, since the singleton
			// holds per-request state.
			reset();
			this.replyTo = replyTo;
			this.context = context;
			this.spoken = fromVoice;
			this.command = command;
			// The first self word is compared ignoring case, but the second is compared exactly.
			// The user's entry takes the current best fix as its position; without a fix or a
			// friend record, the reply is the unable-to-locate error.
			if (name.equalsIgnoreCase(iDidApplication.getInstance().getString(R.string.commandMe)) || name.equals(iDidApplication.getInstance().getString(R.string.commandI))) {
				isSelf = true;
				Location currentLocation = iDidService.getBestLocation(iDidApplication.getInstance());
				FriendInfo friend = FriendInfo.populateFromEmail(SharingManager.getInstance().getEmail());
				if (friend != null && currentLocation != null) {
					friend.setLatitude(currentLocation.getLatitude());
					friend.setLongitude(currentLocation.getLongitude());
					replyWithLocation(friend);
				}
				else {
					this.replyTo.respondError(this.spoken, unableToLocate(name));
				}
			}
			else if (IdidHelper.containsIgnoreCase(allCommands, name)) {
				replyAllFriends();
			}
			else {
				// Only the first email that has an entry in the friend map is used, checked in the
				// order the name lookup returned them. If none has an entry, control falls through
				// to the error reply.
				emails = FriendInfo.getEmailsForName(name);
				if (emails != null && !emails.isEmpty()) {
					FriendInfo friend = FriendLookup.getInstance().findFirstFriend(emails);
					if (friend != null) {
						replyWithLocation(friend);
						return;
					}
				}
				this.replyTo.respondError(this.spoken, unableToLocate(name));
			}
		}
	}

	/**
	 * Friends near a saved place are described at once, in map iteration order. The rest need
	 * network lookups, so one background task resolves them all, appends to the same builder, and
	 * then replies once. The map is opened whenever any friend exists.
	 */
	private void replyAllFriends() {
		if (!FriendLookup.getInstance().getFriends().isEmpty()) {
			IdidHelper.openMapAllFriends();
		}
		final StringBuilder builder = new StringBuilder();
		List<FriendInfo> plotFriends = new ArrayList<>();
		for (FriendInfo friend: FriendLookup.getInstance().getFriends().values()) {
			Venue place = PlaceDatabase.getInstance().findPlaceNear(friend.getLocation());
			if (place != null) {
				builder.append(describeAt(friend, place));
			}
			else {
				plotFriends.add(friend);
			}
		}
		if (!plotFriends.isEmpty()) {
			// Copies replyTo and spoken into finals, so the background task replies to this
			// request even if a later handle call resets the fields.
			final VoiceResponder taskReplyTo = replyTo;
			final boolean taskSpoken = spoken;
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					String result = null;
					List<FriendInfo> noAddressFriends = new ArrayList<>();
					for (FriendInfo friend: plotFriends) {
						// Tries the nearest-place lookup first and uses the instance lookup only
						// when that finds nothing.
						Venue place = PlaceFinder.findNearestPlace(friend.getLocation());
						if (place == null) {
							place = PlaceFinder.getInstance().lookupNear(friend.getLocation());
						}
						if (place != null) {
							builder.append(describeNear(friend, place));
						}
						else {
							noAddressFriends.add(friend);
						}
					}
					// Friends with no place found are appended last, after every friend that got a
					// description.
					if (!noAddressFriends.isEmpty()) {
						for (FriendInfo friend: noAddressFriends) {
							builder.append(describeNoAddress(friend));
						}
					}
					result = builder.toString();
					return result;
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					if (!result.isEmpty()) {
						taskReplyTo.respond(taskSpoken, result);
					}
					else {
						taskReplyTo.respondError(taskSpoken, iDidApplication.getInstance().getString(R.string.errorUnableToLocateFriends));
					}
				}
			}.execute();
		}
		else {
			String result = builder.toString();
			if (!result.isEmpty()) {
				replyTo.respond(spoken, result);
			}
			else {
				replyTo.respondError(spoken, iDidApplication.getInstance().getString(R.string.errorUnableToLocateFriends));
			}
		}
	}

	/**
	 * Applies only to someone other than the user who is more than 300 metres from the user's best
	 * fix. An arrival or ETA word fetches directions from the friend to the user; a travel word
	 * fetches them from the user to the friend; arrival words win if both appear. For example, a
	 * friend 250 m away gets the plain location reply.
	 */
	private void replyWithLocation(final FriendInfo friend) {
		if (!isSelf) {
			final Location currentLocation = iDidService.getBestLocation(iDidApplication.getInstance());
			if (currentLocation != null && friend.getLocation().distanceTo(currentLocation) > 300) {
				boolean arriving = false;
				boolean travel = false;
				if (IdidHelper.containsWord(command, iDidApplication.getInstance().getString(R.string.commandArrival))
				|| IdidHelper.containsWord(command, iDidApplication.getInstance().getString(R.string.commandETA))
				|| IdidHelper.containsWord(command, iDidApplication.getInstance().getString(R.string.commandE_T_A))) {
					arriving = true;
				}
				else if (IdidHelper.containsWord(command, iDidApplication.getInstance().getString(R.string.commandTravel))) {
					travel = true;
				}
				if (!arriving && !travel) {
					replyWithNote(friend, null);
				}
				else {
					final boolean isArrival = arriving;
					new AsyncTask<Void, Void, DirectionsResponse>() {
						@Override
						protected DirectionsResponse doInBackground(Void... params) {
							DirectionsResponse routeSummary = null;
							if (isArrival) {
								routeSummary = DirectionsFetcher.getDirections(friend.getLocation(), currentLocation);
							}
							else {
								routeSummary = DirectionsFetcher.getDirections(currentLocation, friend.getLocation());
							}
							return routeSummary;
						}

						@Override
						protected void onPostExecute(DirectionsResponse routeSummary) {
							super.onPostExecute(routeSummary);
							// A missing directions response gives empty text, so the reply carries
							// only the location.
							replyWithNote(friend, travelTimeText(isArrival, routeSummary));
						}
					}.execute();
				}
				// Returns here so the plain reply below is not sent as well.
				return;
			}
		}
		replyWithNote(friend, null);
	}

	/**
	 * Appends secondLine after a space when it is non-empty. A saved place is answered
	 * synchronously; otherwise the reply comes later from the background task.
	 */
	private void replyWithNote(final FriendInfo friend, final String secondLine) {
		Venue place = PlaceDatabase.getInstance().findPlaceNear(friend.getLocation());
		if (place != null) {
			String friendLocation = describeAt(friend, place);
			if (secondLine != null && !secondLine.isEmpty()) {
				friendLocation = friendLocation.concat(" ").concat(secondLine);
			}
			replyTo.respond(spoken, friendLocation);
		}
		else {
			new AsyncTask<Void, Void, Venue>() {
				@Override
				protected Venue doInBackground(Void... params) {
					Venue place = PlaceFinder.findNearestPlace(friend.getLocation());
					if (place == null) {
						place = PlaceFinder.getInstance().lookupNear(friend.getLocation());						
					}
					return place;
				}

				@Override
				protected void onPostExecute(Venue place) {
					super.onPostExecute(place);
					String friendLocation;
					if (place != null) {
						friendLocation = describeNear(friend, place);
					}
					else {
						friendLocation = describeNoAddress(friend);
					}
					if (secondLine != null && !secondLine.isEmpty()) {
						friendLocation = friendLocation.concat(" ").concat(secondLine);
					}
					replyTo.respond(spoken, friendLocation);
				}
			}.execute();
		}
		// The friend's map is opened immediately in both branches, so it can appear before the
		// background reply arrives.
		IdidHelper.openMapForFriend(context, friend.toJson());
	}

	/**
	 * Produces the first name, the is-at phrase, the label and a period, then the address and a
	 * period, unless the place is hidden or its address equals its label ignoring case. With no
	 * address, it fills sss in the plotted-on-map template with the first name.
	 */
	private String describeAt(FriendInfo friend, Venue place) {
		StringBuilder builder = new StringBuilder();
		if (place.address != null && !place.address.isEmpty()) {
			builder.append(friend.getFirstName());
			builder.append(iDidApplication.getInstance().getString(R.string.sayIsAt));
			builder.append(place.getLabel());
			builder.append(iDidApplication.getInstance().getString(R.string.sayPeriod));
			if (!place.hidden && !place.getAddress().equalsIgnoreCase(place.getLabel())) {
				builder.append(place.getAddress());
				builder.append(iDidApplication.getInstance().getString(R.string.sayPeriod));
			}
		}
		else {
			builder.append(iDidApplication.getInstance().getString(R.string.sayPlottedOnMap).replace("sss", friend.getFirstName()));
		}
		return builder.toString();
	}

	/**
	 * Prefers the user's own name for the place over its name, and adds the address after the at
	 * phrase. When the place has no name, or its name equals its address, only the address is
	 * stated.
	 */
	private String describeNear(FriendInfo friend, Venue place) {
		StringBuilder builder = new StringBuilder();
		builder.append(friend.getFirstName());
		if (place.name != null && !place.name.isEmpty() && (place.address == null || !place.name.equalsIgnoreCase(place.address))) {
			builder.append(iDidApplication.getInstance().getString(R.string.sayIsNear));
			if (place.userName != null && !place.userName.isEmpty()) {
				builder.append(place.userName);
			}
			else {
				builder.append(place.name);
			}
			if (place.address != null && !place.address.isEmpty()) {
				builder.append(iDidApplication.getInstance().getString(R.string.sayAt));
				builder.append(place.getAddress());
			}
		}
		else {
			builder.append(iDidApplication.getInstance().getString(R.string.sayIsAt));
			builder.append(place.getAddress());
		}
		builder.append(iDidApplication.getInstance().getString(R.string.sayPeriod));
		return builder.toString();
	}

	/**
	 * Always ends by pointing to the map, since there is no address text to give.
	 */
	private String describeNoAddress(FriendInfo friend) {
		return iDidApplication.getInstance().getString(R.string.sayNoAddressFor) + friend.getFirstName()
				+ iDidApplication.getInstance().getString(R.string.sayPeriod)
				+ iDidApplication.getInstance().getString(R.string.saySeeMap);
	}

	/**
	 * Fills the sss placeholder in the localized template; a null name becomes empty.
	 */
	private String unableToLocate(String name) {
		String finalName = name != null ? name : "";
		return iDidApplication.getInstance().getString(R.string.sayUnableToLocate).replace("sss", finalName);
	}

	/**
	 * Returns an empty string when there are no directions, so replyWithNote's empty check drops
	 * the second line. Otherwise it builds the arrival or travel prefix, the traffic duration
	 * text, a period and the platform line separator.
	 */
	private String travelTimeText(boolean isArrival, DirectionsResponse directions) {
		String result = "";
		if (directions != null) {
			StringBuilder builder = new StringBuilder();
			builder.append(isArrival ? iDidApplication.getInstance().getString(R.string.sayArrivalTime) : iDidApplication.getInstance().getString(R.string.sayTravelTime));
			builder.append(directions.getTrafficDurationText());
			builder.append(iDidApplication.getInstance().getString(R.string.sayPeriod));
			builder.append(System.getProperty("line.separator"));
			result = builder.toString();
		}
		return result;
	}

	/**
	 * Leaves allCommands alone, because it is fixed at construction.
	 */
	private void reset() {
		emails = null;
		replyTo = null;
		context = null;
		spoken = false;
		command = null;
		isSelf = false;
	}
}
