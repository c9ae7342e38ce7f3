package unnamed;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory cache of Venue objects, keyed by venue ID.
 * Venues can also be looked up by external ID, by
 * location and by tags.
 */
public class VenueCache {
	private static Map<String, Venue>	venues = new HashMap<String, Venue>();

	protected static void addVenue(Venue v)
	{
		// Validate...
		if (v == null || v.id == null || v.id.isEmpty() || v.location == null) return;
		
		// If we blew past the reasonable cache limit then clear the cache before adding this one to the mix...
		int maxCache = 500;
		// At 500 entries the whole map is dropped, even when v.id is already present, so the next
		// add leaves only v.
		if (venues.size() >= maxCache) venues.clear();
	
		venues.put(v.id, v);
	}
	
	protected static List<Venue> findVenuesNear(Location location)
	{
		// Validate...
		if (location == null) return null;
		
		// Search for matching entries...
		List<Venue> data = new ArrayList<Venue>();
		for (String id : venues.keySet())
		{
			Venue venue = venues.get(id);
			// distanceTo() is in meters, so only venues strictly under 100 m are returned. The
			// list is empty when none match; null is returned only for a null location.
			if (venue.location.distanceTo(location) < 100) data.add(venue);
		}
		
		return data;
	}
	
	protected static Venue getVenueById(String venueId)
	{
		return venues.get(venueId);
	}

	protected static void removeVenue(String id) {
		venues.remove(id);
	}
	
	protected static Venue findVenueByExternalId(String externalId)
	{
		// Validate...
		if (externalId == null || externalId.isEmpty()) return null;
		
		// Search our storage
		for (String id : venues.keySet())
		{
			Venue venue = venues.get(id);
			// When several venues share an externalId, which one is returned depends on HashMap
			// order.
			if (venue.externalId != null && venue.externalId.equals(externalId)) return venue;
		}
		
		return null;
	}

	protected static Venue findNearestVenue(Location location) {
		Venue nearestVenue = null;
		// Starting at 100 means only venues closer than 100 m can be chosen. The result is null
		// when none are that close.
		double nearest = 100;
		double distance = 1000;

		for (String id : venues.keySet())
		{
			Venue venue = venues.get(id);
			distance = venue.location.distanceTo(location);
			if(distance < nearest) {
				nearest = distance;
				nearestVenue = venue;
			}
		}
		return nearestVenue;
	}

	protected static Venue findNearestVenueByTags(Location location, List<String> tags) {
		if (location == null) return null;

		Venue nearestVenue = null;
		double nearest = 100;
		double distance = 1000;

		// Create a fully qualified list...
		Collection<Venue> matches = null;
		if (tags != null && !tags.isEmpty())
		{
			// Go through each venue...
			matches = new ArrayList<Venue>();
			for (String id : venues.keySet())
			{
				Venue venue = venues.get(id);
	
				// Check each tag...
				for (String tag : tags)
				{
					// Check for a match...
					if (venue.tags.contains(tag)) matches.add(venue);
				}
			}
		}
		else
		{
			// A null or empty tag list makes every cached venue a candidate.
			matches = venues.values();
		}

		// Now go through matches with location...
		for (Venue venue : matches)
		{
			distance = venue.location.distanceTo(location);
			if (distance < nearest)
			{
				nearestVenue = venue;
				nearest = distance;
			}
		}

		return nearestVenue;
	}
}
