/*
 * Holds one place-details JSON response, a status string plus a nested result object, and maps it
 * to and from JSON with Gson. Callers read and write the nested fields through flat getters and
 * setters that reach into the result object. The constructor pre-builds the result, geometry and
 * location so these setters can write without null checks. The address getters scan the address
 * components for a given type tag. body and photoBuffer are local fields outside the result
 * object, but they are non-transient, so toJson still writes them.
 */
package com.norbetix.idid;

import android.annotation.SuppressLint;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class PlaceDetail {
	@SerializedName("status")
	private String status;
	@SerializedName("result")
	private PlaceResult result;
	
	/**
	 * photoBuffer and body carry no SerializedName, so Gson uses their field names as JSON keys.
	 */
	private byte[] photoBuffer;
	private String body;
	
	/**
	 * Only result is built here; PlaceResult's own constructor then creates geometry and its
	 * location, which setLatitude, setLongitude and getLocation rely on for objects built in code.
	 */
	public PlaceDetail() {
		status = null;
		result = null;
		photoBuffer = null;
		body = null;
		
		result = new PlaceResult();
	}
	
	/**
	 * Serializes every non-transient field, body and photoBuffer included; if Gson throws, the
	 * stack trace is printed and null is returned.
	 */
	public String toJson() {
		String jsonData = null;
		
		try {
			Gson gson = new Gson();			
			jsonData = gson.toJson(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return jsonData;
	}
	
	/**
	 * Returns null when parsing throws, so callers must check the result before using it.
	 */
	public static PlaceDetail fromJson(String jsonData) {
		PlaceDetail me = null;
		
		try {
			Gson gson = new Gson();			
			me = gson.fromJson(jsonData, PlaceDetail.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return me;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}
	
	public String getStatus() {
		return status;
	}
	
	/**
	 * The comparison ignores case, so "ok" also passes; a null status gives false.
	 */
	public boolean isOkay() {
		return "OK".equalsIgnoreCase(status);
	}
	
	public void setBody(String body) {
		this.body = body;
	}
	
	public String getBody() {
		return body;
	}
	
	public void setName(String name) {
		result.name = name;
	}
	
	public String getName() {
		return result.name;
	}
	
	public void setId(String id) {
		result.placeId = id;
	}
	
	public String getId() {
		return result.placeId;
	}
	
	public void setTypes(List<String> types) {
		result.types = types;
	}
	
	/**
	 * The lint warning is suppressed because toLowerCase() without an argument uses the device's
	 * default locale.
	 */
	@SuppressLint("DefaultLocale")
	public List<String> getTypes() {
		// Returns a normalized copy rather than the stored list, so " Cafe " becomes "cafe"; a
		// null stored list gives null, not an empty list.
		List<String> newTypes = null;		
		if (result.types != null) {			
			newTypes = new ArrayList<String>(result.types.size());			
			for (String type : result.types) {				
				newTypes.add(type.toLowerCase().trim());
			}
		}
		
		return newTypes;
	}
	
	public void setUrl(String url) {
		result.url = url;
	}
	
	public String getUrl() {
		return result.url;
	}
	
	public void setWebsite(String website) {
		result.website = website;
	}
	
	public String getWebsite() {
		return result.website;
	}
	
	/**
	 * Falls back to url when website is null or empty; for example, website "" with url "u" gives
	 * "u".
	 */
	public String getWeb() {
		if (result.website != null && !result.website.isEmpty()) {
			return result.website;
		} else {
			return result.url;
		}
	}
	
	/**
	 * Reads the same url field as getUrl.
	 */
	public String getSocial() {
		return result.url;
	}
	
	public void setFormattedAddress(String formattedAddress) {
		result.formattedAddress = formattedAddress;
	}
	
	public String getFormattedAddress() {
		return result.formattedAddress;
	}
	
	public void setFormattedPhoneNumber(String formattedPhoneNumber) {
		result.formattedPhoneNumber = formattedPhoneNumber;
	}
	
	public String getFormattedPhoneNumber() {
		return result.formattedPhoneNumber;
	}
	
	public void setPhotos(List<PlaceResult.Photo> photos) {
		result.photos = photos;
	}
	
	public List<PlaceResult.Photo> getPhotos() {
		return result.photos;
	}
	
	/**
	 * Only the first photo's reference is used; a null or empty list gives null.
	 */
	public String getPhoto() {
		if (result.photos != null && result.photos.size() > 0) {
			return result.photos.get(0).photoReference;
		} else {
			return null;
		}
	}
	
	public void setPhotoBuffer(byte[] buffer) {
		photoBuffer = buffer;
	}
	
	public byte[] getPhotoBuffer() {
		return photoBuffer;
	}
	
	public void setLatitude(double latitude) {
		result.geometry.location.lat = latitude;
	}
	
	public double getLatitude() {
		return result.geometry.location.lat;
	}
	
	public void setLongitude(double longitude) {
		result.geometry.location.lng = longitude;
	}
	
	public double getLongitude() {
		return result.geometry.location.lng;
	}
	
	/**
	 * The cast picks the String-provider constructor over the copy constructor; each call builds a
	 * new Location with no provider and altitude fixed at 0.
	 */
	public Location getLocation() {
		Location location = new Location((String) null);
		location.setLatitude(result.geometry.location.lat);
		location.setLongitude(result.geometry.location.lng);
		location.setAltitude(0);
		return location;
	}
	
	/**
	 * Returns the value of the first address component, in list order, whose types contain
	 * "street_number" ignoring case. The short name is used when non-empty, otherwise the long
	 * name, otherwise "", and the result is trimmed. With no match the result is "". The four
	 * getters below repeat this scan with a different tag.
	 */
	public String getStreetNumber() {
		String value = "";
		
		if (result.addressComponents != null) {
			if (result.addressComponents.size() > 0) {
				for (PlaceResult.AddressComponent address : result.addressComponents) {
					if (address.types != null) {
						if (address.types.size() > 0) {
							for (String type : address.types) {
								if (type.equalsIgnoreCase("street_number")) {
									// Example: short_name "" with long_name " 12 " yields "12",
									// because an empty short name falls through to the long name
									// and the return trims it.
									if (address.shortName != null && !address.shortName.isEmpty()) {
										value = address.shortName;									
									} else {
										if (address.longName != null) {
											value = address.longName;
										} else {
											value = "";
										}
									}
									
									return value.trim();
								}
							}
						}
					}
				}
			}
		}
		
		return value.trim();
	}
	
	/**
	 * Same scan as getStreetNumber, matching the "route" tag.
	 */
	public String getStreetName() {
		String value = "";
		
		if (result.addressComponents != null) {
			if (result.addressComponents.size() > 0) {
				for (PlaceResult.AddressComponent address : result.addressComponents) {
					if (address.types != null) {
						if (address.types.size() > 0) {
							for (String type : address.types) {
								if (type.equalsIgnoreCase("route")) {
									if (address.shortName != null && !address.shortName.isEmpty()) {
										value = address.shortName;									
									} else {
										if (address.longName != null) {
											value = address.longName;
										} else {
											value = "";
										}
									}
									
									return value.trim();
								}
							}
						}
					}
				}
			}
		}
		
		return value.trim();
	}
	
	/**
	 * Same scan as getStreetNumber, matching the "locality" tag.
	 */
	public String getCity() {
		String value = "";
		
		if (result.addressComponents != null) {
			if (result.addressComponents.size() > 0) {
				for (PlaceResult.AddressComponent address : result.addressComponents) {
					if (address.types != null) {
						if (address.types.size() > 0) {
							for (String type : address.types) {
								if (type.equalsIgnoreCase("locality")) {
									if (address.shortName != null && !address.shortName.isEmpty()) {
										value = address.shortName;									
									} else {
										if (address.longName != null) {
											value = address.longName;
										} else {
											value = "";
										}
									}
									
									return value.trim();
								}
							}
						}
					}
				}
			}
		}
		
		return value.trim();
	}
	
	/**
	 * Matches "administrative_area_level_1"; a component with short_name "NY" and long_name "New
	 * York" returns "NY", since a non-empty short name wins.
	 */
	public String getState() {
		String value = "";
		
		if (result.addressComponents != null) {
			if (result.addressComponents.size() > 0) {
				for (PlaceResult.AddressComponent address : result.addressComponents) {
					if (address.types != null) {
						if (address.types.size() > 0) {
							for (String type : address.types) {
								if (type.equalsIgnoreCase("administrative_area_level_1")) {
									if (address.shortName != null && !address.shortName.isEmpty()) {
										value = address.shortName;									
									} else {
										if (address.longName != null) {
											value = address.longName;
										} else {
											value = "";
										}
									}
									
									return value.trim();
								}
							}
						}
					}
				}
			}
		}
		
		return value.trim();
	}
	
	/**
	 * Same scan, matching the "country" tag; as elsewhere, the short name takes precedence over
	 * the long name.
	 */
	public String getCountry() {
		String value = "";
		
		if (result.addressComponents != null) {
			if (result.addressComponents.size() > 0) {
				for (PlaceResult.AddressComponent address : result.addressComponents) {
					if (address.types != null) {
						if (address.types.size() > 0) {
							for (String type : address.types) {
								if (type.equalsIgnoreCase("country")) {
									if (address.shortName != null && !address.shortName.isEmpty()) {
										value = address.shortName;									
									} else {
										if (address.longName != null) {
											value = address.longName;
										} else {
											value = "";
										}
									}
									
									return value.trim();
								}
							}
						}
					}
				}
			}
		}
		
		return value.trim();
	}
	
	/**
	 * Mirrors the "result" object, with each field bound to its JSON key by SerializedName; the
	 * outer class's accessors read and write these private fields directly.
	 */
	public class PlaceResult {
		@SerializedName("name")
		private String name;
		@SerializedName("place_id")
		private String placeId;
		@SerializedName("types")
		private List<String> types;
		@SerializedName("url")
		private String url;
		@SerializedName("website")
		private String website;
		@SerializedName("formatted_address")
		private String formattedAddress;
		@SerializedName("formatted_phone_number")
		private String formattedPhoneNumber;
		@SerializedName("photos")
		private List<Photo> photos;
		@SerializedName("geometry")
		private Geometry geometry;
		@SerializedName("address_components")
		private List<AddressComponent> addressComponents;
		
		public PlaceResult() {
			name = null;
			placeId = null;
			types = null;
			url = null;
			website = null;		
			formattedAddress = null;
			formattedPhoneNumber = null;
			
			// Collections and geometry start non-null so objects built in code can be read and
			// written without null checks; types ends as an empty list here, not null.
			photos = new ArrayList<Photo>();
			geometry = new Geometry();
			types = new ArrayList<String>();
			addressComponents = new ArrayList<AddressComponent>();
		}
		
		/**
		 * Holds only the photo reference string, which getPhoto reads from the first entry.
		 */
		public class Photo {
			@SerializedName("photo_reference")
			private String photoReference;
			
			public Photo() {
			}
		}
		
		/**
		 * Wraps the coordinate pair under the "location" key; the constructor creates that pair,
		 * so lat and lng start at 0.0.
		 */
		public class Geometry {
			@SerializedName("location")
			private LatLng2 location;
			
			public Geometry() {
				location = new LatLng2();
			}
			
			public class LatLng2 {
				@SerializedName("lat")
				private double lat;
				@SerializedName("lng")
				private double lng;
				
				public LatLng2() {
				}
			}
		}
		
		/**
		 * One address part with long and short names and its type tags; the address getters match
		 * against these tags.
		 */
		public class AddressComponent {
			@SerializedName("long_name")
			private String longName;
			@SerializedName("short_name")
			private String shortName;
			@SerializedName("types")
			private List<String> types;
			
			public AddressComponent() {
			}
		}
	}
	
	/**
	 * The status line is always written; name, address, phone and coordinates follow only when
	 * isOkay() holds. Lines are joined with CRLF, and the photo line appears only when a first
	 * photo reference exists. The text ends without a trailing separator.
	 */
	@Override
	public String toString() {
		StringBuilder data = new StringBuilder();
		
		data.append("Status: " + status);
		data.append("\r\n");
		
		if (isOkay()) {
			data.append("Name: " + result.name);
			data.append("\r\n");
			
			data.append("Address: " + result.formattedAddress);
			data.append("\r\n");
			
			data.append("Phone: " + result.formattedPhoneNumber);
			data.append("\r\n");
			
			// Coordinates print as lat/lng, for example 40.7/-74.0.
			data.append("Location: ");
			data.append(result.geometry.location.lat);
			data.append("/");
			data.append(result.geometry.location.lng);
			
			String photo = getPhoto();
			if (photo != null) {
				data.append("\r\n");
				
				data.append("Photo: ");
				data.append(photo);
			}
		}
		
		return data.toString();
	}
}
