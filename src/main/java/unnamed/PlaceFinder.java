package unnamed;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.telephony.PhoneNumberUtils;

import com.norbetix.idid.PlaceDetail;
import com.norbetix.idid.Places;
import com.norbetix.idid.R;
import com.norbetix.idid.iDidApplication;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Finds places through the Google Places web service (nearby search, details, photos) and Street
 * View images, keeping what it fetched in VenueCache and BytesCache. Saved places come from
 * PlaceDatabase first. Ids of our own places start with "iDid-" and are never fetched.
 */
public class PlaceFinder {

	private static final String TAG = PlaceFinder.class.getSimpleName();

	private static final String PLACES_URL = "https://maps.googleapis.com/maps/api/place/";
	private static final String STREET_VIEW_URL = "https://maps.googleapis.com/maps/api/streetview?size=200x200&location=";
	// The app's Google API key, from the manifest (as WhatsNewActivity reads it).
	private static final String API_KEY_NAME = "com.google.android.maps.v2.API_KEY";

	// Venues closer than this (meters) are "at" a location, as in VenueCache.
	private static final int NEARBY_RADIUS = 100;
	private static final int SIMILAR_RADIUS = 8047;
	// Results kept when the caller offers its own "more places" entry.
	private static final int FIRST_CHOICES = 5;

	/**
	 * The Google place types the app knows. Tags outside this list are dropped by
	 * filterPlaceTypes.
	 */
	public static final String[] TYPES = {
		"accounting", "airport", "amusement_park", "aquarium", "art_gallery", "atm", "bakery",
		"bank", "bar", "beauty_salon", "bicycle_store", "book_store", "bowling_alley",
		"bus_station", "cafe", "campground", "car_dealer", "car_rental", "car_repair", "car_wash",
		"casino", "cemetery", "church", "city_hall", "clothing_store", "convenience_store",
		"courthouse", "dentist", "department_store", "doctor", "electrician", "electronics_store",
		"embassy", "fire_station", "florist", "funeral_home", "furniture_store", "gas_station",
		"grocery_or_supermarket", "gym", "hair_care", "hardware_store", "hindu_temple",
		"home_goods_store", "hospital", "insurance_agency", "jewelry_store", "laundry", "lawyer",
		"library", "liquor_store", "local_government_office", "locksmith", "lodging",
		"meal_delivery", "meal_takeaway", "mosque", "movie_rental", "movie_theater",
		"moving_company", "museum", "night_club", "painter", "park", "parking", "pet_store",
		"pharmacy", "physiotherapist", "plumber", "police", "post_office", "real_estate_agency",
		"restaurant", "roofing_contractor", "rv_park", "school", "shoe_store", "shopping_mall",
		"spa", "stadium", "storage", "store", "subway_station", "synagogue", "taxi_stand",
		"train_station", "transit_station", "travel_agency", "university", "veterinary_care", "zoo"
	};

	// Place types of each TripCase location event type.
	public static final String[] foodDrinkCategories = {
		"bakery", "bar", "cafe", "meal_delivery", "meal_takeaway", "night_club", "restaurant"
	};
	public static final String[] activityCategories = {
		"amusement_park", "bowling_alley", "campground", "casino", "gym", "movie_theater", "park",
		"rv_park", "spa", "stadium"
	};
	public static final String[] attractionCategories = {
		"aquarium", "art_gallery", "church", "city_hall", "hindu_temple", "mosque", "museum",
		"synagogue", "zoo"
	};
	public static final String[] transportCategories = {
		"airport", "bus_station", "car_rental", "subway_station", "taxi_stand", "train_station",
		"transit_station"
	};

	private static PlaceFinder instance = null;

	/**
	 * Display label of each of TYPES, e.g. "Grocery or supermarket".
	 */
	public Map<String, String> labels = new HashMap<String, String>(TYPES.length);

	public PlaceFinder(Context context) {
		for (String type : TYPES) {
			String label = type.replace('_', ' ');
			labels.put(type, label.substring(0, 1).toUpperCase(Locale.US) + label.substring(1));
		}
		instance = this;
	}

	public static PlaceFinder getInstance() {
		return instance;
	}

