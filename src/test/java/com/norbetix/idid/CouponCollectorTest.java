package com.norbetix.idid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import unnamed.CouponCache;

@RunWith(RobolectricTestRunner.class)
public class CouponCollectorTest {

	private ServiceController<iDidService> service;
	private NotificationManager notifications;

	@Before
	public void setUp() {
		service = AppRun.start();
		notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@After
	public void tearDown() {
		service.destroy();
	}

	private static String titles(ListCouponsActivity list) {
		ViewGroup rows = (ViewGroup) list.findViewById(R.id.layoutCouponsList);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < rows.getChildCount(); i++) {
			titles.append(((TextView) rows.getChildAt(i).findViewById(R.id.textDealTitle)).getText()).append('|');
		}
		return titles.toString();
	}

	@Test
	public void enteringAPlaceAnnouncesItsNewDealsWhichAreListedNearestFirst() {
		long t = System.currentTimeMillis() - 4 * 3600000L;
		AppRun.visit(t, AppRun.GRILL);
		Notification deals = shadowOf(notifications).getNotification(997);
		assertEquals("3", deals.extras.getString(Notification.EXTRA_INFO_TEXT));

		ListCouponsActivity list = Robolectric.buildActivity(ListCouponsActivity.class, shadowOf(deals.contentIntent).getSavedIntent()).setup().get();
		assertEquals("10% off at Juniper Grill|10% off at Alder Falls Coffee Roasters|10% off at Cedar Street Pharmacy|", titles(list));

		// Leaving takes the notice away; back at the grill later, its deals are no longer new.
		AppRun.drive(t + 3600000L, AppRun.GRILL_TO_GYM);
		assertNull(shadowOf(notifications).getNotification(997));
		AppRun.visit(t + 4200000L, AppRun.GYM);
		AppRun.drive(t + 7800000L, AppRun.GYM_TO_GRILL);
		AppRun.visit(t + 8400000L, AppRun.GRILL);
		assertNull(shadowOf(notifications).getNotification(997));
	}

	@Test
	public void theListShowsDealsThatHaveNotExpiredAndDropsExpiredOnes() {
		CouponCache.addCoupons(Coupon.getCouponsFromJson("[{\"ID\":\"d-open\",\"dealTitle\":\"Two for one\",\"lat\":\"40.0170\",\"lon\":\"-105.2776\",\"expirationDate\":\"2999-01-31\"},"
				+ "{\"ID\":\"d-past\",\"dealTitle\":\"Half price\",\"lat\":\"40.0170\",\"lon\":\"-105.2776\",\"expirationDate\":\"2001-01-31 20:00:00\"}]"));
		Intent open = new Intent().putExtra("keyLatitude", 40.0170).putExtra("keyLongitude", -105.2776);

		assertEquals("Two for one|", titles(Robolectric.buildActivity(ListCouponsActivity.class, open).setup().get()));
		Location here = new Location("test");
		here.setLatitude(40.0170);
		here.setLongitude(-105.2776);
		assertEquals(1, CouponCache.findNearby(here).size());
	}
}
