/*
 * Turns a spoken request into driving directions or a traffic report and answers through a
 * VoiceResponder. processCommand assembles search text from a parsed JSON command and passes it to
 * navigate, which strips filler words, sets per-request flags and falls through a known friend, an
 * upcoming meeting, predicted destinations, saved places and finally a place search or geocode.
 * Each venue found goes to giveDirections, which chains two background lookups, a place
 * description and then a route, before starting navigation and replying. The nearbyRequested,
 * myRequested and placeCommand fields are shared by these steps and read again in callbacks that
 * run after navigate has returned.
 */
package unnamed;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;

import com.norbetix.idid.Address;
import com.norbetix.idid.FriendInfo;
import com.norbetix.idid.PredictionsManager;
import com.norbetix.idid.R;
import com.norbetix.idid.iDidApplication;
import com.norbetix.idid.iDidService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The flags live on the instance, so the shared one from getInstance carries them between the
 * steps of a request and its later callbacks.
 */
public class VoiceNavigator {
  private static final String logTag = VoiceNavigator.class.getSimpleName();
  private static VoiceNavigator instance = null;

  /**
   * Word lists read from string resources once, in the constructor; nearby words are matched only
   * between spaces, my words only as a leading word, and report words only as the whole trimmed
   * request.
   */
  private List<String> nearbyCommands = null;
  private List<String> myCommands = null;
  private List<String> reportCommands = null;

  /**
   * nearbyRequested sends the search straight to a place search, myRequested stops the fallback
   * geocode in navigateToFavorite, and placeCommand makes giveDirections ask a question instead of
   * starting navigation; reset clears all three.
   */
  private boolean nearbyRequested = false;
  private boolean myRequested = false;
  private boolean placeCommand = false;


  /**
   * Reads every command word from the application's resources, so iDidApplication must already
   * have an instance; the lists stay fixed for the life of this object.
   */
  public VoiceNavigator() {
    nearbyCommands = new ArrayList<>();
    myCommands = new ArrayList<>();
    reportCommands = new ArrayList<>();

    nearbyCommands.add(iDidApplication.getInstance().getString(R.string.commandNearby));
    nearbyCommands.add(iDidApplication.getInstance().getString(R.string.commandNearBy));
    nearbyCommands.add(iDidApplication.getInstance().getString(R.string.commandNearest));
    nearbyCommands.add(iDidApplication.getInstance().getString(R.string.commandClosest));
    nearbyCommands.add(iDidApplication.getInstance().getString(R.string.commandCloseBy));
    myCommands.add(iDidApplication.getInstance().getString(R.string.commandMy));
    myCommands.add(iDidApplication.getInstance().getString(R.string.commandMe));
    myCommands.add(iDidApplication.getInstance().getString(R.string.commandUs));
    reportCommands.add(iDidApplication.getInstance().getString(R.string.commandReport));
  }


  /**
   * Created on the first call and reused afterwards, so its word lists and flags are shared by
   * every caller.
   */
  public static VoiceNavigator getInstance() {
    if (instance == null) {
      instance = new VoiceNavigator();
    }
    return instance;
  }


