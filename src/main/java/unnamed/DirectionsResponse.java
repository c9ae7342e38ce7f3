/*
 * Gson model of a directions reply, with helpers that read figures from the first route's first
 * leg and build a spoken-style summary of its longest steps. parse fills the object from JSON. The
 * getters then wrap each lookup so that missing data yields -1, 0 or null instead of throwing.
 * Route, Leg and Step mirror the nested JSON objects, and Step equality by instruction text drives
 * the step selection in getOverviewText.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import android.text.Html;

import com.norbetix.idid.R;
import com.norbetix.idid.iDidApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DirectionsResponse {

	@SerializedName("status")
	private String status = new String();

	@SerializedName("routes")
	private List<Route> routes = new ArrayList<Route>();

	public static DirectionsResponse parse(String jsonString) {
		DirectionsResponse response = null;
		try {
			Gson mapper = new Gson();
			response = mapper.fromJson(jsonString, DirectionsResponse.class);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return response;
	}

	public boolean isOk() {
		return status.equalsIgnoreCase("OK");
	}

	public List<Route> getRoutes() {
		// Returns null when the status is not OK or no routes came back, so callers test for null
		// rather than for an empty list.
		return (routes == null || routes.isEmpty() || !isOk()) ? null : routes;
	}

	/**
	 * Picks up to four of the longest steps of the first leg and emits them in driving order. For
	 * distances 100, 900, 50, 700, 300, 800, the top four are 900, 800, 700 and 300, emitted as
	 * 900, 700, 300, 800. Any exception, such as no routes or no legs, returns null.
	 */
	protected String getOverviewText() {
		try {
			// Check the first route only
			List<Route.Leg.Step> steps = routes.get(0).legs.get(0).steps;

			// Sort to take only 4 longest steps
			List<Route.Leg.Step> sortedSteps = new ArrayList<Route.Leg.Step>(steps.size());
			sortedSteps.addAll(steps);
			Collections.sort(sortedSteps, new Comparator<Route.Leg.Step>() {
				@Override
				public int compare(Route.Leg.Step s1, Route.Leg.Step s2) {
					return s2.distance.value - s1.distance.value;
				}
			});
			int count = 4;
			if (sortedSteps.size() <= count) count = sortedSteps.size();
			List<Route.Leg.Step> selectedSteps = sortedSteps.subList(0, count);

			// Keep the original order and take at most 4 of them
			count = 4;
			if (steps.size() <= count) count = steps.size();
			List<Route.Leg.Step> overviewSteps = new ArrayList<Route.Leg.Step>(count);
			for (Route.Leg.Step step : steps) {
				// contains uses Step.equals, which compares instruction text, so a step whose text
				// repeats a selected step is also taken; the break caps the total at count.
				if (selectedSteps.contains(step)) {
					overviewSteps.add(step);

					// Enough text to give overview
					if (overviewSteps.size() >= count) {
						break;
					}
				}
			}

			if (!overviewSteps.isEmpty()) {
				StringBuilder builder = new StringBuilder();
				builder.append(iDidApplication.getInstance().getString(R.string.sayDirectionsOverview));
				for (Route.Leg.Step step : overviewSteps) {
					// Html.fromHtml strips the instruction markup, and each step ends with the
					// period text and a line break.
					builder
						.append(Html.fromHtml(step.htmlInstructions))
						.append(iDidApplication.getInstance().getString(R.string.textPeriod))
						.append(System.getProperty("line.separator"));
				}
				// Expands the abbreviation only when it has a space on both sides, so " Main Dr.
				// and" becomes " Main Drive. and".
				String overviewText = builder.toString()
					.replaceAll(" Dr\\. ", " Drive. ");
				return overviewText;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public int getDistance() {
		// Stays -1 when there is no first route; Route itself returns 0 when that route has no
		// legs.
		int distance = -1;
		try {
			Route route = routes.get(0);
			distance = route.getDistance();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return distance;
	}

	public int getDuration() {
		int duration = -1;
		try {
			Route route = routes.get(0);
			duration = route.getDuration();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return duration;
	}

	public int getTrafficDuration() {
		int duration = -1;
		try {
			Route route = routes.get(0);
			duration = route.getTrafficDuration();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return duration;
	}

	public String getDurationText() {
		String duration = null;
		try {
			Route route = routes.get(0);
			duration = route.getDurationText();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return duration;
	}

	public String getTrafficDurationText() {
		String duration = null;
		try {
			Route route = routes.get(0);
			duration = route.getTrafficDurationText();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return duration;
	}

	public class Route {

		@SerializedName("overview_polyline")
		private OverviewPolyline overviewPolyline;

		@SerializedName("legs")
		private List<Leg> legs;

		/**
		 * The encoded overview polyline string as sent by the service.
		 */
		public String getPoints() {
			return overviewPolyline.points;
		}

		/**
		 * Reads the first leg only; exceptions, such as a leg without a distance, are printed and
		 * give 0.
		 */
		public int getDistance() {
			try {
				if (legs != null && !legs.isEmpty()) {
					return legs.get(0).distance.value;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return 0;
		}

		public int getDuration() {
			try {
				if (legs != null && !legs.isEmpty()) {
					return legs.get(0).duration.value;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return 0;
		}

		/**
		 * When duration_in_traffic is absent, the null dereference is caught and 0 is returned.
		 */
		int getTrafficDuration() {
			try {
				if (legs != null && !legs.isEmpty()) {
					return legs.get(0).trafficDuration.value;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return 0;
		}

		String getDurationText() {
			try {
				if (legs != null && !legs.isEmpty()) {
					return legs.get(0).duration.text;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		String getTrafficDurationText() {
			try {
				if (legs != null && !legs.isEmpty()) {
					return legs.get(0).trafficDuration.text;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		class OverviewPolyline {

			@SerializedName("points")
			private String points;
		}

		class Leg {

			@SerializedName("distance")
			private Distance distance;

			@SerializedName("duration")
			private TextValueEntry duration;

			@SerializedName("duration_in_traffic")
			private TextValueItem trafficDuration;

			@SerializedName("steps")
			private List<Step> steps;

			class Step {

				@SerializedName("distance")
				private Distance distance;

				@SerializedName("html_instructions")
				private String htmlInstructions;

				@Override
				public boolean equals(Object o) {
					// Steps match only when both have non-null, equal instruction text, so two
					// steps with null text never compare equal.
					if (o != null && o instanceof Step) {
						Step other = (Step)o;
						return htmlInstructions != null && other.htmlInstructions != null && htmlInstructions.equals(other.htmlInstructions);
					}
					return false;
				}

				@Override
				public int hashCode() {
					// Consistent with equals: equal instruction text gives equal hashes.
					return (htmlInstructions == null) ? 0 : htmlInstructions.hashCode();
				}
			}

		}

	}

}
