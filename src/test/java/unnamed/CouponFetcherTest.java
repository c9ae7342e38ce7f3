package unnamed;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import com.norbetix.idid.Coupon;

import network.NetworkStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CouponFetcherTest {

	@Before
	public void setUp() {
		NetworkStandIn.install();
	}

	@Test
	public void theDealsNearAPlaceAreParsedFromTheReply() {
		Coupon[] coupons = CouponFetcher.fetchCoupons(at(40.01620, -105.27910));

		assertEquals(3, coupons.length);
		assertEquals("deal-pl-coffee", coupons[0].getId());
		assertEquals("deal-pl-grill", coupons[1].getId());
		assertEquals("deal-pl-pharmacy", coupons[2].getId());
		assertEquals(40.01620, coupons[0].getLocation().getLatitude(), 1e-9);
		assertEquals("112 Main Street\r\nAlder Falls\r\n80302", coupons[0].getAddress());

		// Nothing near: an empty list, which the collector ignores.
		assertEquals(0, CouponFetcher.fetchCoupons(at(41.0, -105.0)).length);
	}

	private static Location at(double lat, double lng) {
		Location location = new Location("test");
		location.setLatitude(lat);
		location.setLongitude(lng);
		return location;
	}
}