  /**
   * Builds search text from the optional person, place and meeting_prefix keys. Only a person
   * gives the friend word then the person; only a place gives the place word then the place; both
   * give the person then the place with no prefix; neither, or any meeting_prefix, starts the text
   * with the meeting word, preceded by the next word when the prefix contains it.
   */
  protected void processCommand(final VoiceResponder callback, final JSONObject command) {
    if (command == null || callback == null)
      return;

    // Cleared before placeCommand may be set below, so a flag from an earlier request cannot carry
    // into this one.
    reset();

    try {
      String person =
          command.has("person") ? command.getString("person") : null;
      String place =
          command.has("place") ? command.getString("place") : null;
      boolean nextMeeting = false;
      boolean hasMeetingPrefix = false;

      // Any meeting_prefix marks a meeting request even when a person or place is also present;
      // the next word only decides whether the text starts with it.
      if (command.has("meeting_prefix")) {
        hasMeetingPrefix = true;
        String prefix = command.getString("meeting_prefix");
        if (IdidHelper.containsWord(prefix, iDidApplication.getInstance().getString(R.string.commandNext))) {
          nextMeeting = true;
        }
      }

      // without a person or a place the request is for a meeting
      boolean specifiedMeeting = hasMeetingPrefix || (person == null && place == null);

      // build the search text
      StringBuilder searchText = new StringBuilder();

      if (specifiedMeeting) {
        if (nextMeeting) {
          searchText.append(iDidApplication.getInstance().getString(R.string.commandNext)).append(" ");
        }
        searchText.append(iDidApplication.getInstance().getString(R.string.commandMeeting)).append(" ");
      }

      // The friend prefix is added only when the person is the sole term, which later makes
      // navigate insist on finding that friend instead of searching places.
      if (person != null) {
        // prefix the term to signal that this is a contact
        if (!specifiedMeeting && place == null) {
          searchText.append(iDidApplication.getInstance().getString(R.string.commandFriend)).append(" ");
        }
        searchText.append(person).append(" ");
      }

      if (place != null) {
        // prefix the term to signal that this is a place
        if (!specifiedMeeting && person == null) {
          // The place prefix likewise makes navigate skip the friend lookup.
          searchText.append(iDidApplication.getInstance().getString(R.string.commandPlace)).append(" ");
        }
        searchText.append(place).append(" ");
      }

      // A missing command key throws JSONException and ends in the catch below. For get_place,
      // placeCommand survives into giveDirections only when the callback's command source is the
      // alexa value, because navigate resets the flags for every other source; the rewrite also
      // changes the caller's JSON object.
      if (command.getString("command").equals("get_place")) {
        placeCommand = true;

        // get_place is handled as get_directions
        command.put("command", "get_directions");
      }

      // call the function to navigate
      navigate(iDidApplication.getInstance(), callback, iDidApplication.getInstance().getString(R.string.commandDirections), searchText.toString().trim(), false);
    } catch (JSONException ex) {
      // Any missing or mistyped key ends here, and the error is always reported with isStartUp
      // false.
      IdidHelper.logException(logTag, ex);
      if (callback != null) {
        callback.respondError(false, iDidApplication.getInstance().getString(R.string.errorUnableToProcessCommand));
      }
    }
  }


  /**
   * Entry point for free text as well as for processCommand. The callback must be non-null, since
   * its command source is read first; for every source other than the alexa value the flags are
   * reset here, dropping anything processCommand set.
   */
  public void navigate(final Context context, final VoiceResponder callback, final String carrier, final String navigateTo, final boolean isStartUp) {
    if (callback.getCommandSource() == null || !callback.getCommandSource().equals("0.command.source.alexa")) {
      reset();
    }

    // A null or empty request, or one that is exactly a report word after trimming, gives a
    // traffic report instead of directions.
    if (navigateTo == null || navigateTo.isEmpty() ||
        reportCommands.contains(navigateTo.trim())) {
      reportTraffic(context, callback, isStartUp);
      return;
    }

    // The resource words are used as regular expressions. The to/for words are matched only as
    // whole words followed by a space.
    String destination = navigateTo.replaceAll("\\b" + iDidApplication.getInstance().getString(R.string.commandTo) + " ", " ");
    destination = destination.replaceAll("\\b" + iDidApplication.getInstance().getString(R.string.commandFor) + " ", " ");
    // These three words need a space on each side, so they are removed only from inside the text,
    // never from its very start or end.
    destination = destination.replaceAll(" " + iDidApplication.getInstance().getString(R.string.commandA) + " ", " ");
    // Example, with the to and the words being 'to' and 'the': 'to the park' becomes ' the park'
    // after the to removal, ' park' here, and 'park' after trimming.
    destination = destination.replaceAll(" " + iDidApplication.getInstance().getString(R.string.commandThe) + " ", " ");
    destination = destination.replaceAll(" " + iDidApplication.getInstance().getString(R.string.commandThat) + " ", " ");
    destination = destination.trim();
    boolean isFriend = false;
    boolean isPlace = false;

    // Each my word found at the start is removed and sets myRequested; since the loop continues, a
    // second my word that follows in list order can be stripped as well.
    for (String command : myCommands) {
      if (destination.startsWith(command + " ")) {
        destination = destination.replaceFirst(command + " ", "");
        myRequested = true;
      }
    }

    // Only one of the friend or place prefixes from processCommand is honoured, and only as the
    // first word after any my word.
    if (destination.startsWith(iDidApplication.getInstance().getString(R.string.commandFriend) + " ")) {
      destination = destination.replaceFirst(iDidApplication.getInstance().getString(R.string.commandFriend) + " ", "");
      isFriend = true;
    } else if (destination.startsWith(iDidApplication.getInstance().getString(R.string.commandPlace) + " ")) {
      destination = destination.replaceFirst(iDidApplication.getInstance().getString(R.string.commandPlace) + " ", "");
      isPlace = true;
    }

    // A nearby word counts only with a space on each side; because the text was trimmed, one at
    // the very start or end, as in 'coffee nearby', is not matched and nearbyRequested stays
    // false.
    for (String command : nearbyCommands) {
      if (destination.contains(" " + command + " ")) {
        destination = destination.replaceAll(" " + command + " ", " ");
        nearbyRequested = true;
      }
    }

    destination = destination.trim();

    // Stripping can leave nothing, for example when the request held only filler or command words,
    // and that is answered with the cannot-navigate message.
    if (destination.isEmpty()) {
      callback.respondError(isStartUp, iDidApplication.getInstance().getString(R.string.sayCannotNavigate));
      return;
    }

    // check to see if this is directions to a known friend (a known email address)
    if (!isPlace) {
      // Names are looked up unless the place prefix was given, so a plain request naming a person
      // is tried here too.
      List<String> friendEmails = FriendInfo.getEmailsForName(destination);
      if (friendEmails != null && !friendEmails.isEmpty()) {
        // When no address yields a friend, control falls through to the place searches unless the
        // friend prefix was present.
        FriendInfo friend = FriendLookup.getInstance().findFirstFriend(friendEmails);
        if (friend != null) {
          // Navigation starts before the reply, which names only the friend's first name.
          IdidHelper.navigateToLocation(context, friend.getLocation());
          String responseText = describeNavigationTo(friend);
          callback.respond(isStartUp, responseText);
          return;
        }
      }
    }

    // With the friend prefix a failed friend lookup is final; the text is never treated as a
    // place.
    if (isFriend) {
      // the user wants to navigate to the given friend but they couldn't be found
      callback.respondError(isStartUp, iDidApplication.getInstance().getString(R.string.sayCannotNavigate));
      return;
    }

    // Without a nearby word the request goes through meetings, predictions and saved places; with
    // one it goes straight to the place search around the user.
    if (!nearbyRequested) {
      navigateToMeetingOrAddress(context, callback, destination, isStartUp);
      return;
    }

    // search for the destination near the user
    geocodeAndNavigate(context, callback, destination, isStartUp);
  }


