package com.norbetix.idid;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * The getters read only the first resource of the first resource set, and only when that set's
 * estimatedTotal is above zero.
 */
public class Route 
{
	@SerializedName("statusCode")
	private String statusCode = null;

	@SerializedName("statusDescription")
	private String statusDescription = null;

	@SerializedName("resourceSets")
	private List<ResourceSet> resourceSets = new ArrayList<ResourceSet>();

	class ResourceSet
	{
		@SerializedName("resources")
		private List<Resource> resources = null;

		@SerializedName("estimatedTotal")
		private Integer estimatedTotal = null;

		class Resource
		{
			@SerializedName("distanceUnit")
			private String distanceUnit = null;
	
			@SerializedName("durationUnit")
			private String durationUnit = null;
	
			@SerializedName("trafficCongestion")
			private String trafficCongestion = null;
	
			@SerializedName("travelDistance")
			private Double travelDistance = null;
	
			@SerializedName("travelDuration")
			private Integer travelDuration = null;
	
			@SerializedName("travelDurationTraffic")
			private Integer travelDurationTraffic = null;
		}
	}

	public Route()
	{
	}
	
	public String toJson() 
	{
		String json = null;

		try 
		{
			Gson mapper = new Gson();
			// Returns null when this call throws; the exception is only printed.
			json = mapper.toJson(this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return json;
	}

	/**
	 * Instantiate a new Route from JSON data.
	 * @param jsonPart the JSON part of the GET response to parse.
	 * @return the Route version of the JSON data.
	 */
	public static Route fromJson(String jsonPart) 
	{
		Route route = null;
		try 
		{
			Gson mapper = new Gson();
			// Any failure here yields null, so callers must handle a null Route.
			route = mapper.fromJson(jsonPart, Route.class);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return route;
	}

	/**
	 * @return a String that gives the reason the traffic is various degrees of congested.
	 */
	protected String getTrafficCongestionReason()
	{
		String reason = null;
		if (resourceSets != null && !resourceSets.isEmpty())
		{
			ResourceSet set = resourceSets.get(0);
			if (set != null && set.estimatedTotal > 0)
			{
				if (set.resources != null && !set.resources.isEmpty())
				{
					ResourceSet.Resource resource = set.resources.get(0);
					if (resource != null)
						reason = resource.trafficCongestion;
				}
			}
		}
		return reason;
	}
	
	/**
	 * @return a String describing in friendly text the duration of the resource.
	 */
	protected String getDurationAsText()
	{
		// getDuration returns -1 when no value is available, and -1 formats to an empty string.
		return getDurationAsText(getDuration());
	}
	
	/**
	 * @return a String describing in friendly text the duration of the route under traffic.
	 */
	protected String getDurationInTrafficAsText()
	{
		return getDurationAsText(getDurationInTraffic());
	}
	
	/**
	 * @param durationInSeconds duration in seconds
	 * @return a String describing in friendly text the duration of the resource.
	 */
	protected String getDurationAsText(Integer durationInSeconds)
	{
		// Durations of 60 seconds or less give an empty string. For 3725 s there are 62 minutes
		// with 5 s left, giving "1 hours 2 mins". For 90 s, 1 minute with 30 s left rounds up to
		// "2 mins".
		StringBuilder duration = new StringBuilder();
		
		if (durationInSeconds != null)
		{
			// get total seconds from route
			int seconds = durationInSeconds;
			int hours = 0;
			int minutes = 0;
			
			// convert to minutes
			if (seconds > 60)
			{
				minutes = seconds / 60;
	
				// check remainder
				int remainder = seconds - minutes * 60;
				
				// round upwards if remainder is 30 seconds or more
				if (remainder >= 30)
					minutes++;
				
				// convert minutes to hours
				if (minutes >= 60)
				{
					hours = minutes / 60;
					minutes -= hours * 60;
				}
			}
		
			if (hours > 0)
			{
				duration.append(hours);
				duration.append(" hours");
			}
			if (minutes > 0)
			{
				if (hours > 0)
					duration.append(" ");
				duration.append(minutes);
				duration.append(" mins");
			}
		}
		return duration.toString();
	}

	/**
	 * @return in seconds the duration of the route without traffic.
	 */
	protected int getDuration()
	{
		int seconds = -1;
		try 
		{
			if (resourceSets != null && !resourceSets.isEmpty())
			{
				ResourceSet set = resourceSets.get(0);
				if (set != null && set.estimatedTotal > 0)
				{
					if (set.resources != null && !set.resources.isEmpty())
					{
						ResourceSet.Resource resource = set.resources.get(0);
						if (resource != null)
						{
							// Only a duration unit of "second" is returned; any other unit gives
							// -1. A null unit throws, which is caught and also gives -1.
							if (resource.durationUnit.equalsIgnoreCase("second"))
								return resource.travelDuration;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return seconds;
	}

	/**
	 * @return in seconds the duration of the route with traffic.
	 */
	protected int getDurationInTraffic()
	{
		int seconds = -1;
		try 
		{
			if (resourceSets != null && !resourceSets.isEmpty())
			{
				ResourceSet set = resourceSets.get(0);
				if (set != null && set.estimatedTotal > 0)
				{
					if (set.resources != null && !set.resources.isEmpty())
					{
						ResourceSet.Resource resource = set.resources.get(0);
						if (resource != null)
						{
							// The same unit rule applies as in getDuration, using the traffic
							// duration instead.
							if (resource.durationUnit.equalsIgnoreCase("second"))
								return resource.travelDurationTraffic;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return seconds;
	}
	
	/**
	 * @return friendly text representing the travel distance.
	 */
	protected String getDistanceAsText()
	{
		Double distance = getDistance();
		String distanceText = null;
		if (distance != null)
		{
			// At most two decimals and no trailing zeros, so 6.5 shows as "6.5".
			DecimalFormat distanceFormat = new DecimalFormat("#.##");
			distanceText = distanceFormat.format(distance);
		}
		return distanceText;
	}
	
	/**
	 * @return travel distance miles.
	 */
	protected Double getDistance()
	{
		Double distance = null;
		if (resourceSets != null && !resourceSets.isEmpty())
		{
			ResourceSet set = resourceSets.get(0);
			if (set != null && set.estimatedTotal > 0)
			{
				if (set.resources != null && !set.resources.isEmpty())
				{
					ResourceSet.Resource resource = set.resources.get(0);
					if (resource != null)
					{
						// convert distance to miles
						if (resource.distanceUnit.equalsIgnoreCase("mile"))
						{
							// Only "mile" and "kilometer" units are handled; any other unit leaves
							// the distance null.
							distance = resource.travelDistance;
						}
						else if (resource.distanceUnit.equalsIgnoreCase("kilometer"))
						{
							/** convert to miles */
							final double KILOMETERS_TO_MILES = 0.621371;
							// For example, 10 km becomes 6.21371 miles.
							distance = resource.travelDistance * KILOMETERS_TO_MILES;
						}
					}
				}
			}
		}
		return distance;
	}
}
