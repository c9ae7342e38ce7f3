package com.norbetix.idid;

import android.content.ContentValues;
import android.location.Location;
import android.net.Uri;
import android.provider.BaseColumns;

import java.text.SimpleDateFormat;
import java.util.Date;

import unnamed.IdidHelper;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

/**
 * A deal as received from JSON, mapped through the SerializedName keys, or rebuilt from database
 * ContentValues using the TAG_ column names. All fields are kept as the raw strings.
 */
public class Coupon {
	// The filter tags returned as part of the http response
	@SerializedName(value="ID") 
	private String id = null;
	
	@SerializedName(value="name") 
	private String name = null;

	@SerializedName(value="dealTitle") 
	private String title = null;
	
	@SerializedName(value="expirationDate") 
	private String expirationDate = null;
	
	@SerializedName(value="postDate") 
	private String postDate = null;

	@SerializedName(value="URL") 
	private String url = null;
	
	@SerializedName(value="dealInfo") 
	private String info = null;
	
	@SerializedName(value="address") 
	private String address1 = null;
	
	@SerializedName(value="address2") 
	private String address2 = null;
	
	@SerializedName(value="city") 
	private String city = null;
	
	@SerializedName(value="ZIP") 
	private String zip = null;
	
	@SerializedName(value="phone") 
	private String phone = null;
	
	@SerializedName(value="showImageStandardSmall") 
	private String imageUrl = null;
	
	@SerializedName(value="categoryID") 
	private String categoryId = null;
	
	@SerializedName(value="subcategoryID") 
	private String subcategoryId = null;
	
	@SerializedName(value="lat") 
	private String latitude = null;
	
	@SerializedName(value="lon") 
	private String longitude = null;
	
	@SerializedName(value="distance") 
	private String distance = null;
	
	@SerializedName(value="dealOriginalPrice") 
	private String originalPrice = null;
	
	@SerializedName(value="dealPrice") 
	private String dealPrice = null;
	
	@SerializedName(value="dealSavings") 
	private String dealSavings = null;
	
	@SerializedName(value="dealDiscountPercent") 
	private String discountPercent = null;

	@SerializedName(value="DealTypeID") 
	private String dealTypeId = null;
	
	@SerializedName(value="affiliate") 
	private String affiliate = null;

	
	// The column tags used for the coupon values
	protected static final String TAG_COUPON_ID 	  		= BaseColumns._ID;
	protected static final String TAG_COUPON_NAME 	  		= "coupon_name";
	protected static final String TAG_COUPON_TITLE 		= "coupon_title" ;
	protected static final String TAG_COUPON_URL 	  		= "coupon_url" ;
	protected static final String TAG_COUPON_IMAGE_URL  	= "coupon_image_url" ;
	protected static final String TAG_COUPON_EXPIRATION_DATE	= "coupon_expiration_date" ;
	protected static final String TAG_COUPON_INFO 	  		= "coupon_info" ;
	protected static final String TAG_COUPON_CATEGORY_TOUCHED	= "coupon_category_touched";
	
	/**
	 * Values to be imported in database
	 */
	private ContentValues values = null;
	
	/**
	 * Photo buffer, kept in memory only and not stored in the database.
	 */
	private byte[] photoBuffer = null;
	
	/**
	 * When the coupon has been fetched/added.
	 * 
	 * This field is not saved in database.
	 */
	long addedAt = -1;
	
	/**
	 * Constructor
	 * 
	 * @param couponValues The coupon values to build from
	 */
	protected Coupon(ContentValues couponValues)
	{
		// Keep the coupon values
		values = couponValues;

		// Initialize the data members
		title = values.getAsString(TAG_COUPON_TITLE);
		// Only these seven columns are restored. Prices, address, phone, coordinates and
		// categories stay null for coupons built from ContentValues, and missing keys read as
		// null.
		id = values.getAsString(TAG_COUPON_ID);
		imageUrl = values.getAsString(TAG_COUPON_IMAGE_URL);
		url = values.getAsString(TAG_COUPON_URL);
		info = values.getAsString(TAG_COUPON_INFO);
		expirationDate = values.getAsString(TAG_COUPON_EXPIRATION_DATE);
		name = values.getAsString(TAG_COUPON_NAME);
	}
	