  /**
   * Chooses the meeting search only when a current location exists and the text contains the
   * meeting or appointment word; otherwise the text goes to navigateToDestination. The location
   * read here is reused by the background task for its distance check.
   */
  private void navigateToMeetingOrAddress(final Context context,
                                          final VoiceResponder callback,
                                          final String destination,
                                          final boolean isStartUp) {
    Location myLocation = iDidService.getBestLocation(iDidApplication.getInstance());

    if (myLocation == null) {
      // no current location, so treat the destination as a place
      navigateToDestination(context, callback, destination, isStartUp);
    } else if (!IdidHelper.containsWord(destination, iDidApplication.getInstance().getString(R.string.commandMeeting)) &&
               !IdidHelper.containsWord(destination, iDidApplication.getInstance().getString(R.string.commandAppointment))) {
      // the destination doesn't mention a meeting or an appointment
      navigateToDestination(context, callback, destination, isStartUp);
    } else {
      Collection<CalendarEvent> events = MeetingMonitor.getInstance().getUpcomingEvents();

      // No upcoming events means an immediate error, reported with isStartUp false whatever the
      // caller passed.
      if (events == null || events.isEmpty()) {
        // there are no meetings to navigate to
        callback.respondError(false, iDidApplication.getInstance().getString(R.string.errorUnableToFindOffsiteMeeting));
        return;
      }

      // The raw AsyncTask runs findMeetingVenue off the main thread and hands its Venue, possibly
      // null, to onVenueFound on the main thread.
      new AsyncTask() {
        @Override
        protected void onPostExecute(Object o) {
          onVenueFound((Venue)o);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
          return findMeetingVenue((Void[])objects);
        }

        // Picks one event, in collection order: the first whose title appears as a word in the
        // request or whose attendee first name matches through containsWordPrefix, else the first
        // event that passed the filters. That event's location is geocoded and accepted only when
        // it is more than 300 metres from the user; otherwise null is returned.
        protected Venue findMeetingVenue(Void... params) {
          Venue result = null;
          CalendarEvent firstOffsite = null;
          CalendarEvent closest = null;

          // remove the words meeting, appointment, meet and with
          String withoutCommands = destination
              .replaceFirst("\\b" + iDidApplication.getInstance().getString(R.string.commandMeeting) + "\\b", "")
              .replaceFirst("\\b" + iDidApplication.getInstance().getString(R.string.commandAppointment) + "\\b", "")
              .replaceFirst("\\b" + iDidApplication.getInstance().getString(R.string.commandMeet) + "\\b", "")
              .replaceFirst("\\b" + iDidApplication.getInstance().getString(R.string.commandWith) + "\\b", "")
              .trim();

          for(CalendarEvent e : events) {
            if (e.location == null || e.location.isEmpty() || IdidHelper.isNumeric(e.location)) {
              // skip meetings without a usable location
              continue;
            } else if (IdidHelper.containsWord(withoutCommands, iDidApplication.getInstance().getString(R.string.commandNext))) {
              // if the destination contains the word "next" then skip past meetings
              if (e.startTime < System.currentTimeMillis()) {
                // prevent navigating to an already started meeting
                continue;
              }
            }

            // see if this meeting is the one the user wants to navigate to
            if (IdidHelper.containsWord(withoutCommands, e.title)) {
              closest = e;
              break;
            } else {
              boolean attendeeNamed = false;
              List<String> attendees = MeetingMonitor.getAttendeeEmails(e.eventId);
              // Only events with one to three attendee addresses are checked by name, so larger
              // meetings can be matched by title alone.
              if (attendees != null && !attendees.isEmpty() && attendees.size() < 4) {
                for (String attendee : attendees) {
                  // Each attendee address is turned into a FriendInfo to get the first name used
                  // for the prefix match.
                  FriendInfo friend = FriendInfo.populateFromEmail(attendee);
                  if (IdidHelper.containsWordPrefix(withoutCommands, friend.getFirstName())) {
                    attendeeNamed = true;
                    break;
                  }
                }
              }

              if (attendeeNamed) {
                closest = e;
                break;
              }

              // keep track of the first off-site meeting
              if (firstOffsite == null) {
                // The first event that passed the filters but matched nothing becomes the
                // fallback; its distance is checked only after the loop.
                firstOffsite = e;
              }
            }
          }

          if (closest == null) {
            closest = firstOffsite;
          }

          if (closest != null) {
            // See if the meeting is offsite by seeing if the user is nearby
            Address address = AddressLookup.geocode(closest.location);
            if (address != null && address.getLocation() != null) {
              // Location.distanceTo returns metres, so a meeting within 300 m of the user yields
              // no venue, and no other event is tried in its place.
              if (address.getLocation().distanceTo(myLocation) > 300) {
                // The meeting is not at the user's current location
                result = PlaceFinder.createPlace(address.getStreetAddress(), address.getLocation());
              }
            }
          }

          return result;
        }

        // A null venue, from an event that is nearby, could not be geocoded, or from no usable
        // event, gets the off-site meeting error with isStartUp false.
        protected void onVenueFound(Venue venue) {
          super.onPostExecute(venue);

          if (venue != null) {
            giveDirections(callback, isStartUp, venue);
          } else {
            callback.respondError(false, iDidApplication.getInstance().getString(R.string.errorUnableToFindOffsiteMeeting));
          }
        }
      }.execute(new Void[0]);
    }
  }


