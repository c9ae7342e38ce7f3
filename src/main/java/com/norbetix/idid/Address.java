/*
 * Read from and written to JSON with Gson, and every part getter returns data only when the status
 * equals OK, ignoring case. The component getters scan results typed street_address for the first
 * component of a given type. They prefer its short name over its long name and return an empty
 * trimmed string when nothing matches. getStreetAddress and getLocation walk STREET_TYPES in order
 * and use the first result carrying each type. setAddressAndLocation builds such a result locally
 * from a given address and position.
 */
package com.norbetix.idid;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import unnamed.IdidHelper;

/**
 * Holds a status plus a list of results, mapped by the SerializedName field names, and picks address parts
 * and a position from them.
 */
public class Address {
	
	protected static final String PREMISE = "premise";
	protected static final String SUBPREMISE = "subpremise";
	protected static final String NEIGHBORHOOD = "neighborhood";
	protected static final String STREET_ADDRESS = "street_address";
	private static final String TAG = Address.class.getSimpleName();
	
	/**
	 * Priority order for getStreetAddress and getLocation, where the type order beats the result
	 * order. For example, if a locality result comes before a park result, the park is still
	 * chosen.
	 */
	private static final String[] STREET_TYPES = {
		SUBPREMISE, PREMISE, STREET_ADDRESS, "natural_feature", "airport", "park", "point_of_interest", "parking", "establishment", "intersection", NEIGHBORHOOD, "locality"
	};
	
	/**
	 * One entry of results. Its types decide which lookups can use it, and addressComponents feed
	 * the component getters.
	 */
	class Result {
		
		public class Geometry {
			
			public class LatLng2 {
				
				@SerializedName("lat")
				private double lat;
				
				@SerializedName("lng")
				private double lng;
				
			}
			
			@SerializedName("location") 
			private LatLng2 location;
			
			public Geometry() {
				location = new LatLng2();
			}
			
		}
		
		public class AddressComponent {
			
			@SerializedName("long_name") 
			private String longName;
			
			@SerializedName("short_name") 
			private String shortName;
			
			@SerializedName("types") 
			private List<String> types; 
			
		}
		
		@SerializedName("formatted_address") 
		private String formattedAddress;
		
		@SerializedName("types") 
		private List<String> types;
		
		@SerializedName("geometry") 
		private Geometry geometry;
		
		@SerializedName("address_components") 
		private List<AddressComponent> addressComponents;
		
		/**
		 * Starts with an empty type list and a Geometry holding a LatLng2 at 0,0, which
		 * setAddressAndLocation writes into; addressComponents stays null.
		 */
		public Result() {
			formattedAddress = null;
			types = null;
			geometry = null;
			addressComponents = null;
			types = new ArrayList<String>();
			geometry = new Geometry();
		}
		
	}
	
	@SerializedName("status") 
	private String status;

	@SerializedName("results") 
	private List<Result> results;
	
	/**
	 * results starts as an empty list so setAddressAndLocation can add to it.
	 */
	public Address() {
		status = null;
		results = null;
		results = new ArrayList<Result>();
	}

