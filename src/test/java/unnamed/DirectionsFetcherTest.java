package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import network.NetworkStandIn;

@RunWith(RobolectricTestRunner.class)
public class DirectionsFetcherTest {

	@Test
	public void aRouteBetweenTwoPointsGivesItsDistanceAndDrivingTimes() {
		NetworkStandIn.install();

		DirectionsResponse route = DirectionsFetcher.getDirections(at(40.0, -105.0), at(40.1, -105.0));

		// The stand-in drives the great-circle distance (0.1 degree of latitude is 11119.5 m) at
		// 40 km/h, and 1.25 times as long in traffic.
		assertTrue(route.isOk());
		assertEquals(11119, route.getDistance());
		assertEquals(1001, route.getDuration());
		assertEquals("17 mins", route.getDurationText());
		assertEquals(1251, route.getTrafficDuration());
		assertEquals("21 mins", route.getTrafficDurationText());
	}

	private static Location at(double latitude, double longitude) {
		Location location = new Location("test");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}
}