  /**
   * Without a current track session there are no predictions to use, so the saved places are
   * searched directly.
   */
  private void navigateToDestination(final Context context, final VoiceResponder callback, final String destination, final boolean isStartUp) {
    if (TrackRecorder.getInstance().getCurrent() == null) {
      navigateToNamedLocation(context, callback, destination, isStartUp);
      return;
    }

    // use the cached predictions if there are any
    Collection<Prediction> predictions = TrackRecorder.getInstance().getCurrent().getEntries();
    // Cached predictions in the session avoid a network call; the background query below runs only
    // when the cache is null or empty.
    if (predictions != null && !predictions.isEmpty()) {
      navigateToPredictedPlace(context, callback, predictions, destination, isStartUp);
      return;
    }

    // query the predictions service
    new AsyncTask() {

      @Override
      protected void onPostExecute(Object o) {
        onPredictionsLoaded((Collection<Prediction>)o);
      }

      @Override
      protected Object doInBackground(Object[] objects) {
        return fetchPredictions((Void[])objects);
      }

      // The value named email is the current event's place id, or null when the session has no
      // event or place; it is sent together with the best known location.
      protected Collection<Prediction> fetchPredictions(Void... params) {
        // Query the predictions service for a location
        String email = TrackRecorder.getInstance().getCurrent().getEvent() != null &&
                       TrackRecorder.getInstance().getCurrent().getEvent().getPlace() != null
            ? TrackRecorder.getInstance().getCurrent().getEvent().getPlace().id
            : null;

        return PredictionsManager.getInstance().predictDestinations(email,
            iDidService.getBestLocation(iDidApplication.getInstance()));
      }

      // The cache is filled only if the session still exists and is still empty, so a result
      // stored meanwhile is kept; a null or empty result is passed on and leads to the saved-place
      // search.
      protected void onPredictionsLoaded(final Collection<Prediction> predictions) {
        super.onPostExecute(predictions);

        // Cache the predictions in the session
        if (TrackRecorder.getInstance().getCurrent() != null &&
            (TrackRecorder.getInstance().getCurrent().getEntries() == null ||
             TrackRecorder.getInstance().getCurrent().getEntries().isEmpty()))
        {
          TrackRecorder.getInstance().getCurrent().setEntries(predictions);
        }

        navigateToPredictedPlace(context, callback, predictions, destination, isStartUp);
      }
    }.execute(new Void[0]);
  }


