package com.norbetix.idid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import unnamed.IdidHelper;

@RunWith(RobolectricTestRunner.class)
public class LikePlacesFragmentActivityTest {

	@Before
	public void setUp() {
		TestHost.serviceRunning(false);
	}

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.reset();
	}

	@Test
	public void placesLikeTheCoffeeRoastersAreShownByPlaceTypeWithTheirDistance() {
		// The phone is at the coffee roasters.
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(40.0165);
		here.setLongitude(-105.2790);
		here.setAccuracy(20);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(here);
		idle();

		IdidHelper.openLikePlaces(RuntimeEnvironment.getApplication(), "pl-coffee", here);
		Activity screen = Robolectric.buildActivity(LikePlacesFragmentActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		idle();

		// A page for all of them, then one for each of the coffee roasters' place types.
		ActionBar tabs = screen.getActionBar();
		assertEquals(3, tabs.getTabCount());
		assertEquals("All|Cafe|Store", tabs.getTabAt(0).getText() + "|" + tabs.getTabAt(1).getText() + "|" + tabs.getTabAt(2).getText());
		ViewPager pager = (ViewPager) screen.findViewById(R.id.pagerLikePlaces);
		ListView all = page(pager, 0);
		assertEquals("Cedar Street Pharmacy|Ridgeview Market", names(all));
		assertEquals("0.34 mls", ((TextView) all.getChildAt(0).findViewById(R.id.textPlaceDistance)).getText().toString());

		// A tap shows the drive there and the place's details and actions.
		all.performItemClick(all.getChildAt(1), 1, all.getItemIdAtPosition(1));
		idle();
		assertEquals("3 mins", ((TextView) all.getChildAt(1).findViewById(R.id.textPlaceDistance)).getText().toString());
		assertEquals("800 Ridgeview Avenue, Alder Falls, CO 80302, USA",
				((TextView) all.getChildAt(1).findViewById(R.id.textPlaceAddress)).getText().toString());

		tabs.selectTab(tabs.getTabAt(1));
		idle();
		assertEquals("", names(page(pager, 1)));
		tabs.selectTab(tabs.getTabAt(2));
		idle();
		assertEquals("Cedar Street Pharmacy|Ridgeview Market", names(page(pager, 2)));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The list of the pager's page at position: the adapter hands back the page it holds. */
	private static ListView page(ViewPager pager, int position) {
		assertEquals(position, pager.getCurrentItem());
		Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, position);
		return (ListView) page.getView().findViewById(R.id.listLikePlaces);
	}

	private static String names(ListView list) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.append(i > 0 ? "|" : "").append(((TextView) list.getChildAt(i).findViewById(R.id.textPlaceName)).getText());
		}
		return names.toString();
	}
}