	/**
	 * The place with this id: the saved place if there is one, completed from the cache or the
	 * Places details of the id when it has no details yet. Null when nothing is known.
	 */
	public static Venue findPlaceById(String placeId) {
		if (placeId == null || placeId.isEmpty()) {
			return null;
		}

		Venue saved = PlaceDatabase.getInstance() != null ? PlaceDatabase.getInstance().getPlaceByKey(placeId) : null;
		Venue cached = VenueCache.getVenueById(placeId);
		if (!placeId.startsWith("iDid-") && !hasDetails(cached) && !hasDetails(saved)) {
			Venue fetched = fetchDetails("placeid=" + IdidHelper.normalizeUrlQuery(placeId));
			if (fetched != null) {
				VenueCache.addVenue(fetched);
				cached = fetched;
			}
		}

		if (saved == null) {
			return cached;
		}
		mergeDetails(saved, cached);
		return saved;
	}

	/**
	 * Fills the phone, web, review, address and photo fields the venue lacks from its place's
	 * details.
	 */
	public static void fillDetails(Venue venue) {
		if (venue != null) {
			mergeDetails(venue, findPlaceById(venue.id));
		}
	}

	/**
	 * The place of a legacy Places reference (Venue.externalId), preferring its saved copy.
	 */
	public static Venue findPlaceByReference(String reference) {
		if (reference == null || reference.isEmpty()) {
			return null;
		}

		Venue place = VenueCache.findVenueByExternalId(reference);
		if (place == null) {
			place = fetchDetails("reference=" + IdidHelper.normalizeUrlQuery(reference));
			if (place != null) {
				place.externalId = reference;
				VenueCache.addVenue(place);
			}
		}

		Venue saved = (place != null && PlaceDatabase.getInstance() != null) ? PlaceDatabase.getInstance().getPlaceByKey(place.id) : null;
		if (saved == null) {
			return place;
		}
		mergeDetails(saved, place);
		return saved;
	}

	/**
	 * The place with this id, else the saved place at the location (geocoded from the address
	 * when there is no location), else a place of our own made from the address and location.
	 * Null only when neither an id, an address nor a location leads anywhere.
	 */
	public static Venue findPlace(String placeId, String address, Location location) {
		Venue place = findPlaceById(placeId);
		if (place != null) {
			return place;
		}

		if (isUnset(location) && address != null && !address.isEmpty()) {
			com.norbetix.idid.Address geocoded = AddressLookup.geocode(address);
			if (geocoded != null) {
				location = geocoded.getLocation();
			}
		}
		if (!isUnset(location) && PlaceDatabase.getInstance() != null) {
			place = PlaceDatabase.getInstance().findPlaceNear(location);
		}
		if (place == null) {
			place = createPlace(address, location);
		}
		return place;
	}

	/**
	 * The known place with this id (saved or cached), else a new place with this id (or one of
	 * our own) at the location. Null when the place is unknown and there is no location.
	 */
	public static Venue createPlace(String placeId, String name, Location location) {
		Venue place = null;
		if (placeId != null && !placeId.isEmpty()) {
			place = PlaceDatabase.getInstance() != null ? PlaceDatabase.getInstance().getPlaceByKey(placeId) : null;
			if (place == null) {
				place = VenueCache.getVenueById(placeId);
			}
		}

		if (place == null && location != null) {
			place = new Venue();
			place.id = (placeId != null && !placeId.isEmpty()) ? placeId : localId(location);
			place.name = name;
			place.location = location;
		}
		return place;
	}

	/**
	 * A place of our own at the location (geocoded from the address when there is none), named by
	 * its address. Its "iDid-" id follows from the location, so the same spot gives the same id.
	 */
	public static Venue createPlace(String address, Location location) {
		if (isUnset(location) && address != null && !address.isEmpty()) {
			com.norbetix.idid.Address geocoded = AddressLookup.geocode(address);
			if (geocoded != null && geocoded.getLocation() != null) {
				location = geocoded.getLocation();
			}
		}
		if (location == null) {
			return null;
		}

		Venue place = new Venue();
		place.id = localId(location);
		place.location = location;
		if (address != null && !address.isEmpty()) {
			place.address = address;
			place.name = address;
		}
		return place;
	}

	/**
	 * The nearest business within 100 m of the location, from the cache or a nearby search,
	 * with its details. Null when there is none or the location is unset (0,0).
	 */
	public static Venue findNearestPlace(Location location) {
		if (isUnset(location)) {
			return null;
		}

		Venue place = VenueCache.findNearestVenue(location);
		if (place == null) {
			List<Venue> results = searchPlaces(location, null, null, null, NEARBY_RADIUS, null, false, true);
			if (results != null) {
				float nearest = NEARBY_RADIUS;
				for (Venue result : results) {
					float distance = result.location.distanceTo(location);
					if (distance < nearest) {
						nearest = distance;
						place = result;
					}
				}
			}
		}

		if (place != null && !hasDetails(place)) {
			Venue detailed = findPlaceById(place.id);
			if (detailed != null) {
				place = detailed;
			}
		}
		return place;
	}

