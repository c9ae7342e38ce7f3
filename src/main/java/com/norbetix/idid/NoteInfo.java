/*
 * Holds one note with its text, place, schedule, audio and sharing settings, and maps it to and
 * from JSON through Gson using underscore-prefixed keys. Boolean settings are stored boxed so they
 * can be absent from the JSON, and each getter turns a null into a default by catching the
 * unboxing failure. A note is identified locally by the id in w, which drives equals and hashCode,
 * and globally by an MD5-based id built in createAndSetGlobalId. The location is kept as a lat and
 * lng pair and handed out as a new Location on each call.
 */
package com.norbetix.idid;

import android.location.Location;

import java.util.Collection;

import unnamed.IdidHelper;
import unnamed.Md5Cache;
import unnamed.SharingManager;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("NullableProblems")
public class NoteInfo
{
    /**
     * Serialized as an object with lat and lng keys; both start at 0.
     */
    public class Coordinates
    {
        @SerializedName("lat")
        double latitude;

        @SerializedName("lng")
        double longitude;
    }

    @SerializedName("_text")
    private String text;

    @SerializedName("_name")
    private String name;

    @SerializedName("_from")
    private String from;

    @SerializedName("_address")
    private String address;

    @SerializedName("_placeReference")
    private String placeReference;

    @SerializedName("_placeId")
    private String placeId;

    @SerializedName("_placeName")
    private String placeName;

    @SerializedName("_attachNoteToNames")
    private Boolean attachNoteToNames;

    @SerializedName("_attachNoteToTypes")
    private Boolean attachNoteToTypes;

    @SerializedName("_placeTypes")
    private Collection<String> placeTypes;

    @SerializedName("_raiseOnLeave")
    private Boolean raiseOnLeave;

    @SerializedName("_raiseBeforeArrive")
    private Boolean raiseBeforeArrive;

    /**
     * These initializers run in the implicit no-argument constructor that Gson uses, so JSON
     * without _autoPlay or _disabled reads as true and false.
     */
    @SerializedName("_autoPlay")
    private Boolean autoPlay = true;

    @SerializedName("_disabled")
    private Boolean disabled = false;

    @SerializedName("_audioFilePath")
    private String audioFilePath;

    @SerializedName("_day")
    private String day;

    @SerializedName("_every")
    private Boolean every;

    @SerializedName("_everyOther")
    private Boolean everyOther;

    @SerializedName("_once")
    private Boolean raiseOnce;

    /**
     * Created up front so setLocation can write into it directly; a new note sits at 0,0 until a
     * location is set.
     */
    @SerializedName("_location")
    private Coordinates location = new Coordinates();

    @SerializedName("_smartNote")
    private Boolean smartNote;

    @SerializedName("_globalId")
    private String globalId;

    /**
     * No serialized name, so the JSON key is _sharedWith.
     */
    protected Collection<String> _sharedWith;

    // local note id; no serialized name, so the JSON key is this field's own name
    private Long w = Long.valueOf(-1);

    @Override
    public boolean equals(Object o)
    {
        boolean result = false;

        if (o != null && o instanceof NoteInfo)
        {
            NoteInfo compareTo = (NoteInfo)o;
            // Only the local id counts: two notes that both still carry the default -1 compare
            // equal, whatever their content.
            if (this.w.longValue() == compareTo.w.longValue())
            {
                result = true;
            }
        }

        return result;
    }

    @Override
    public int hashCode()
    {
        // Matches equals, since equal ids give the same Long hash.
        return this.w.hashCode();
    }

