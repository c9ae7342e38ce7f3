package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.norbetix.idid.R;
import com.norbetix.idid.iDidApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Sends iDid activities for a date range to TripCase as an itinerary. <br/>
 * <br/>
 * Drives and flights are sent as tour events of type "vehicle". Dwells at a place are sent as location events whose
 * type is derived from the place's categories and the user's TripCase filters.
 */
public class TripCaseExporter {
	private static final String TAG = TripCaseExporter.class.getSimpleName();
	private static TripCaseExporter instance = null;

	public static TripCaseExporter getInstance() {
		if (instance == null) {
			instance = new TripCaseExporter();
		}
		// This runs on every call, so any use of the exporter switches the helper to production
		// endpoints.
		TripCaseHelper.useProductionEndpoints();
		return instance;
	}

	/**
	 * Builds an itinerary from the events between start and end and submits it to TripCase in the background
	 */
	public void exportTrips(final Context context, final Calendar start, final Calendar end) {
		// The event query, XML building and network post all run off the main thread.
		new AsyncTask<Void, Void, Void>() {
			private Exception error = null;
			private boolean submitted = false;

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Calls and sleep are excluded, and every other event kind is fetched.
					EventFilter filter = EventFilter.all();

					// Ignore calls for exporting
					filter.hasCall = false;

					// Ignore sleep
					filter.hasSleep = false;

					// Retrieve calendar events
					List<CalendarEvent2> events = CalendarEvents.getEvents(start, end, filter, true);
					// No events means no request is sent and no toast is shown.
					if (events == null || events.isEmpty()) {
						return null;
					}

					// Build export events
					StringBuilder eventsXml = new StringBuilder();
					for (CalendarEvent2 event : events) {
						if (event.getType().equals(EventMarker.HOVER.toString())) {
							// Convert to place
							Venue place = null;
							// Ids starting with "iDid-" are not looked up by id. Such events fall
							// back to the place reference if one exists.
							if (event.getPlaceId() != null && !event.getPlaceId().isEmpty()
									&& !event.getPlaceId().startsWith("iDid-")) {
								place = PlaceFinder.findPlaceById(event.getPlaceId());
							} else if (event.getPlaceReference() != null && !event.getPlaceReference().isEmpty()) {
								place = PlaceFinder.findPlaceByReference(event.getPlaceReference());
							}

							// Try getting full place details from my places if some is missing
							if (place != null) {
								// Details from the user's own place at the event location fill a
								// missing category.
								if (place.category == null || place.category.isEmpty()) {
									Venue myPlace = PlaceDatabase.getInstance().findPlaceNear(event.getLocation());
									if (myPlace != null) {
										PlaceFinder.mergeDetails(place, myPlace);
									}
								}

								// Only export supported categories
								String typedLocation = resolveCategory(place);
								// Places whose categories match no enabled filter are left out of
								// the export.
								if (typedLocation != null && !typedLocation.isEmpty()) {
									EventRecord eventRecord = new EventRecord();

									eventRecord.title = place.name;
									eventRecord.description = typedLocation;
									eventRecord.location = place.location;
									eventRecord.startTime = event.getStartTime();
									eventRecord.endTime = event.getEndTime();

									// line 1 of address
									eventRecord.placeId = place.phone
											+ " "
											+ ((place.email != null) ? place.email : "");

									eventRecord.city = place.category; // city
									eventRecord.state = place.imageUrl; // state
									eventRecord.country = place.notes; // country

									// Build event
									String eventDetails = TripCaseHelper.buildLocationEventXml(eventRecord);
									eventsXml.append(eventDetails);
								}
							}
						} else if (iDidApplication.getInstance().getDataManager().filterDrives
								&& (event.getType().equals(EventMarker.FLYING.toString()) || event.getType().equals(
										EventMarker.DRIVING.toString()))) {
							// Flights and drives are both sent only when filterDrives is set. They
							// become "Flight" and "Drive" tour events respectively.
							TransitionGroup entry = new TransitionGroup();
							entry.placeKey = "vehicle"; // TripCase tour event
														// "Type" field
							entry.placeLabel = (event.getType().equals(EventMarker.FLYING.toString())) ? "Flight"
									: "Drive";
							entry.counter.timestamp = event.getStartTime();
							entry.entry.location = event.getLocation();
							entry.entry.id = event.getEndTime();
							entry.entry.startPlaceId = event.getCity();
							entry.entry.startPlaceTypes = event.getState();
							entry.entry.endPlaceId = event.getCountry();
							entry.entry.endPlaceTypes = event.getRawLocationText();

							// Build XML
							eventsXml.append(TripCaseHelper.buildTourEventXml(entry));
						}
					}

					// Build request
					String request = TripCaseHelper.buildImportRequest(iDidApplication.getInstance().getDataManager().userEmail,
							formatTitleDate(start.getTimeInMillis()), eventsXml.toString());

					// Submit request; from here showImportResult reports the outcome itself
					submitted = true;
					TripCaseHelper.showImportResult(context, request);

				} catch (Exception ex) {
					ex.printStackTrace();
					error = ex;
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (error != null && !submitted) {
					Toast.makeText(context, context.getString(R.string.errorTripCaseFailed), Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}

	/**
	 * Maps the place's categories to a TripCase location event type allowed by the user's filters, or null
	 */
	private String resolveCategory(Venue place) {
		// Categories are tried in list order, and each one is checked against lodging, food and
		// drink, activity, attraction and transport in turn. The first match whose filter is on
		// wins, and transport matches are reported as "activity".
		List<String> categories = PlaceFinder.getInstance().filterPlaceTypes(place.tags);
		if (categories != null && !categories.isEmpty()) {
			for (String category : categories) {
				// Check lodging
				if (category.equalsIgnoreCase("lodging")) {
					if (iDidApplication.getInstance().getDataManager().filterLodging) {
						return "lodging";
					}
				}

				// Check food & drink
				if (iDidApplication.getInstance().getDataManager().filterRestaurants) {
					for (String entry : PlaceFinder.foodDrinkCategories) {
						if (entry.equalsIgnoreCase(category)) {
							return "food_drink";
						}
					}
				}

				// Check activity
				if (iDidApplication.getInstance().getDataManager().filterActivities) {
					for (String entry : PlaceFinder.activityCategories) {
						if (entry.equalsIgnoreCase(category)) {
							return "activity";
						}
					}
				}

				// Check attractions
				if (iDidApplication.getInstance().getDataManager().filterAttractions) {
					for (String entry : PlaceFinder.attractionCategories) {
						if (entry.equalsIgnoreCase(category)) {
							return "attraction";
						}
					}
				}

				// Check transport
				if (iDidApplication.getInstance().getDataManager().filterTransport) {
					for (String entry : PlaceFinder.transportCategories) {
						if (entry.equalsIgnoreCase(category)) {
							return "activity";
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Converts a date into a title for activity plans.
	 */
	private String formatTitleDate(long timestamp) {
		// The title comes from the start date only: "iDid Activities for " followed by MM-dd-yyyy.
		SimpleDateFormat sdf = new SimpleDateFormat("'iDid Activities for 'MM-dd-yyyy", Locale.getDefault());
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);
		return sdf.format(calendar.getTime());
	}
}