	/**
	 * A place of our own named by the street address at the location (reverse geocoding). Null
	 * when no address is found.
	 */
	public Venue lookupNear(Location location) {
		if (isUnset(location)) {
			return null;
		}

		String address = AddressLookup.reverseGeocode(location);
		if (address == null || address.isEmpty()) {
			return null;
		}
		return createPlace(address, location);
	}

	/**
	 * Names a location: the nearest business, else its street address.
	 */
	public Venue lookupNearby(Location location) {
		Venue place = findNearestPlace(location);
		if (place == null) {
			place = lookupNear(location);
		}
		return place;
	}

	/**
	 * The saved place at the location that was visited at this time: of the saved places within
	 * NEARBY_RADIUS (the radius that names a stay by a nearby place), the nearest one with the
	 * place type most visited around that hour, else the nearest. Null when none is that close.
	 */
	public static Venue findVisitedPlace(Location location, long time) {
		if (location == null || PlaceDatabase.getInstance() == null) {
			return null;
		}

		List<Venue> places = PlaceDatabase.getInstance().getPlacesNear(location, 0);
		if (places == null || places.isEmpty()) {
			return null;
		}
		Collections.sort(places, new Comparator<Venue>() {
			@Override
			public int compare(Venue a, Venue b) {
				return Float.compare(a.location.distanceTo(location), b.location.distanceTo(location));
			}
		});
		while (!places.isEmpty() && places.get(places.size() - 1).location.distanceTo(location) >= NEARBY_RADIUS) {
			places.remove(places.size() - 1);
		}
		if (places.isEmpty()) {
			return null;
		}

		if (PlaceTypeDatabase.getInstance() != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(time);
			for (String type : PlaceTypeDatabase.getInstance().getTopPlaceTypes(calendar.get(Calendar.HOUR_OF_DAY))) {
				for (Venue place : places) {
					if (place.tags != null && place.tags.contains(type)) {
						return place;
					}
				}
			}
		}
		return places.get(0);
	}

	/**
	 * Copies into target the details it lacks from source: name (also when target is only named
	 * by its address), address, phone, web and review links, city, state, country, tags and photo.
	 * Id, location, custom name and visits stay.
	 */
	public static void mergeDetails(Venue target, Venue source) {
		if (target == null || source == null || target == source) {
			return;
		}

		if (isEmpty(target.name) || target.name.equals(target.address)) {
			if (!isEmpty(source.name)) {
				target.name = source.name;
			}
		}
		if (isEmpty(target.address)) target.address = source.address;
		if (isEmpty(target.phoneNumber)) target.phoneNumber = source.phoneNumber;
		if (isEmpty(target.description)) target.description = source.description;
		if (isEmpty(target.extraInfo)) target.extraInfo = source.extraInfo;
		if (isEmpty(target.category)) target.category = source.category;
		if (isEmpty(target.imageUrl)) target.imageUrl = source.imageUrl;
		if (isEmpty(target.notes)) target.notes = source.notes;
		if (isEmpty(target.externalId)) target.externalId = source.externalId;
		if (target.tags == null || target.tags.isEmpty()) target.tags = source.tags;
		if (target.imageData == null) target.imageData = source.imageData;
		if (target.details.name == null) target.details = source.details;
	}