    public String toJson()
    {
        String result = null;

        try
        {
            result = new Gson().toJson(this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    public static NoteInfo fromJson(String noteJson)
    {
        NoteInfo result = null;

        try
        {
            result = new Gson().fromJson(noteJson, NoteInfo.class);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    public void setId(long value)
    {
        this.w = Long.valueOf(value);
    }

    public long getId()
    {
        long result = -1;
        // The catch turns a null w, which fromJson leaves when the JSON holds w as null, into -1.
        try {result = this.w.longValue();} catch (Exception e) {}

        return result;
    }

    public void setGlobalId(String value) { this.globalId = value; }
    public String getGlobalId() { return this.globalId; }

    public void setText(String value)
    {
        this.text = value;
    }
    
    public String getText()
    {
        return this.text;
    }

    public void setName(String value)
    {
        this.name = value;
    }

    public String getName()
    {
        return this.name;
    }

    public void setFrom(String value)
    {
        this.from = value;
    }

    public String getFrom()
    {
        return this.from;
    }

    public void setAddress(String value)
    {
        this.address = value;
    }
    
    public String getAddress()
    {
    	// The raw text is stored and cleaned again on every read.
    	return IdidHelper.cleanAddressText(this.address);
    }

    public void setPlaceReference(String value) {
        this.placeReference = value;
    }

    public String getPlaceReference()
    {
        return this.placeReference;
    }

    public void setPlaceId(String value) {
        this.placeId = value;
    }

    public String getPlaceId()
    {
        return this.placeId;
    }

    public void setPlaceName(String value) {
        this.placeName = value;
    }

    public String getPlaceName()
    {
        return this.placeName;
    }

    public void setAttachNoteToNames(boolean value) {
        this.attachNoteToNames = value;
    }

    public void setAudioFilePath(String value)
    {
        this.audioFilePath = value;
    }
    
    public String getAudioFilePath()
    {
    	return this.audioFilePath;
    }

    public boolean getAttachNoteToNames() {
        boolean result = false;
        // Unboxing a null Boolean throws NullPointerException, which the catch turns into false;
        // the boolean getters below follow the same pattern.
        try {result = this.attachNoteToNames.booleanValue();} catch (Exception e) {}

        return result;
    }

    public void setAttachNoteToTypes(boolean value) {
        this.attachNoteToTypes = value;
    }

    public boolean getAttachNoteToTypes() {
        boolean result = false;
        try {result = this.attachNoteToTypes.booleanValue();} catch (Exception e) {}

        return result;
    }

    public void setRaiseOnLeave(boolean value) {
        this.raiseOnLeave = value;
    }

    public boolean getRaiseOnLeave() {
        boolean result = false;
        try {result = this.raiseOnLeave.booleanValue();} catch (Exception e) {}

        return result;
    }

    public void setRaiseBeforeArrive(boolean value) {
        this.raiseBeforeArrive = value;
    }

    public boolean getRaiseBeforeArrive() {
        boolean result = false;
        try {result = this.raiseBeforeArrive.booleanValue();} catch (Exception e) {}

        return result;
    }

    public void setAutoPlay(boolean value)
    {
        this.autoPlay = value;
    }

    public boolean getAutoPlay()
    {
        boolean result = false;
        try {result = this.autoPlay.booleanValue();} catch (Exception e) {}

        return result;
    }

    public void setSmartNote(boolean value)
    {
        this.smartNote = value;
    }

    public boolean isSmartNote()
    {
        boolean result = false;
        try {result = this.smartNote.booleanValue();} catch (Exception e) {}

        return result;
    }

    public void setEvery(boolean value)
    {
        this.every = value;
    }

    public boolean isEvery()
    {
        // Defaults to true, unlike the other flags, so an unset _every reads as true.
        boolean result = true;
        try {result = this.every.booleanValue();} catch (Exception e) {}

        return result;
    }

    public void setEveryOther(boolean value)
    {
        this.everyOther = value;
    }

    public boolean isEveryOther()
    {
        boolean result = false;
        try {result = this.everyOther.booleanValue();} catch (Exception e) {}

        return result;
    }

    public void setRaiseOnce(boolean value)
    {
        this.raiseOnce = value;
        // Ties the schedule flags together: setRaiseOnce(true) clears every and everyOther, while
        // setRaiseOnce(false) sets both to true.
        setEvery(!value);
        setEveryOther(!value);
    }

    public boolean isRaiseOnce()
    {
        boolean result = false;
        try {result = this.raiseOnce.booleanValue();} catch (Exception e) {}

        return result;
    }

    public void setDisabled(boolean value)
    {
        this.disabled = value;
    }

    public boolean isDisabled()
    {
        boolean result = false;
        try {result = this.disabled.booleanValue();} catch (Exception e) {}

        return result;
    }

    public void setDay(String value)
    {
        this.day = value;
    }

    public String getDay()
    {
        return this.day;
    }

    public void setPlaceTypes(Collection<String> value)
    {
        this.placeTypes = value;
    }

    public Collection<String> getPlaceTypes()
    {
        return this.placeTypes;
    }

    public void setSharedWith(Collection<String> value)
    {
        _sharedWith = value;
    }

    public Collection<String> getSharedWith()
    {
        return _sharedWith;
    }

    public void setLocation(double latitude, double longitude)
    {
        this.location.latitude = latitude;
        this.location.longitude = longitude;
    }

    public Location getLocation()
    {
        // A null provider is allowed and the altitude is fixed at 0; each call builds a new
        // Location, so editing it does not move the note.
        Location loc = new Location( (String)null );
        loc.setLatitude(this.location.latitude);
        loc.setLongitude(this.location.longitude);
        loc.setAltitude(0);
        return loc;
    }

    /**
     * Uses the sharing email both as from and as part of the id, and concat needs that email to be
     * non-null.
     */
    protected void createAndSetGlobalId()
    {
        setFrom(SharingManager.getInstance().getEmail());
        String newGlobalId = Md5Cache.getInstance().md5(SharingManager.getInstance().getEmail().concat(String.valueOf(System.currentTimeMillis())));
        // If the hash comes back null or empty, the previous global id is kept.
        if (newGlobalId != null && !newGlobalId.isEmpty())
            setGlobalId(newGlobalId);
    }
}