	public String toJson() {
		String json = null;

		try {
			Gson json_mapper = new Gson();
			json = json_mapper.toJson(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return json;
	}

	public static Address fromJson(String json) {
		Address address = null;

		try {
			Gson json_mapper = new Gson();
			address = json_mapper.fromJson(json, Address.class);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return address;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}
	
	public String getStatus() {
		return this.status;
	}
	
	public boolean isOkay() {
		// A null status is not OK, so a fresh Address gives empty strings from the component
		// getters and null from getStreetAddress and getLocation.
		return "OK".equalsIgnoreCase(status);
	}
	
	public String getStreetNumber() {
		String streetNumber = "";
		
		if(isOkay()) {
			// break search leaves all four loops at the first street_number found. A
			// street_address result without that component is passed over for the next one.
			search:for(Address.Result result : results) {
				for(String resultType : result.types) {
					if(resultType.equalsIgnoreCase(Address.STREET_ADDRESS) && result.addressComponents != null && result.addressComponents.size() > 0) {
						for(Address.Result.AddressComponent addressComponent : result.addressComponents) {
							if(addressComponent.types != null && addressComponent.types.size() > 0) {
								for(String addressComponentType : addressComponent.types) {
									if(addressComponentType.equalsIgnoreCase("street_number")) {
										// The short name wins when non-empty, otherwise the long
										// name, otherwise an empty string.
										if(addressComponent.shortName != null && addressComponent.shortName.isEmpty() == false) {
											streetNumber = addressComponent.shortName;
										} else {
											streetNumber = addressComponent.longName != null ? addressComponent.longName : "";
										}
										break search;
									}
								}
							}
						}
					}
				}
			}
		}
		
		return streetNumber.trim();
	}
	
	/**
	 * Same scan as getStreetNumber, matching the route component instead.
	 */
	public String getStreetName() {
		String streetName = "";
		
		if(isOkay()) {
			search:for(Address.Result result : results) {
				for(String resultType : result.types) {
					if(resultType.equalsIgnoreCase(Address.STREET_ADDRESS) && result.addressComponents != null && result.addressComponents.size() > 0) {
						for(Address.Result.AddressComponent addressComponent : result.addressComponents) {
							if(addressComponent.types != null && addressComponent.types.size() > 0) {
								for(String addressComponentType : addressComponent.types) {
									if(addressComponentType.equalsIgnoreCase("route")) {
										if(addressComponent.shortName != null && addressComponent.shortName.isEmpty() == false) {
											streetName = addressComponent.shortName;
										} else {
											streetName = addressComponent.longName != null ? addressComponent.longName : "";
										}
										break search;
									}
								}
							}
						}
					}
				}
			}
		}
		
		return streetName.trim();
	}
	
	/**
	 * Same scan, matching locality. Only components inside street_address results count, so a
	 * separate result typed locality is not used here.
	 */
	public String getCity() {
		String city = "";
		
		if(isOkay()) {
			search:for(Address.Result result : results) {
				for(String resultType : result.types) {
					if(resultType.equalsIgnoreCase(Address.STREET_ADDRESS) && result.addressComponents != null && result.addressComponents.size() > 0) {
						for(Address.Result.AddressComponent addressComponent : result.addressComponents) {
							if(addressComponent.types != null && addressComponent.types.size() > 0) {
								for(String addressComponentType : addressComponent.types) {
									if(addressComponentType.equalsIgnoreCase("locality")) {
										if(addressComponent.shortName != null && addressComponent.shortName.isEmpty() == false) {
											city = addressComponent.shortName;
										} else {
											city = addressComponent.longName != null ? addressComponent.longName : "";
										}
										break search;
									}
								}
							}
						}
					}
				}
			}
		}
		
		return city.trim();
	}
	
	/**
	 * Same scan, matching administrative_area_level_1 and returning its short name when that is
	 * non-empty.
	 */
	public String getState() {
		String states = "";
		
		if(isOkay()) {
			search:for(Address.Result result : results) {
				for(String resultType : result.types) {
					if(resultType.equalsIgnoreCase(Address.STREET_ADDRESS) && result.addressComponents != null && result.addressComponents.size() > 0) {
						for(Address.Result.AddressComponent addressComponent : result.addressComponents) {
							if(addressComponent.types != null && addressComponent.types.size() > 0) {
								for(String addressComponentType : addressComponent.types) {
									if(addressComponentType.equalsIgnoreCase("administrative_area_level_1")) {
										if(addressComponent.shortName != null && addressComponent.shortName.isEmpty() == false) {
											states = addressComponent.shortName;
										} else {
											states = addressComponent.longName != null ? addressComponent.longName : "";
										}
										break search;
									}
								}
							}
						}
					}
				}
			}
		}
		
		return states.trim();
	}
	
	/**
	 * Same scan, matching country.
	 */
	public String getCountry() {
		String country = "";
		
		if(isOkay()) {
			search:for(Address.Result result : results) {
				for(String resultType : result.types) {
					if(resultType.equalsIgnoreCase(Address.STREET_ADDRESS) && result.addressComponents != null && result.addressComponents.size() > 0) {
						for(Address.Result.AddressComponent addressComponent : result.addressComponents) {
							if(addressComponent.types != null && addressComponent.types.size() > 0) {
								for(String addressComponentType : addressComponent.types) {
									if(addressComponentType.equalsIgnoreCase("country")) {
										if(addressComponent.shortName != null && addressComponent.shortName.isEmpty() == false) {
											country = addressComponent.shortName;
										} else {
											country = addressComponent.longName != null ? addressComponent.longName : "";
										}
										break search;
									}
								}
							}
						}
					}
				}
			}
		}
		
		return country.trim();
	}
	
	/**
	 * Returns null, not an empty string, when the status is not OK or no result carries any listed
	 * type.
	 */
	public String getStreetAddress() {
		String address = null;
		if(isOkay()) {
			// try to match a "pretty" address
			for(String streetType : Address.STREET_TYPES) {
				address = getStreetAddressForType(streetType);
				if(address != null) {
					break;
				}
			}
		}
		return address;
	}
	
	/**
	 * Does not check the status itself. Takes the first result of exactly this type, cleaned by
	 * IdidHelper, or returns null when none match.
	 */
	protected String getStreetAddressForType(String streetType) {
		String address = null;
		search:for(Address.Result result : results) {
			for(String resultType : result.types) {
				if(resultType.equalsIgnoreCase(streetType)) {
					address = IdidHelper.cleanAddressText(result.formattedAddress);
					break search;
				}
			}
		}
		return address;
	}
	
	protected boolean isStreetAddressPremise() {
		// True when any result is typed premise or subpremise, whatever the status.
		return getStreetAddressForType(Address.PREMISE) != null || getStreetAddressForType(Address.SUBPREMISE) != null;
	}
	
	/**
	 * Uses the same type priority and first-match rule as getStreetAddress, so address and
	 * position come from the same result.
	 */
	public Location getLocation() {
		Location location = null;
		if(isOkay()) {
			// try to match a "pretty" location
			for(String streetType : Address.STREET_TYPES) {
				location = getLocationForType(streetType);
				if(location != null) {
					break;
				}
			}
		}
		return location;
	}
	
	private Location getLocationForType(String streetType) {
		Location location = null;
		search:for(Address.Result result : results) {
			for(String resultType : result.types) {
				if(resultType.equalsIgnoreCase(streetType)) {
					// A new Location with a null provider and altitude 0, built from the result's
					// stored coordinates.
					location = new Location((String)null);
					location.setLatitude(result.geometry.location.lat);
					location.setLongitude(result.geometry.location.lng);
					location.setAltitude(0d);
					break search;
				}
			}
		}
		return location;
	}
	
	protected void setAddressAndLocation(String streetAddress, Location location) {
		// Forces the status to OK and appends rather than replaces. The new result is typed
		// street_address, so earlier results of that type still win the first-match scans, and
		// location must be non-null.
		this.status = "OK";
		Address.Result result = new Address.Result();
		result.types.add(Address.STREET_ADDRESS);
		result.geometry.location.lat = location.getLatitude();
		result.geometry.location.lng = location.getLongitude();
		result.formattedAddress = streetAddress;
		results.add(result);
	}
	
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		// Either part may be null, which append writes as the text null.
		str.append("Formatted Address: ").append(getStreetAddress());
		str.append("Location: ").append(getLocation());
		return str.toString();
	}
	
}