  /**
   * Matches the request word by word against predicted destinations. Each word longer than three
   * letters is tested, in request order, against every prediction with highlighted ones first, and
   * the first prediction whose user name, name or address contains it, case ignored, wins.
   * Example: 'grocery store' tests 'grocery' against all predictions before 'store', and 'store'
   * would also match an address containing 'drugstore'.
   */
  private void navigateToPredictedPlace(final Context context, final VoiceResponder callback,
                                        final Collection<Prediction> predictions,
                                        final String destination, final boolean isStartUp) {
    if (predictions == null || predictions.isEmpty()) {
      navigateToNamedLocation(context, callback, destination, isStartUp);
      return;
    }

    // iterate over the predictions looking for a matching place
    StringTokenizer tokenizer = new StringTokenizer(destination);
    while (tokenizer.hasMoreTokens()) {
      String matchText = tokenizer.nextToken().toLowerCase();

      // ignore small words like "to" and "a"
      if (matchText.length() > 3) {
        for (Prediction place : PredictionsManager.sortHighlightedFirst(predictions)) {
          String longName = place.endPlace.userName == null ? "" : place.endPlace.userName;
          String shortName = place.endPlace.name == null ? "" : place.endPlace.name;
          String address = place.endPlace.address == null ? "" : place.endPlace.address;

          // Null parts became empty strings above, so the joined, lowercased text can always be
          // searched for the lowercased word.
          longName = longName
              .concat(" ")
              .concat(shortName)
              .concat(" ")
              .concat(address)
              .toLowerCase();
          if (longName.contains(matchText)) {
            giveDirections(callback, isStartUp, place.endPlace);
            return;
          }
        }
      }
    }

    // No predicted place matched, so look through the saved places
    navigateToNamedLocation(context, callback, destination, isStartUp);
  }


  /**
   * Tries a custom place found by findCustomPlaceByName before the looser favourites match.
   */
  private void navigateToNamedLocation(final Context context,
                                       final VoiceResponder callback,
                                       final String destination,
                                       final boolean isStartUp) {

    Venue place = PlaceDatabase.getInstance().findCustomPlaceByName(destination);
    if (place != null) {
      // we found a match in our custom places
      giveDirections(callback, isStartUp, place);
      return;
    }

    // see if the destination is one of my favorites by doing a fuzzy match
    navigateToFavorite(context, callback, destination, isStartUp);
  }


  private void navigateToFavorite(final Context context,
                                  final VoiceResponder callback,
                                  final String destination,
                                  final boolean isStartUp) {

    // findPlaceByNameLike is the looser match; failing it, a plain request is geocoded, while one
    // that began with a my word gets the cannot-navigate reply.
    Venue place = PlaceDatabase.getInstance().findPlaceByNameLike(destination);
    if (place != null) {
      giveDirections(callback, isStartUp, place);
    } else if (!myRequested) {
      geocodeAndNavigate(context,callback, destination, isStartUp);
    } else {
      // the user asked for one of their own places but none matched
      callback.respondError(isStartUp, iDidApplication.getInstance().getString(R.string.sayCannotNavigate));
    }
  }


  /**
   * Runs a place search near the user in the background, then gives directions or an error on the
   * main thread; reached both for nearby requests and as the last fallback of the saved-place
   * search.
   */
  private void geocodeAndNavigate(final Context context,
                                  final VoiceResponder callback,
                                  final String destination,
                                  final boolean isStartUp) {

    // look the destination up in the background
    new AsyncTask() {

      @Override
      protected void onPostExecute(Object o) {
        onDestinationResolved((Venue)o);
      }

      @Override
      protected Object doInBackground(Object[] objects) {
        return geocodeDestination((String[])objects);
      }

      // places[0] is the destination passed to execute; the best location is read again on the
      // background thread, so it may differ from one read earlier in the request.
      protected Venue geocodeDestination(String... places) {
        Venue place = null;

        // search for places matching the name within 30 miles of the current location
        Location myLocation = iDidService.getBestLocation(iDidApplication.getInstance());
        List<Venue> placesList = PlaceFinder.searchPlaces(myLocation,
            null,
            null,
            places[0],
            48282,
            this,
            false,
            true);

        // With no search results the text is geocoded as an address; otherwise only the first
        // result is used, and its details are fetched by id.
        if (placesList == null || placesList.isEmpty()) {
          // convert the address or place name to a lat/long
          Address address = AddressLookup.geocode(places[0]);
          if (address != null) {
            place = PlaceFinder.createPlace(address.getStreetAddress(), address.getLocation());
          }
        } else {
          // fetch the details of the first match
          place = PlaceFinder.findPlaceById(placesList.get(0).id);
        }

        return place;
      }

      protected void onDestinationResolved(final Venue place) {
        super.onPostExecute(place);

        // A venue counts only with a location that is not exactly latitude 0 and longitude 0, so a
        // result at 0,0 is treated as a failure.
        if (place != null && place.location != null && (place.location.getLatitude() != 0 || place.location.getLongitude() != 0)) {
          // we now have a lat/long so ask for directions to the place
          giveDirections(callback, isStartUp, place);
        } else {
          callback.respondError(isStartUp, iDidApplication.getInstance().getString(R.string.sayCannotNavigate));
        }
      }
    }.execute(new String[]{destination});
  }