	/**
	 * Transforms this coupon into a json string 
	 * 
	 * @return The json string
	 */
	public String toJson()
	{
		String json = null;
		
		try {
			// Returns null if serialization fails.
			json = new Gson().toJson(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return json;
	}
	
	/**
	 * Builds a coupon from json data
	 * 
	 * @param json The json data
	 * @return The coupon
	 */
	public static Coupon fromJson(String json)
	{
		Coupon coupon = null;
		
		try {
			coupon = new Gson().fromJson(json, Coupon.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return coupon;
	}
	
	/**
	 * Builds an array of coupons from json
	 * 
	 * @param json The json string
	 * @return An array of coupons
	 */
	public static Coupon[] getCouponsFromJson(String json)
	{
		Coupon[] coupons = null;
		
		try {
			// The array form is tried first. On a JsonParseException the text is parsed again as
			// one coupon and wrapped in a one-element array. Other failures, or a single object
			// that fails to parse, give null.
			coupons = new Gson().fromJson(json, Coupon[].class);
		} catch (JsonParseException e) {
			// This might be a single coupon. 
			// The parser does not know how to discriminate
			// if the json is an array of coupons or a single coupon
			// and throws an exception we can catch
			
			try {
				Coupon single = Coupon.fromJson(json);
				
				if (single == null) {
					return null;
				}
				
				coupons = new Coupon[1];
				coupons[0] = single;
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return coupons;
	}
	
	/**
	 * A deal is unique by the "ID" field.
	 * 
	 * @return The deal id
	 */
	public String getId() {
		return id;
	}

	protected String getName() {
		return name;
	}

	protected String getTitle() {
		return title;
	}

	protected String getInfo() {
		return info;
	}

	protected String getCategoryId() {
		return categoryId;
	}

	protected String getSubcategoryId() {
		return subcategoryId;
	}

	protected String getOriginalPrice() {
		// A "$" is prefixed unless one appears anywhere in the text: "12.50" becomes "$12.50" and
		// "$12.50" is unchanged. Null or empty gives null.
		if (originalPrice == null || originalPrice.isEmpty()) {
			return null;
		}
		
		if (originalPrice.contains("$")) {
			// Already has the $ sign
			return originalPrice;
		}
		
		return "$".concat(originalPrice);
	}

	protected String getDealPrice() {
		if (dealPrice == null || dealPrice.isEmpty()) {
			return null;
		}
		
		if (dealPrice.contains("$")) {
			// Already has the $ sign
			return dealPrice;
		}
		
		return "$".concat(dealPrice);
	}

	protected String getDealTypeId() {
		return dealTypeId;
	}

	protected boolean isAffiliate() {
		if (affiliate == null) {
			return false;
		}
		
		// Only "yes", in any letter case, counts as affiliate. Null means false.
		return affiliate.equalsIgnoreCase("yes");
	}

	/**
	 * Non-empty parts are joined with \r\n. When address1 is missing, the result starts with a
	 * line break. With no parts at all, it is the empty string.
	 */
	public String getAddress() {
		StringBuilder address = new StringBuilder();
		
		if (address1 != null && !address1.isEmpty()) {
			address.append(address1);
		}
		
		if (address2 != null && !address2.isEmpty()) {
			address.append("\r\n");
			address.append(address2);
		}
		
		if (city != null && !city.isEmpty()) {
			address.append("\r\n");
			address.append(city);
		}
		
		if (zip != null && !zip.isEmpty()) {
			address.append("\r\n");
			address.append(zip);
		}
		
		return address.toString();
	}

	protected String getUriAsString() {
		if (url == null || url.isEmpty()) {
			return null;
		}
		
		return Uri.parse(url).toString();
	}

	public String getImageUriAsString() {
		if (imageUrl == null || imageUrl.isEmpty()) {
			return null;
		}
		
		return Uri.parse(imageUrl).toString();
	}

	public Date getExpirationDate() {
		if (expirationDate == null || expirationDate.isEmpty()) {
			return null;
		}
		
		Date date = null;
		
		try {
			SimpleDateFormat dateFormat;
			
			// Text containing a space is parsed as date plus time, where H:m:s also accept
			// two-digit fields; other text is parsed as a date only. Both use the default time
			// zone, and unparseable text gives null.
			if (expirationDate.contains(" ")) {
				dateFormat = new SimpleDateFormat("yyyy-MM-dd H:m:s");
			} else {
				dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			}
			
			date = dateFormat.parse(this.expirationDate);
		} catch (Exception e) {
			// Ignore date parsing errors if they occur
			date = null;
		}
		
		return date;
	}
	
	protected String getExpirationDateAsString() {
		return expirationDate;
	}

	protected Date getPostedDate() {
		if (postDate == null || postDate.isEmpty()) {
			return null;
		}
		
		Date date = null;
		
		try {
			SimpleDateFormat dateFormat;
			
			if (postDate.contains(" ")) {
				dateFormat = new SimpleDateFormat("yyyy-MM-dd H:m:s");
			} else {
				dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			}
			
			date = dateFormat.parse(postDate);
		} catch (Exception e) {
			// Ignore date parsing errors if they occur
			date = null;
		}
		
		return date;
	}

	public Location getLocation() {
		Location location = null;
		
		try {
			// The location is created before parsing, so this never returns null. A missing or
			// unparseable coordinate leaves that coordinate, and any set after it, at 0.
			location = new Location((String)null);
			location.setLatitude(Double.parseDouble(this.latitude));
			location.setLongitude(Double.parseDouble(this.longitude));
			
			// We do not have altitude
			location.setAltitude(0);
		} catch (Exception e) {
			// Ignore coordinate parsing errors if they occur
		}
		
		return location;
	}

	protected String getPhoneNumber() {
		return IdidHelper.stripPhoneFormatting(phone);
	}
	
	public void setPhotoBuffer(byte[] photo)
	{
		this.photoBuffer = photo;
	}
	
	public byte[] getPhotoBuffer()
	{
		return photoBuffer;
	}

	/**
	 * Sets the time (got when fetched and added to db)
	 */
	public void setAddedAt(long addedAt) {
		// -1 means not yet set. The value is not written by getValues.
		this.addedAt = addedAt;
	}

	/**
	 * Returns the time (got when fetched and added to db)
	 */
	public long getAddedAt() {
		return addedAt;
	}

	/**
	 * 
	 * @return The value of this Coupon as column values ready to insert into a
	 * database. Could be null if malformed otherwise it is ready to insert.
	 */
	public ContentValues getValues() {
		// Valid Coupon object must have the id non-null and non-empty
		if (getId() == null || getId().isEmpty()) {
			// Id and title are required. Each call builds a new ContentValues and replaces the one
			// held, and optional columns are written only when non-empty.
			return null;
		} 

		// Valid Coupon object must have the title non-null and non-empty
		if (getTitle() == null || getTitle().isEmpty()) {
			return null;
		}
		
		values = new ContentValues();

		// The id
		values.put(TAG_COUPON_ID, getId());
		// The title
		values.put(TAG_COUPON_TITLE, getTitle());

		// The name
		if (getName() != null && !getName().isEmpty()) {
			values.put(TAG_COUPON_NAME, getName());
		}
		
		// The photo
		String imageUrl = this.getImageUriAsString();
		if (imageUrl != null && !imageUrl.isEmpty()) {
			values.put(TAG_COUPON_IMAGE_URL, imageUrl);
		}
		
		// The url
		String url = this.getUriAsString();
		if (url != null && !url.isEmpty()) {
			values.put(TAG_COUPON_URL, url);
		}
		
		// The info
		if (getInfo() != null && !getInfo().isEmpty()) {
			values.put(TAG_COUPON_INFO, getInfo());
		}

		// The expiration date
		if (this.expirationDate != null && !this.expirationDate.isEmpty())	{
			values.put(TAG_COUPON_EXPIRATION_DATE, this.expirationDate);
		}
		
		return values;
	}
	
	@Override
	public String toString() {
		// Null fields print as "null". Discount always gets a "%" appended.
		StringBuilder s = new StringBuilder();

		s.append("Title: ").append(this.title).append("\r\n");
		s.append("Name: ").append(this.name).append("\r\n");
		s.append("Address: ").append(this.getAddress()).append("\r\n");
		s.append("Phone: ").append(this.phone).append("\r\n");
		s.append("Info: ").append(this.info).append("\r\n");
		s.append("Original Price: ").append(this.originalPrice).append("\r\n");
		s.append("Deal Price: ").append(this.dealPrice).append("\r\n");
		s.append("Deal Savings: ").append(this.dealSavings).append("\r\n");
		s.append("Deal Discount: ").append(this.discountPercent).append("%").append("\r\n");
		s.append("URL: ").append(this.getUriAsString()).append("\r\n");
		s.append("Image: ").append(this.getImageUriAsString()).append("\r\n");
		s.append("Expires: ").append(this.expirationDate).append("\r\n");
		s.append("ID: ").append(this.id).append("\r\n");
		s.append("Posted on: ").append(this.postDate).append("\r\n");
		s.append("Location: ").append(this.latitude).append(",").append(this.longitude).append("\r\n");
		s.append("Distance: ").append(this.distance).append("\r\n");
		s.append("Category: ").append(this.categoryId).append("\r\n");
		s.append("Sub-Category: ").append(this.subcategoryId).append("\r\n");
		
		return s.toString();
	}
}