	/**
	 * Nearby search around the location. type, name and keyword narrow it when given; a radius of
	 * 0 or less searches within 100 m. With moreChoices the caller offers its own "more places"
	 * entry, and only the first few results are returned. Null when the task was cancelled or the
	 * search failed.
	 */
	public static List<Venue> searchPlaces(Location location, String type, String name, String keyword,
			int radius, AsyncTask task, boolean moreChoices, boolean sensor) {
		if (location == null) {
			return null;
		}

		StringBuilder query = new StringBuilder();
		query.append("location=").append(location.getLatitude()).append(",").append(location.getLongitude());
		query.append("&radius=").append(radius > 0 ? radius : NEARBY_RADIUS);
		if (!isEmpty(type)) query.append("&type=").append(IdidHelper.normalizeUrlQuery(type));
		if (!isEmpty(name)) query.append("&name=").append(IdidHelper.normalizeUrlQuery(name));
		if (!isEmpty(keyword)) query.append("&keyword=").append(IdidHelper.normalizeUrlQuery(keyword));
		query.append("&sensor=").append(sensor);

		List<Venue> venues = null;
		try {
			String body = IdidHelper.getString(placesUrl("nearbysearch", query.toString()), (Map<String, String>) null);
			if (task != null && task.isCancelled()) {
				return null;
			}

			Places places = Places.fromJson(body);
			if (places != null && places.getStatus() != null) {
				venues = new ArrayList<Venue>();
				if (places.isOkay() && places.getPlaces() != null) {
					for (com.norbetix.idid.Place result : places.getPlaces()) {
						Venue venue = VenueCache.getVenueById(result.getId());
						if (venue == null) {
							venue = new Venue();
							venue.id = result.getId();
							venue.name = result.getName();
							venue.tags = result.getTypes();
							venue.location = result.getLocation();
							VenueCache.addVenue(venue);
						}
						venues.add(venue);
						if (moreChoices && venues.size() >= FIRST_CHOICES) {
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			IdidHelper.logException(TAG, e);
		}
		return venues;
	}

	/**
	 * Places near the venue that share one of its place types, without the venue itself.
	 */
	public Collection<Venue> findSimilarPlaces(Venue venue, AsyncTask task) {
		if (venue == null || venue.location == null) {
			return null;
		}

		List<Venue> similar = new ArrayList<Venue>();
		for (String type : filterPlaceTypes(venue.tags)) {
			List<Venue> found = searchPlaces(venue.location, type, null, null, SIMILAR_RADIUS, task, false, true);
			if (found == null) {
				continue;
			}
			for (Venue place : found) {
				if (!place.equals(venue) && !similar.contains(place)) {
					similar.add(place);
				}
			}
		}
		return similar;
	}

	/**
	 * The keyword for a nearby search from free text: lower case, letters and digits only.
	 */
	public String getSearchTerms(String text) {
		if (text == null) {
			return null;
		}
		return text.toLowerCase(Locale.getDefault()).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
	}

	/**
	 * The known place types (TYPES) among the tags, lower case, each once, in order. Never null.
	 */
	public List<String> filterPlaceTypes(List<String> tags) {
		List<String> types = new ArrayList<String>();
		if (tags != null) {
			for (String tag : tags) {
				if (tag == null) {
					continue;
				}
				String type = tag.trim().toLowerCase(Locale.US);
				if (labels.containsKey(type) && !types.contains(type)) {
					types.add(type);
				}
			}
		}
		return types;
	}

	/**
	 * The place lines appended to a calendar event's description, in the markers that
	 * CalendarEvent2.parseDescription reads back.
	 */
	public static String describePlace(Venue place) {
		StringBuilder text = new StringBuilder();
		if (place == null) {
			return text.toString();
		}

		appendMarker(text, EventMarker.PLACE_ID, " ", place.id);
		appendMarker(text, EventMarker.PLACE_REFERENCE, " ", place.externalId);
		if (!isEmpty(place.phoneNumber)) {
			appendMarker(text, EventMarker.PHONE, " ", PhoneNumberUtils.stripSeparators(place.phoneNumber));
		}
		appendMarker(text, EventMarker.CITY, " ", place.category);
		appendMarker(text, EventMarker.STATE, " ", place.imageUrl);
		appendMarker(text, EventMarker.COUNTRY, " ", place.notes);
		// The address is read back up to the line end, untrimmed, so no blank goes before it.
		appendMarker(text, EventMarker.ADDRESS, "", IdidHelper.cleanAddressText(place.address));
		return text.toString();
	}

	/**
	 * What to say about the place now: " Closed" when its details say it is closed, else empty.
	 * Null for places of our own or when the details can't be fetched.
	 */
	public static String getPlaceDescription(String placeId) {
		if (placeId == null || placeId.isEmpty() || placeId.startsWith("iDid-")) {
			return null;
		}

		try {
			String body = IdidHelper.getString(placesUrl("details", "placeid=" + IdidHelper.normalizeUrlQuery(placeId)), (Map<String, String>) null);
			JSONObject result = new JSONObject(body).optJSONObject("result");
			JSONObject hours = result != null ? result.optJSONObject("opening_hours") : null;
			if (hours != null && hours.has("open_now") && !hours.getBoolean("open_now")) {
				return " " + iDidApplication.getInstance().getString(R.string.sayIsClosed);
			}
			return "";
		} catch (Exception e) {
			IdidHelper.logException(TAG, e);
		}
		return null;
	}

	/**
	 * The Street View image at the location, cached by location.
	 */
	public static byte[] getLocationImage(Location location) {
		if (location == null) {
			return null;
		}

		byte[] image = BytesCache.get(location);
		if (image == null) {
			image = getBytes(STREET_VIEW_URL + location.getLatitude() + "," + location.getLongitude() + "&sensor=true&key=" + IdidHelper.getMetaDataString(API_KEY_NAME));
			if (image != null) {
				BytesCache.put(location, image);
			}
		}
		return image;
	}

	/**
	 * The Street View image at the address, cached by its URL.
	 */
	public static byte[] getAddressImage(String address) {
		if (address == null || address.isEmpty()) {
			return null;
		}

		String url = streetViewUrl(address);
		byte[] image = BytesCache.get(url);
		if (image == null) {
			image = getBytes(url);
			if (image != null) {
				BytesCache.put(url, image);
			}
		}
		return image;
	}

	/**
	 * Drops the photo fetched for the place, so the next lookup fetches it again.
	 */
	public static void removeCachedImage(String placeId) {
		Venue place = VenueCache.getVenueById(placeId);
		if (place != null) {
			if (place.details.photoUrl != null) {
				BytesCache.remove(place.details.photoUrl);
			}
			place.imageData = null;
		}
	}

	public static void removeCachedImage(Location location) {
		if (location != null) {
			BytesCache.remove(location);
		}
	}

	public static void removeCachedAddressImage(String address) {
		if (address != null && !address.isEmpty()) {
			BytesCache.remove(streetViewUrl(address));
		}
	}

	private static Venue fetchDetails(String query) {
		try {
			String body = IdidHelper.getString(placesUrl("details", query), (Map<String, String>) null);
			PlaceDetail detail = PlaceDetail.fromJson(body);
			if (detail == null || detail.getStatus() == null || !detail.isOkay()) {
				return null;
			}

			Venue venue = new Venue();
			venue.id = detail.getId();
			venue.name = detail.getName();
			venue.address = detail.getFormattedAddress();
			venue.location = detail.getLocation();
			venue.tags = detail.getTypes();
			// Same fields as the columns PlaceDatabase keeps them in.
			venue.phoneNumber = detail.getFormattedPhoneNumber();
			venue.description = detail.getWeb();
			venue.extraInfo = detail.getSocial();
			venue.category = detail.getCity();
			venue.imageUrl = detail.getState();
			venue.notes = detail.getCountry();

			venue.details.name = detail.getName();
			venue.details.street = (detail.getStreetNumber() + " " + detail.getStreetName()).trim();
			venue.details.city = detail.getCity();
			venue.details.state = detail.getState();
			venue.details.country = detail.getCountry();
			venue.details.phoneNumber = detail.getFormattedPhoneNumber();
			venue.details.website = detail.getWebsite();
			if (detail.getPhoto() != null) {
				venue.details.photoUrl = PLACES_URL + "photo?maxwidth=400&photoreference="
						+ IdidHelper.normalizeUrlQuery(detail.getPhoto()) + "&key=" + IdidHelper.getMetaDataString(API_KEY_NAME);
				venue.imageData = BytesCache.get(venue.details.photoUrl);
				if (venue.imageData == null) {
					venue.imageData = getBytes(venue.details.photoUrl);
					if (venue.imageData != null) {
						BytesCache.put(venue.details.photoUrl, venue.imageData);
					}
				}
			}
			return venue;
		} catch (Exception e) {
			IdidHelper.logException(TAG, e);
		}
		return null;
	}

	private static byte[] getBytes(String url) {
		try {
			return IdidHelper.request("GET", url, null, null, -1);
		} catch (Exception e) {
			IdidHelper.logException(TAG, e);
		}
		return null;
	}

	private static String placesUrl(String service, String query) {
		return PLACES_URL + service + "/json?" + query + "&key=" + IdidHelper.getMetaDataString(API_KEY_NAME);
	}

	private static String streetViewUrl(String address) {
		return STREET_VIEW_URL + IdidHelper.normalizeUrlQuery(address) + "&sensor=true&key=" + IdidHelper.getMetaDataString(API_KEY_NAME);
	}

	private static String localId(Location location) {
		return String.format(Locale.US, "iDid-%.6f,%.6f", location.getLatitude(), location.getLongitude());
	}

	private static void appendMarker(StringBuilder text, EventMarker marker, String separator, String value) {
		if (!isEmpty(value)) {
			text.append(marker.toString()).append(separator).append(value).append("\r\n");
		}
	}

	// Details were fetched when the venue has the place's review link.
	private static boolean hasDetails(Venue venue) {
		return venue != null && !isEmpty(venue.extraInfo);
	}

	// A location at exactly 0,0 counts as unset.
	private static boolean isUnset(Location location) {
		return location == null || (location.getLatitude() == 0 && location.getLongitude() == 0);
	}

	private static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}
}