  /**
   * Runs announceDuration and, once its text is ready, announceRoute, so two background lookups
   * happen in sequence before the user hears anything. placeCommand, read when the route arrives,
   * decides between starting navigation and asking whether directions are wanted.
   */
  private void giveDirections(final VoiceResponder callback, final boolean isStartUp, final Venue place) {
    announceDuration(place, new SpeechCallback() {
      @Override
      public void onSpeechReady(final String duration) {
        announceRoute(place, new DirectionsCallback() {
          @Override
          public void onSuccess(String traffic, String directions) {
            // For ordinary requests the route overview follows the traffic sentence on a new line;
            // for place requests it is left out.
            if (!placeCommand) {
              traffic = traffic.concat(System.getProperty("line.separator")).concat(directions);
            }

            if (!placeCommand) {
              // At startup the reply goes out at once and navigation opens 17 seconds (17 * 1000
              // ms) later; the Handler is created in a callback running on the main thread, so it
              // posts there.
              if (isStartUp) {
                // at startup wait before starting navigation
                new Handler().postDelayed(new Runnable() {
                  @Override
                  public void run() {
                    IdidHelper.navigateToLocation(iDidApplication.getInstance(), place.location);
                  }
                }, 17 * 1000);
              } else {
                IdidHelper.navigateToLocation(iDidApplication.getInstance(), place.location);
              }

              // The reply holds the duration line, the traffic and route text, and the
              // navigating-to sentence.
              String responseText = buildDirectionsText(duration, traffic, place);
              callback.respond(isStartUp, responseText);
            } else {
              // ask whether directions are wanted
              String request = iDidApplication.getInstance().getString(R.string.askNeedDirections);
              String responseText = buildDirectionsText(duration, traffic.concat(request), place);
              callback.ask(isStartUp, responseText);
            }
          }

          @Override
          public void onFailure() {
            String errorMessage = iDidApplication.getInstance().getString(R.string.errorUnableToGetDirections);
            // Replaces every "ppp" in the message with the place title, or the generic wording
            // when there is none.
            String title = place.getTitle();
            errorMessage = errorMessage.replace("ppp", title != null ? title : iDidApplication.getInstance().getString(R.string.sayTheLocation));
            callback.respondError(isStartUp, errorMessage);
          }
        });
      }
    });
  }


  /**
   * Fetches a description of the place by id in the background and passes label, description and
   * the period word to the callback, or null when the description is null or empty, in which case
   * buildDirectionsText leaves the duration line out.
   */
  private void announceDuration(final Venue place, final SpeechCallback callback) {
    new AsyncTask() {

      @Override
      protected void onPostExecute(Object o) {
        onDurationText((String)o);
      }

      @Override
      protected Object doInBackground(Object[] objects) {
        return fetchDurationText((Void[])objects);
      }

      protected String fetchDurationText(Void... params) {
        return PlaceFinder.getPlaceDescription(place.id);
      }

      protected void onDurationText(String durationText) {
        super.onPostExecute(durationText);

        String text = null;

        if (durationText != null && !durationText.isEmpty()) {
          text = place.getLabel() + durationText + iDidApplication.getInstance().getString(R.string.sayPeriod);
        }

        if (callback != null) {
          callback.onSpeechReady(text);
        }
      }
    }.execute(new Void[0]);
  }


