/*
 * Wraps a ContentValues map that holds an event's fields under "idid_" keys, and fills most of
 * those fields by parsing marker-tagged text out of the event's description. The public
 * constructor takes stored values and re-parses their description at once, so the parsed fields
 * follow the description text rather than any earlier values. publishToCalendar works the other
 * way round. It builds a title and a marker-tagged description from a Venue and writes them into a
 * separate map of calendar columns and into this event. It then re-parses that description and
 * passes the column map to CalendarManager only when the event has a duration. Getters read
 * straight from the map, so a key that was never set returns null.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;

import com.norbetix.idid.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalendarEvent2
{
    private static final String TAG = CalendarEvent2.class.getSimpleName();
    
    /**
     * Holds every field. The protected constructor starts it empty, while the public one keeps the
     * caller's map itself, so setters write into that map directly.
     */
    private ContentValues values = null;
    /**
     * Held outside the map, so it is not part of getValues().
     */
    private Venue place = null;
    /**
     * Set only by markSynced, which publishToCalendar calls before it builds the calendar values.
     */
    private boolean synced = false;
    private boolean exported = false;
    
    protected CalendarEvent2()
    {
    	values = new ContentValues();
    }
    
    /**
     * Parsing right away overwrites type, coordinates, phone, place, city, state, country, expense
     * and address in the given map with what the description holds.
     */
    public CalendarEvent2(ContentValues values)
    {
    	if (values != null)
    	{
    		this.values = values;
    		parseDescription(this.values.getAsString("idid_description"));
    	}
    }

    protected void setType(String value)
    { values.put("idid_type", value); }
    
    public String getType()
    { return values.getAsString("idid_type"); }
    
    protected void setId(long value)
    { values.put("_id", value); }
    
    public Long getId()
    { return values.getAsLong("_id"); }
    
    /**
     * Gives an empty string rather than "null" when no id is stored.
     */
    public String getIdString()
    { 
    	Long id = getId();
    	return (id == null) ? "" : id.toString(); 
    }    
    
    protected void setStartTime(long value)
    { values.put("idid_startTime", value); }
    
    public Long getStartTime()
    { return values.getAsLong("idid_startTime"); }
    
    /**
     * The start time must be set, because the Long read from the map is unboxed. The output is
     * month/day/two-digit year, a dash, then 12-hour time with an AM/PM marker, using US symbols
     * in the device's default time zone.
     */
    public String getFormattedDateTime()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(values.getAsLong("idid_startTime"));
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy-h:mm a", Locale.US);
        sdf.setCalendar(calendar);
        return sdf.format(calendar.getTime());       	
    }
    
    /**
     * Same source and time zone as getFormattedDateTime, but only the 12-hour clock time with
     * AM/PM.
     */
    protected String getFormattedTime()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(values.getAsLong("idid_startTime"));
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.US);
        sdf.setCalendar(calendar);
        return sdf.format(calendar.getTime());       	
    }
    
    /**
     * Short month name, two-digit day and four-digit year, in US English.
     */
    protected String getFormattedDate()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(values.getAsLong("idid_startTime"));
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
        sdf.setCalendar(calendar);
        return sdf.format(calendar.getTime());       	
    }
    
    protected void setEndTime(long value)
    { values.put("idid_endTime", value); }
    
    public Long getEndTime()
    { return values.getAsLong("idid_endTime"); }
    
    /**
     * A null location leaves the stored coordinates as they were.
     */
    protected void setLocation(Location location)
    { 
    	if (location != null)
    	{
    		setLatitude(location.getLatitude());
    		setLongitude(location.getLongitude());
    	}	
    }
    
    private void setLatitude(double value)
    { values.put("idid_latitude", value); }
    
    public Double getLatitude()
    { return values.getAsDouble("idid_latitude"); }
    
    private void setLongitude(double value)
    { values.put("idid_longitude", value); }
    
    public Double getLongitude()
    { return values.getAsDouble("idid_longitude"); }
    
    protected void setLocationText(String value)
    { values.put("idid_location", value); }
    
    /**
     * Prefers the raw location text and falls back to the parsed address when that is null or
     * empty. Any non-empty result goes through IdidHelper.cleanAddressText. The result may be null
     * or an empty string when neither value is present.
     */
    public String getLocationText()
    { 
    	String text = values.getAsString("idid_location"); 
    	if (text == null || text.isEmpty())
    		text = getAddress();
    	if (text != null && !text.isEmpty())
    		text = IdidHelper.cleanAddressText(text);
    	return text;
    }
    
    protected String getRawLocationText()
    { return values.getAsString("idid_location"); }
    
    protected void setAddress(String value)
    { values.put("idid_address", value); }
    
    public String getAddress()
    { return values.getAsString("idid_address"); }
    
    /**
     * Returns null when either coordinate is missing. After parseDescription both are always set,
     * to 0 when the description has no LATLONG marker, so a non-null result here can still be 0,0.
     */
    public Location getLocation()
    {
    	Location result = null;
    	Double lat = getLatitude();
    	Double lng = getLongitude();
    	if (lat != null && lng != null)
    	{
    		result = new Location((String)null);
    		result.setLatitude(lat);
    		result.setLongitude(lng);
    		result.setAltitude(0d);
    	}
    	return result;
    }
    
    private void setDuration(int value)
    { values.put("idid_duration", value); }
    
    public Integer getDuration()
    { return values.getAsInteger("idid_duration"); }
    
    public String getDurationString()
    {
    	Integer minutes = getDuration();
    	return (minutes == null) ? "" : minutes.toString(); 
    }
    
    private void setDistance(float value)
    { values.put("idid_distance", value); }    
    
    public Float getDistance()
    { return values.getAsFloat("idid_distance"); }
    
    /**
     * The "#.##" pattern keeps at most two decimals and drops trailing zeros, with no grouping:
     * 3.14159 gives 3.14 and 1234.5 gives 1234.5. It uses the default locale's symbols, so the
     * decimal separator may be a comma.
     */
    public String getDistanceString()
    {
    	Float meters = getDistance();
    	return (meters == null) 
    			? "" 
    			: new DecimalFormat("#.##").format(meters); 
    }

    private void setPhoneNumber(String value)
    { values.put("idid_phoneNumber", value); }
    
    public String getPhoneNumber()
    { return values.getAsString("idid_phoneNumber"); }

    @Deprecated
    private void setPlaceReference(String value)
    { values.put("idid_placeReference", value); }
    
    @Deprecated
    public String getPlaceReference()
    { return values.getAsString("idid_placeReference"); }
    
    private void setPlaceId(String value)
    { values.put("idid_placeId", value); }
    
    public String getPlaceId()
    { return values.getAsString("idid_placeId"); }

    private void setCity(String value)
    { values.put("idid_city", value); }
    
    protected String getCity()
    { return values.getAsString("idid_city"); }

    private void setState(String value)
    { values.put("idid_state", value); }
    
    protected String getState()
    { return values.getAsString("idid_state"); }

    private void setCountry(String value)
    { values.put("idid_country", value); }
    
    protected String getCountry()
    { return values.getAsString("idid_country"); }    
    
    private void setExpense(String value)
    { values.put("idid_expense", value); }    
    
    public String getExpense()
    { return values.getAsString("idid_expense"); }
    
    /**
     * Parses the first run of digits, with an optional fraction, found anywhere in the expense
     * text. For example, "lunch12.50" gives 12.5 and "-5" gives 5, because the sign is not
     * matched. Returns 0 when there is no expense text or no number in it; any exception is
     * printed and 0 is returned.
     */
    public float getExpenseAmount()
    {
    	float result = 0f;
    	String expense = getExpense();
    	if (expense != null && !expense.isEmpty())
    	{
    		String digitPattern = "\\d+(\\.\\d+)?";
    		try
    		{
    			Pattern p = Pattern.compile(digitPattern);
    			Matcher m = p.matcher(expense);
    			if (m.find()) 
    			{
    				String amount = expense.substring(m.start(), m.end()).trim();
    				result = Float.valueOf(amount);
    			}
    		}
    		catch (Exception ex) { ex.printStackTrace(); }
    	}
    	return result;
    }

    /**
     * Uses the same number pattern as getExpenseAmount but returns the trimmed text before the
     * number: "lunch12.50" gives "lunch". Text that starts with the number gives an empty string,
     * and a missing expense or one with no number gives null.
     */
    public String getExpenseLabel()
    {
    	String result = null;
    	String expense = getExpense();
    	if (expense != null && !expense.isEmpty())
    	{
    		String digitPattern = "\\d+(\\.\\d+)?";
    		Pattern p = Pattern.compile(digitPattern);
    		Matcher m = p.matcher(expense);
    		if (m.find()) 
    		{
    			result = expense.substring(0, m.start()).trim();    			
    		}
    	}
    	return result;
    }
	
    /**
     * Resets the parsed fields to blanks (0 for coordinates, empty strings otherwise) before
     * scanning, so markers missing from a new description leave no values from an earlier parse.
     * Duration and distance are not reset and keep any earlier value.
     */
    public void parseDescription(String description)
    {
        setLatitude(0d);
        setLongitude(0d);
        setPhoneNumber("");
        setPlaceReference("");
        setPlaceId("");
        setCity("");
        setState("");
        setCountry("");
        setExpense("");
        setType("");
        setAddress("");
        
        values.put("idid_description", description);
        // Type is the first of CALL, SLEEP, FLYING, DRIVING and HOVER found anywhere in the text,
        // checked in that order. If none appears, type stays an empty string.
        if (description.indexOf(EventMarker.CALL.toString()) != -1)
            setType(EventMarker.CALL.toString());
        else  if (description.indexOf(EventMarker.SLEEP.toString()) != -1)
            setType(EventMarker.SLEEP.toString());
        else  if (description.indexOf(EventMarker.FLYING.toString()) != -1)
            setType(EventMarker.FLYING.toString());
        else  if (description.indexOf(EventMarker.DRIVING.toString()) != -1)
            setType(EventMarker.DRIVING.toString());
        else  if (description.indexOf(EventMarker.HOVER.toString()) != -1)
            setType(EventMarker.HOVER.toString());
        
    	// Each field is parsed in its own try block, so a missing token (NoSuchElementException)
    	// or a bad number (NumberFormatException) skips only that field. Duration takes the first
    	// whitespace-separated token after the last DURATION marker, and that token must be a
    	// plain integer.
    	try
        {
            int i = description.lastIndexOf(EventMarker.DURATION.toString());
            if (i != -1) {
                StringTokenizer tzr = new StringTokenizer(description.substring(i + EventMarker.DURATION.toString().length()));
                String t = tzr.nextToken();
                if (t != null)
                    setDuration(Integer.parseInt(t));
            }
        }
        catch (Exception ex) { ex.printStackTrace(); }

    	try
        {
            // Uses the last DISTANCE marker, like duration. The token after it must parse as a
            // float.
            int i = description.lastIndexOf(EventMarker.DISTANCE.toString());
            if (i != -1) {
                StringTokenizer tzr = new StringTokenizer(description.substring(i + EventMarker.DISTANCE.toString().length()));
                String t = tzr.nextToken();
                if (t != null)
                    setDistance(Float.parseFloat(t));
            }
        }
        catch (Exception ex) { ex.printStackTrace(); }
        
    	try
        {
            // Coordinates follow the last LATLONG marker and are split on the LATLONG_DELIMITERS
            // characters; publishToCalendar writes them as latitude, "/", longitude. If the
            // longitude token is missing, the latitude is still kept, because it is stored before
            // the second nextToken throws.
            int i = description.lastIndexOf(EventMarker.LATLONG.toString());
            if (i != -1) {
                StringTokenizer tzr = new StringTokenizer(description.substring(i + EventMarker.LATLONG.toString().length(), description.length()), EventMarker.LATLONG_DELIMITERS.toString());
                String t = tzr.nextToken();
                if (t != null)
                	setLatitude(Double.parseDouble(t));
                t = tzr.nextToken();
                if (t != null)
                	setLongitude(Double.parseDouble(t));
            }
        }
        catch (Exception ex) { ex.printStackTrace(); }

        try
        {
            // Unlike the last-occurrence fields above, phone, city, state, country and place id
            // use the first occurrence of their marker.
            int i = description.indexOf(EventMarker.PHONE.toString());
            if (i != -1) 
            {
                StringTokenizer tzr = new StringTokenizer(description.substring(i + EventMarker.PHONE.toString().length()));
                String t = tzr.nextToken();
                if (t != null)
                    setPhoneNumber(t);
            }
        }
        catch (Exception ex) { ex.printStackTrace(); }
 
        try
        {
            // City is the rest of the line after CITY, trimmed. Splitting only on CR and LF keeps
            // names with spaces whole. LOCALITY is tried only when CITY is absent, and a match
            // there also sets the country to "US", which a COUNTRY marker parsed later still
            // replaces.
            int i = description.indexOf(EventMarker.CITY.toString());
            if (i != -1) 
            {
                StringTokenizer tzr = new StringTokenizer(description.substring(i + EventMarker.CITY.toString().length()), "\r\n");
                String t = tzr.nextToken();
                if (t != null) {
                    setCity(t.trim());
                }
            }
            else // try alternative city field
            {
                i = description.indexOf(EventMarker.LOCALITY.toString());
                if (i != -1) {
                    StringTokenizer tzr = new StringTokenizer(description.substring(i + EventMarker.LOCALITY.toString().length()), "\r\n");
                    String t = tzr.nextToken();
                    if (t != null) {
                        setCity(t.trim());
                        setCountry("US");
                    }
                }            	
            }
        }
        catch (Exception ex) { ex.printStackTrace(); }        

        try
        {
            // State is the rest of its line after the first STATE marker, trimmed.
            int i = description.indexOf(EventMarker.STATE.toString());
            if (i != -1) 
            {
                StringTokenizer tzr = new StringTokenizer(description.substring(i + EventMarker.STATE.toString().length()), "\r\n");
                String t = tzr.nextToken();
                if (t != null) {
                    setState(t.trim());
                }
            }        
        }
        catch (Exception ex) { ex.printStackTrace(); }
        
        try
        {
            // Runs after the city block, so a COUNTRY marker replaces the "US" set for a LOCALITY
            // match.
            int i = description.indexOf(EventMarker.COUNTRY.toString());
            if (i != -1) 
            {
                StringTokenizer tzr = new StringTokenizer(description.substring(i + EventMarker.COUNTRY.toString().length()), "\r\n");
                String t = tzr.nextToken();
                if (t != null) {
                    setCountry(t.trim());
                }
            }        
        }
        catch (Exception ex) { ex.printStackTrace(); }
        
        try
        {
            int i = description.indexOf(EventMarker.PLACE_ID.toString());
            if (i != -1) {
                // Place id is the first whitespace-free token after the marker.
                StringTokenizer tzr = new StringTokenizer(description.substring(i + EventMarker.PLACE_ID.toString().length()));
                String t = tzr.nextToken();
                if (t != null) {
                    setPlaceId(t.trim());
                }
            }
        }
        catch (Exception ex) { ex.printStackTrace(); }        

        try 
        {
            int i = description.indexOf(EventMarker.PLACE_REFERENCE.toString());
            if (i != -1) {
                StringTokenizer tzr = new StringTokenizer(description.substring(i + EventMarker.PLACE_REFERENCE.toString().length()));
                String t = tzr.nextToken();
                if (t != null) {
                    setPlaceReference(t);
                }
            }
        }
        catch (Exception ex) { ex.printStackTrace(); }

        try 
        {
            // Uses the last EXPENSE marker and keeps only its first whitespace-free token, so the
            // stored expense never contains spaces.
            int i = description.lastIndexOf(EventMarker.EXPENSE.toString());
            if (i != -1) {
                StringTokenizer tzr = new StringTokenizer(description.substring(i + EventMarker.EXPENSE.toString().length()));
                String t = tzr.nextToken();
                if (t != null) {
                    setExpense(t);
                }
            }
        }
        catch (Exception ex) { ex.printStackTrace(); }        
        
        try
        {
            int i = description.lastIndexOf(EventMarker.ADDRESS.toString());
            if (i != -1) {
                StringTokenizer tzr = new StringTokenizer(description.substring(i + EventMarker.ADDRESS.toString().length()));
                // Passing "\r\n" to nextToken changes the delimiters, so the address is the rest
                // of the line after the marker. It is not trimmed, so it includes any space right
                // after the marker.
                String t = tzr.nextToken("\r\n");
                if (t != null) {
                    setAddress(t);
                }
            }
        }    
        catch (Exception ex) { ex.printStackTrace(); }        

        try
        {
            // Parsed after ADDRESS, so when both markers are present the OLD_ADDRESS line is the
            // address kept.
            int i = description.lastIndexOf(EventMarker.OLD_ADDRESS.toString());
            if (i != -1) {
                StringTokenizer tzr = new StringTokenizer(description.substring(i + EventMarker.OLD_ADDRESS.toString().length()));
                String t = tzr.nextToken("\r\n");
                if (t != null) {
                    setAddress(t);
                }
            }
        }    
        catch (Exception ex) { ex.printStackTrace(); }        

    }

    public String getDescription()
    { return values.getAsString("idid_description"); }    
    
    protected void setTitle(String value)
    { values.put("idid_title", value); }
    
    public String getTitle()
    { return values.getAsString("idid_title"); }
    
    protected void setColor(int value)
    { values.put("idid_color", value); }

    /**
     * The color key must be set, because the stored Integer is unboxed.
     */
    protected int getColor()
    { return values.getAsInteger("idid_color"); }
    
    /**
     * Returns the backing map itself, so changes made through it change this event.
     */
    public ContentValues getValues()
    { return values; }
    
    protected void setPlace(Venue place)
    { this.place = place; }
    
    public Venue getPlace()
    { return place; } 
    
    /**
     * Removes the prefix that publishToCalendar added. The current-place prefix is checked first,
     * then the place prefix. A title with neither prefix comes back whole, and a null or empty
     * title gives null.
     */
    public String getDisplayTitle(Context context)
    {
    	String result = getTitle();
    	if (result != null && !result.isEmpty())
    	{
    		int i = 0;
	    	if (result.startsWith(context.getString(R.string.eventTitleCurrentPlacePrefix)))
	    	{
	    		i = context.getString(R.string.eventTitleCurrentPlacePrefix).length();
	    		
	    	}	    	
	    	else if (result.startsWith(context.getString(R.string.eventTitlePlacePrefix)))
	    	{
	    		i = context.getString(R.string.eventTitlePlacePrefix).length();
	    	}
	    	result = result.substring(i, result.length());
    	}
    	else
    		result = null;
    	return result;
    }
    
    protected void markSynced() { this.synced = true; }	
    protected boolean isSynced() { return this.synced; }
    protected boolean isExported() { return this.exported; }
    
    /**
     * Does nothing when place or event is null. Otherwise it writes each value both into the
     * calendar-column map and onto the event through its setters. The title prefix depends on
     * duration: the place prefix with one, the current-place prefix without. The venue's user name
     * follows the prefix, or its name when the user name is null or empty.
     */
    protected static void publishToCalendar(Context context, Venue place, CalendarEvent2 event)
    {
		if (place != null && event != null)
		{
			event.markSynced();
			ContentValues values = new ContentValues();
			values.put("_id", event.getId());	
			
			StringBuilder tiles = new StringBuilder();
			if (event.getDuration() != null)
				tiles.append(context.getString(R.string.eventTitlePlacePrefix));
			else
				tiles.append(context.getString(R.string.eventTitleCurrentPlacePrefix));
			
			tiles.append((place.userName != null && ! place.userName.isEmpty()) ? place.userName : place.name);
			
			String title = tiles.toString();
			values.put("title", title);
			event.setTitle(title);
			
			values.put("eventLocation", place.address);		
			event.setLocationText(place.address);    
			
			// Records the device's default zone id, since dtstart and dtend are epoch
			// milliseconds.
			values.put("eventTimezone", TimeZone.getDefault().getID());
			values.put("dtstart", event.getStartTime());
			
			if (event.getEndTime() != null)
				values.put("dtend", event.getEndTime());
			
			values.put("eventColor", context.getResources().getColor(R.color.Aquamarine));
			
			// The header lines are for people reading the calendar. parseDescription reads only
			// the marker lines. Start and End both print the venue's own coordinates with up to
			// seven decimals and US symbols, so the decimal point is always ".", as in
			// 12.3456789/-45.6.
			StringBuilder tData = new StringBuilder(); 
			tData.append("----Auto-generated. Do not modify below this line.----");
			tData.append("-----------------------------------------");
			tData.append("\r\n");
			// The current type is written into the header, so the substring search in
			// parseDescription finds the same type marker again.
			tData.append("----------" + event.getType() + "----");
			tData.append("\r\n");
			tData.append("-----------------------------------------");
			tData.append("\r\n");
			tData.append("Start:");
			tData.append("\r\n");
			tData.append("   ");
			tData.append(EventMarker.LATLONG.toString());
			tData.append(" ");
			tData.append(new DecimalFormat("#.#######", DecimalFormatSymbols.getInstance(Locale.US)).format(place.location.getLatitude()));
			tData.append("/");
			tData.append(new DecimalFormat("#.#######", DecimalFormatSymbols.getInstance(Locale.US)).format(place.location.getLongitude()));
			tData.append("\r\n");
	        tData.append(IdidHelper.formatDateTime(event.getStartTime()));
			tData.append("\r\n");
			
			if (event.getDuration() != null)
			{
				tData.append("End:");
				tData.append("\r\n");
				tData.append("   ");
				tData.append(EventMarker.LATLONG.toString());
				tData.append(" ");
				tData.append(new DecimalFormat("#.#######", DecimalFormatSymbols.getInstance(Locale.US)).format(place.location.getLatitude()));
				tData.append("/");
				tData.append(new DecimalFormat("#.#######", DecimalFormatSymbols.getInstance(Locale.US)).format(place.location.getLongitude()));
				tData.append("\r\n");
		        tData.append(IdidHelper.formatDateTime(event.getEndTime()));
				tData.append("\r\n");
				// Produces the marker, a space, the minute count and then the textMinutes string,
				// which parseDescription reads back as a whitespace-separated token.
				tData.append(EventMarker.DURATION);
				tData.append(" ");
				tData.append(event.getDurationString());
				tData.append(context.getString(R.string.textMinutes));
				tData.append("\r\n");
			}
			
			// Skipped when there is no expense, so after the re-parse the expense stays an empty
			// string.
			if (event.getExpense() != null && ! event.getExpense().isEmpty())
			{
				tData.append(EventMarker.EXPENSE);	
				tData.append(" ");
				// Writes the expense text as it was read, so its label stays with it.
				tData.append(event.getExpense());
				tData.append("\r\n");
			}
			
			// Any markers in the venue text are read back by the re-parse below. Because
			// coordinates, address and expense use the last occurrence of their marker, markers
			// here take the place of earlier ones of the same kind.
			tData.append(PlaceFinder.describePlace(place));
			
			String description = tData.toString();
			values.put("description", description);
			// Re-parsing the new text brings the event's parsed fields in line with exactly what
			// goes into the calendar.
			event.parseDescription(description);
			
			// An event without a duration has its title, location text and parsed fields updated
			// in memory but is not saved.
			if (event.getDuration() != null)
			{
				CalendarManager.getInstance().saveEvent(values);
			}
		}    	
    }
}
