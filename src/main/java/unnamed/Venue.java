/*
 * Describes a venue through its identity, display fields, location, visit-timing statistics and a
 * nested VenueDetails record. Equality and hashing use only the id, so two Venue objects with the
 * same non-empty id act as one map key. getLabel and getTitle choose a display string from
 * userName, then name, then address, and differ only in their last fallback. isExternal separates
 * venues by the prefix of their id.
 */
package unnamed;

import android.location.Location;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class Venue
{
	// Our log tag...
	private static final String TAG = Venue.class.getSimpleName();
	
	// General Properties...
	public	String						name = null;
	public	String						id = null;						// Ids of our own venues start with "iDid-"
	public	String						address = null;
	public	String						phoneNumber = null;
	public	byte[]						imageData = null;
	public	String						userName;						// Preferred label when set
	public	String						alias;
	public	Place						place;
	
	// Time Analysis Parameters...
	public	double						timeSpace = 0;
	public	int							timeCluster = 0;
	public	int							weekendCount = 0;
	public	int							weekdayCount = 0;
	public	int							sampleCount = 0;
	public	int							radius = 100;
	
	String								externalId = null;
	public	String						description = null;
	String								category = null;
	String								notes = null;
	public	String						extraInfo = null;
	String								imageUrl = null;
	String								website = null;
	String								email = null;
	public	String						phone = null;
	String								tagsText = null;
	public	Location					location = null;
	public	List<String>				tags = null;
	
	class VenueDetails
	{
		String name = null;
		String street = null;
		String city = null;
		String state = null;
		String zip = null;
		String country = null;
		String phoneNumber = null;
		String website = null;
		String hours = null;
		String rating = null;
		String priceLevel = null;
		String photoUrl = null;
	}
	/**
	 * Each Venue creates its own VenueDetails, and as an inner-class instance it holds a reference
	 * to that Venue.
	 */
	VenueDetails details = new VenueDetails();	
	
	boolean								dirty = false;
	public		boolean					custom = false;
	boolean								hidden = false;
	public		int						visits = 0;
	public		long					lastVisitTime = 0;

	@Override
	public boolean equals(Object o) 
	{
		boolean value = false;

		if (o != null && o instanceof Venue)
		{
			Venue v = (Venue) o;

			// Null or empty ids never match, so two venues without ids are never equal; hashCode
			// gives 0 for both a null id and an empty one, so the hash contract holds.
			if (this.id != null && !this.id.isEmpty() && v.id != null && !v.id.isEmpty())
			{
				if (this.id.equals(v.id)) value = true;
			}
		}

		return value;
	}
	
	@Override
	public int hashCode() 
	{
		return this.id == null ? 0 : this.id.hashCode();
	}

	protected String getFormattedPhoneNumber()
	{
		return IdidHelper.formatPhoneNumber(phoneNumber);
	}
	
	// Returns the address without line breaks
	public String getAddress()
	{
		return IdidHelper.cleanAddressText(address);
	}
	
	public String getLabel() 
	{
		// Auto-detect the best label that we can...
		String title = null;
		if (this.userName != null && !this.userName.isEmpty()) 
		{
			title = this.userName;
		}
		else if (this.name != null && !this.name.isEmpty()) 
		{
			title = this.name;
		}
		else if (this.address != null)
		{
			title = this.getAddress();
		}
		else
		{
			String format = "#.######";
			// This branch requires location to be non-null; rounding to six decimals turns
			// 40.7127753,-74.0059728 into "40.712775,-74.005973".
			title = new DecimalFormat(format).format(this.location.getLatitude()).concat(",").concat(new DecimalFormat(format).format(this.location.getLongitude()));
		}
		
		return title;
	}
	
	// Like getLabel(), but falls back to an empty string instead of coordinates
	public String getTitle()
	{
		// Auto-detect the best label that we can...
		String title = null;
		if (this.userName != null && !this.userName.isEmpty()) 
		{
			title = this.userName;
		}
		else if (this.name != null && !this.name.isEmpty()) 
		{
			title = this.name;
		}
		else if (this.address != null)
		{
			title = this.getAddress();
		}
		else
		{
			title = "";
		}
		
		return title;
	}
	
	// True for venues whose id does not come from us
	public boolean isExternal() {return (this.id != null && !this.id.startsWith("iDid-") ? true : false);}
	
	@Override
	public String toString()
	{
		String buffer;
		
		// The (int) cast on timeSpace truncates toward zero, so 12.9 prints as 12.
		buffer = new StringBuilder()
				.append("Name: " + name).append("; ")
				.append("Id: " + id).append("; ")
				.append("Address: " + address).append("; ")
				.append("Location: " + (location == null ? "No Location" : new DecimalFormat("#.######").format(location.getLatitude()).concat(",").concat(new DecimalFormat("#.######").format(location.getLongitude())))).append("; ")
				.append("Custom: " + custom).append("; ")
				.append("Visits: " + visits).append("; ")
				.append("Time Space: " + (int)timeSpace).append("; ")
				.append("Time Cluster: " + timeCluster).append("; ")
				.append("Weekend Count: " + weekendCount).append("; ")
				.append("Weekday Count: " + weekdayCount).append("; ")
				.append("Last Visit Time: " + new SimpleDateFormat("yyyy-MM-dd hh:mm:s").format(new Date(lastVisitTime))).toString();
		
		return buffer;
	}
}