  /**
   * Gets a route from the best current location to the place in the background; when either
   * argument is null nothing runs and no callback fires.
   */
  private void announceRoute(final Venue place, final DirectionsCallback callback) {
    if (callback == null || place == null) {
      return;
    }

    new AsyncTask() {

      @Override
      protected void onPostExecute(Object o) {
        onDirectionsLoaded((DirectionsResponse)o);
      }

      @Override
      protected Object doInBackground(Object[] objects) {
        return fetchDirections((Void[])objects);
      }

      protected DirectionsResponse fetchDirections(Void... params) {
        Location myLocation = iDidService.getBestLocation(iDidApplication.getInstance());
        return DirectionsFetcher.getDirections(myLocation, place.location);
      }

      protected void onDirectionsLoaded(DirectionsResponse route) {
        super.onPostExecute(route);
        if (route != null) {
          // The traffic sentence is traffic duration, to word, place label, now word, '; ',
          // normally word, usual duration and period; the route overview goes separately as the
          // directions.
          callback.onSuccess(route.getTrafficDurationText() + iDidApplication.getInstance().getString(R.string.sayTo) + place.getLabel() + " " + iDidApplication.getInstance().getString(R.string.sayNow) + "; " + iDidApplication.getInstance().getString(R.string.sayNormally) + " " + route.getDurationText() + iDidApplication.getInstance().getString(R.string.sayPeriod), route.getOverviewText());
        } else {
          callback.onFailure();
        }
      }
    }.execute(new Void[0]);
  }


  /**
   * Needs a current track session, else the cannot-report message is spoken; uses the session's
   * cached predictions or fetches and caches them, as navigateToDestination does.
   */
  private void reportTraffic(final Context context, final VoiceResponder callback, final boolean isStartUp) {
    if (TrackRecorder.getInstance().getCurrent() == null) {
      callback.respondError(isStartUp, iDidApplication.getInstance().getString(R.string.sayCannotTrafficReport));
      return;
    }

    // use the cached predictions if there are any
    Collection<Prediction> predictions = TrackRecorder.getInstance().getCurrent().getEntries();
    if (predictions != null && !predictions.isEmpty()) {
      reportTrafficFor(context, callback, predictions, isStartUp);
      return;
    }

    // query the predictions service
    new AsyncTask() {
      @Override
      protected void onPostExecute(Object o) {
        onPredictionsLoaded((Collection<Prediction>)o);
      }

      @Override
      protected Object doInBackground(Object[] objects) {
        return fetchPredictions((Void[])objects);
      }

      // Same query as in navigateToDestination: the current event's place id, or null, together
      // with the best location.
      protected Collection<Prediction> fetchPredictions(Void... params) {
        // Query the predictions service for a location
        String email = TrackRecorder.getInstance().getCurrent().getEvent() != null &&
                       TrackRecorder.getInstance().getCurrent().getEvent().getPlace() != null
            ? TrackRecorder.getInstance().getCurrent().getEvent().getPlace().id
            : null;

        return PredictionsManager.getInstance().predictDestinations(email,
            iDidService.getBestLocation(iDidApplication.getInstance()));
      }

      // Stores the result only into the still-empty cache of a still-present session, then builds
      // the report even from a null or empty result, which ends in the error reply.
      protected void onPredictionsLoaded(final Collection<Prediction> predictions) {
        super.onPostExecute(predictions);

        // Cache the predictions in the session
        if (TrackRecorder.getInstance().getCurrent() != null &&
            (TrackRecorder.getInstance().getCurrent().getEntries() == null ||
             TrackRecorder.getInstance().getCurrent().getEntries().isEmpty()))
        {
          TrackRecorder.getInstance().getCurrent().setEntries(predictions);
        }

        reportTrafficFor(context, callback, predictions, isStartUp);
      }
    }.execute(new Void[0]);
  }


  /**
   * A non-empty report is always e-mailed with newlines converted for HTML, and EmailNotifier
   * shows a sign-in notification instead when no account is known. At startup the report is
   * spoken; otherwise PredictionsManager is asked to notify and the caller gets a reply with null
   * text. The error reply always uses isStartUp true.
   */
  private void reportTrafficFor(final Context context, final VoiceResponder callback, final Collection<Prediction> predictions, final boolean isStartUp) {
    String message = buildTrafficReport(predictions);

    if (message != null && !message.isEmpty()) {
      // send an email
      EmailNotifier.getInstance().send(iDidApplication.getInstance().getString(R.string.textTrafficReport), IdidHelper.formatHtmlNewlines(message));

      if (isStartUp) {
        // give a voice response
        callback.respond(true, message);
      } else {
        PredictionsManager.getInstance().notifyTraffic(predictions);
        callback.respond(false, null);
      }
    } else {
      // give a voice response
      callback.respondError(true, iDidApplication.getInstance().getString(R.string.sayCannotTrafficReport));
    }
  }


  /**
   * Returns null only for a null or empty collection. Order: one line per prediction with a note
   * (label then note), then the heavy section for score -2, then the moderate section for score
   * -1, or the clear-traffic text when neither occurs. Example: A with score -2 and B with score 0
   * and a note give B's note line, the heavy text, then one line for A.
   */
  public String buildTrafficReport(final Collection<Prediction> predictions) {
    String message = null;

    if (predictions != null && !predictions.isEmpty()) {
      StringBuilder sb = new StringBuilder();

      // check to see if there is moderate (-1) or heavy (-2) traffic
      boolean heavyTraffic = false;
      boolean moderateTraffic = false;

      // first add any custom details from the notes field
      for (Prediction place : predictions) {
        if (place.score == -1) moderateTraffic = true;
        if (place.score == -2) heavyTraffic = true;

        if (place.note != null && !place.note.isEmpty()) {
          sb.append(place.endPlace.getLabel())
              .append(place.note)
              .append(System.getProperty("line.separator"));
        }
      }

      if (heavyTraffic || moderateTraffic) {
        if (heavyTraffic) {
          sb.append(iDidApplication.getInstance().getString(R.string.sayHeavyTraffic));
          for (Prediction place : predictions) {
            if (place.score == -2) {
              // Each line puts the prediction's label field where the current time is spoken and
              // its name field where the usual time is spoken.
              sb.append(place.label)
                  .append(iDidApplication.getInstance().getString(R.string.sayTo))
                  .append(place.endPlace.getLabel())
                  .append(" ")
                  .append(iDidApplication.getInstance().getString(R.string.sayNow))
                  .append(", ")
                  .append(iDidApplication.getInstance().getString(R.string.sayNormally))
                  .append(" ")
                  .append(place.name)
                  .append(iDidApplication.getInstance().getString(R.string.sayPeriod))
                  .append(System.getProperty("line.separator"));
            }
          }
        }

        if (moderateTraffic) {
          sb.append(iDidApplication.getInstance().getString(R.string.sayModerateTraffic));
          for (Prediction place : predictions) {
            if (place.score == -1) {
              sb.append(place.label)
                  .append(iDidApplication.getInstance().getString(R.string.sayTo))
                  .append(place.endPlace.getLabel())
                  .append(" ")
                  .append(iDidApplication.getInstance().getString(R.string.sayNow))
                  .append(", ")
                  .append(iDidApplication.getInstance().getString(R.string.sayNormally))
                  .append(" ")
                  .append(place.name)
                  .append(iDidApplication.getInstance().getString(R.string.sayPeriod))
                  .append(System.getProperty("line.separator"));
            }
          }
        }
      } else {
        // no moderate or heavy traffic, so traffic is clear
        sb.append(iDidApplication.getInstance().getString(R.string.sayClearTraffic));
      }

      message = sb.toString();
    }

    return message;
  }


  /**
   * Spoken when navigation to a friend starts, using only the first name.
   */
  private String describeNavigationTo(FriendInfo friend) {
    return (iDidApplication.getInstance().getString(R.string.sayNavigatingTo) + friend.getFirstName() + iDidApplication.getInstance().getString(R.string.sayPeriod));
  }


  /**
   * Each present part ends with a line separator, and a null or empty duration or traffic is left
   * out. The navigating-to sentence is added only when placeCommand is false, using the title or
   * the generic location wording.
   */
  private String buildDirectionsText(final String duration, final String traffic,
                                     final Venue place) {
    StringBuilder sb = new StringBuilder();

    if (duration != null && !duration.isEmpty()) {
      sb.append(duration).append(System.getProperty("line.separator"));
    }

    if (traffic != null && !traffic.isEmpty()) {
      sb.append(traffic).append(System.getProperty("line.separator"));
    }

    if (!placeCommand) {
      sb.append(iDidApplication.getInstance().getString(R.string.sayNavigatingTo));
      String label = place.getTitle();
      if (label == null || label.isEmpty()) {
        sb.append(iDidApplication.getInstance().getString(R.string.sayTheLocation));
      } else {
        sb.append(label);
      }
      sb.append(iDidApplication.getInstance().getString(R.string.sayPeriod));
    }

    return sb.toString();
  }


  /**
   * Called at the start of processCommand and, for most sources, of navigate; callbacks still
   * pending from an earlier request then read the new values.
   */
  private void reset() {
    nearbyRequested = false;
    myRequested = false;
    placeCommand = false;
  }


  /**
   * Receives null when no place description was found.
   */
  interface SpeechCallback {
    void onSpeechReady(String speech);
  }

  /**
   * onSuccess gets the spoken traffic sentence and the route overview; onFailure is called when no
   * route came back.
   */
  interface DirectionsCallback {
    void onSuccess(String traffic, String directions);
    void onFailure();
  }

}
